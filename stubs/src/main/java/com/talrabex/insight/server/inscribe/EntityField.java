package com.talrabex.insight.server.inscribe;

import com.talrabex.insight.server.Field;

import java.io.Serializable;

/* Stand-in: legacy client/server API class of the collection and user servers (see README, stand-ins). */
/** A field of an entity type, at its display order. */
public class EntityField implements Serializable {
    public static final long serialVersionUID = 1L;
    protected int entityTypeID;
    protected Field field;
    protected int order;

    public EntityField(int entityTypeID, Field field, int order) {
        this.entityTypeID = entityTypeID;
        this.field = field;
        this.order = order;
    }

    public int getEntityTypeID() { return entityTypeID; }
    public Field getField() { return field; }
    public int getOrder() { return order; }
}
