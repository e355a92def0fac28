package com.talrabex.insight.inscribe;

/* Stand-in: legacy client/server API class of the collection and user servers (see README, stand-ins). */
public class MedeEnabledException extends MedeException {
    public static final long serialVersionUID = 1L;

    public MedeEnabledException() {
    }

    public MedeEnabledException(String message) {
        super(message);
    }
}
