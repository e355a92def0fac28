package com.talrabex.insight.server;

import java.io.Serializable;

/* Stand-in: legacy client/server API class of the collection and user servers (see README, stand-ins). */
/** What the collection server answers when a user group session starts. */
public class SessionResults implements Serializable {
    public static final long serialVersionUID = 1L;
    public String profileID = null;
    public int timeoutMinutes = -1;
}
