package com.talrabex.insight.server.usergroup;

import java.io.Serializable;

/* Stand-in: legacy client/server API class of the collection and user servers (see README, stand-ins). */
/** The key of a user group of the user server. */
public class UserGroupKey implements Serializable {
    public static final long serialVersionUID = 1L;
    public String groupName;

    public UserGroupKey(String groupName) {
        this.groupName = groupName;
    }
}
