package com.talrabex.insight.client;

/* Stand-in: legacy client/server API class of the collection and user servers (see README, stand-ins). */
public class InvalidTransmissionException extends Exception {
    public static final long serialVersionUID = 1L;

    public InvalidTransmissionException() {
    }

    public InvalidTransmissionException(String message) {
        super(message);
    }
}
