/*
 * Unchecked exception that signals an invalid state and carries only a message.
 */
package com.selmevia.orion.editor.domain.service;

public class OrphanMediaException extends IllegalStateException {

    private static final long serialVersionUID = 1L;

    public OrphanMediaException(String message) {
        super(message);
    }
}
