package com.selmevia.orion.editor.domain.service;

/**
 * Unchecked, so a lookup failure travels up without throws clauses and keeps its cause.
 */
public class MediaLookupException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the lookup exception with a contextual message and root cause.
     */
    public MediaLookupException(String message, Throwable cause) {
        super(message, cause);
    }
}
