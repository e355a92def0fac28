package com.talrabex.insight.server.inscribe;

import java.io.Serializable;

/* Stand-in: legacy client/server API class of the collection and user servers (see README, stand-ins). */
public class EntityKey implements Serializable {
    public static final long serialVersionUID = 1L;
    protected int entityTypeID;
    protected String entityID;

    public EntityKey(int entityTypeID, String entityID) {
        this.entityTypeID = entityTypeID;
        this.entityID = entityID;
    }

    public int getEntityTypeID() { return entityTypeID; }
    public String getEntityID() { return entityID; }
}
