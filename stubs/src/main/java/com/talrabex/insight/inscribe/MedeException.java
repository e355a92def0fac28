package com.talrabex.insight.inscribe;

/* Stand-in: legacy client/server API class of the collection and user servers (see README, stand-ins). */
public class MedeException extends Exception {
    public static final long serialVersionUID = 1L;

    public MedeException() {
    }

    public MedeException(String message) {
        super(message);
    }

    public MedeException(MedeResources resource) {
        super(resource.name());
    }
}
