package com.talrabex.insight.server.inscribe;

import java.io.Serializable;

/* Stand-in: legacy client/server API class of the collection and user servers (see README, stand-ins). */
/** A user's inscribe id and approval level on a collection. */
public class MedePrivileges implements Serializable {
    public static final long serialVersionUID = 1L;
    protected int medeUserID;
    protected int approvalLevel;

    public MedePrivileges(int medeUserID, int approvalLevel) {
        this.medeUserID = medeUserID;
        this.approvalLevel = approvalLevel;
    }

    public int getMedeUserID() { return medeUserID; }
    public int getApprovalLevel() { return approvalLevel; }
}
