package com.talrabex.insight.server;

import com.talrabex.insight.server.security.InsightSecuritySettings;
import com.talrabex.stubs.legacy.LegacyCall;

import java.util.List;
import java.util.Vector;

/* Stand-in: legacy client/server API class of the collection and user servers (see README, stand-ins). */
/** Client of a user server (host:port). */
public class InsightUserClient {
    /** The shared groups of a personal collection when the users are in LDAP; none here. */
    public static Object USER_SHARES_STATIC = null;
    protected String address;

    public InsightUserClient(String address) {
        this.address = address;
    }

    public boolean isConnectionGood() {
        return LegacyCall.ping(address);
    }

    public InsightSecuritySettings getInsightSecuritySettings() {
        return (InsightSecuritySettings) LegacyCall.get(address, "securitySettings");
    }

    /** The keys (UserGroupKey) of the server's user groups. */
    public List getUserGroupKeyList() {
        return (List) LegacyCall.get(address, "userGroupKeys");
    }

    /** The user groups (UserGroupShell) of a user group profile (or user id). */
    public Vector getLegacyUserGroupList(String profileID) {
        Vector list = (Vector) LegacyCall.get(address, "userGroups", profileID);
        return list != null ? list : new Vector();
    }

    public void closeConnection() {
    }

    public void close() {
    }
}
