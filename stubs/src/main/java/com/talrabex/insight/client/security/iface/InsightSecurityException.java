package com.talrabex.insight.client.security.iface;

/* Stand-in: legacy client/server API class of the collection and user servers (see README, stand-ins). */
public class InsightSecurityException extends Exception {
    public static final long serialVersionUID = 1L;

    public InsightSecurityException() {
    }

    public InsightSecurityException(String message) {
        super(message);
    }
}
