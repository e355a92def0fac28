package com.talrabex.insight.server.security;

import java.io.Serializable;

/* Stand-in: legacy client/server API class of the collection and user servers (see README, stand-ins). */
/** The security settings a user server hands its clients: where its logins are checked. */
public class InsightSecuritySettings implements Serializable {
    public static final long serialVersionUID = 1L;
    protected String authenticationAddress;

    public InsightSecuritySettings(String authenticationAddress) {
        this.authenticationAddress = authenticationAddress;
    }

    public String getAuthenticationAddress() {
        return authenticationAddress;
    }
}
