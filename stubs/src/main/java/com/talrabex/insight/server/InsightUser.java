package com.talrabex.insight.server;

import java.io.Serializable;

/* Stand-in: legacy client/server API class of the collection and user servers (see README, stand-ins). */
/** A user of the user server. */
public class InsightUser implements Serializable {
    public static final long serialVersionUID = 1L;
    protected String userID;
    protected String userName;

    public InsightUser(String userID, String userName) {
        this.userID = userID;
        this.userName = userName;
    }

    public String getUserID() { return userID; }
    public String getUserName() { return userName; }
}
