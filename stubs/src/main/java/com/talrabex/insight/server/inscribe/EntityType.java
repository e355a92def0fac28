package com.talrabex.insight.server.inscribe;

import java.io.Serializable;

/* Stand-in: legacy client/server API class of the collection and user servers (see README, stand-ins). */
/** A kind of record of a collection; the primary one is the kind archived. */
public class EntityType implements Serializable {
    public static final long serialVersionUID = 1L;
    protected int entityTypeID;
    protected String name;
    protected boolean primary;

    public EntityType(int entityTypeID, String name, boolean primary) {
        this.entityTypeID = entityTypeID;
        this.name = name;
        this.primary = primary;
    }

    public int getEntityTypeID() { return entityTypeID; }
    public String getName() { return name; }
    public boolean isPrimary() { return primary; }
}
