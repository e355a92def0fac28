package com.talrabex.insight.client;

/* Stand-in: legacy client/server API class of the collection and user servers (see README, stand-ins). */
public class GroupSessionUnavailableException extends Exception {
    public static final long serialVersionUID = 1L;

    public GroupSessionUnavailableException() {
    }

    public GroupSessionUnavailableException(String message) {
        super(message);
    }

    protected java.util.Vector failedSessions = new java.util.Vector();

    public void setFailedSessions(java.util.Vector sessions) {
        failedSessions = sessions;
    }

    public java.util.Vector getFailedSessions() {
        return failedSessions;
    }
}
