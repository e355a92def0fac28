/*
 * Unchecked IllegalStateException subtype carrying only a message, so handlers for
 * IllegalStateException also catch it.
 */
package com.selmevia.orion.editor.domain.service;

public class InvalidPageIndexException extends IllegalStateException {

    private static final long serialVersionUID = 1L;

    public InvalidPageIndexException(String message) {
        super(message);
    }
}
