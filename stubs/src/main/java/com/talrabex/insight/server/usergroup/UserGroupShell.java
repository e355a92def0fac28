package com.talrabex.insight.server.usergroup;

import java.io.Serializable;

/* Stand-in: legacy client/server API class of the collection and user servers (see README, stand-ins). */
/** A user group of a collection with the write and delete privileges it holds; equal by name. */
public class UserGroupShell implements Serializable, Cloneable {
    public static final long serialVersionUID = 1L;
    protected String groupName;
    protected boolean writePriv;
    protected boolean deletePriv;

    public UserGroupShell(String groupName, boolean writePriv, boolean deletePriv) {
        this.groupName = groupName;
        this.writePriv = writePriv;
        this.deletePriv = deletePriv;
    }

    public String getGroupName() { return groupName; }
    public boolean isWritePriv() { return writePriv; }
    public void setWritePriv(boolean b) { writePriv = b; }
    public boolean isDeletePriv() { return deletePriv; }
    public void setDeletePriv(boolean b) { deletePriv = b; }

    public Object clone() {
        return new UserGroupShell(groupName, writePriv, deletePriv);
    }

    public boolean equals(Object o) {
        return o instanceof UserGroupShell && groupName.equals(((UserGroupShell) o).groupName);
    }

    public int hashCode() {
        return groupName.hashCode();
    }
}
