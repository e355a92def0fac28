package com.talrabex.insight.server.security;

import java.io.IOException;

/** A media file could not be put in place or read for the media server. */
public class MediaSecurityIOException extends IOException {
    private static final long serialVersionUID = 1L;

    public MediaSecurityIOException(String message) {
        super(message);
    }

    public MediaSecurityIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
