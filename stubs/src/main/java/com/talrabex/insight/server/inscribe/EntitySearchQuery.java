package com.talrabex.insight.server.inscribe;

import java.io.Serializable;
import java.util.Vector;

/* Stand-in: legacy client/server API class of the collection and user servers (see README, stand-ins). */
/** A search for the entities of one type, with the fields to caption and sort them by. */
public class EntitySearchQuery implements Serializable {
    public static final long serialVersionUID = 1L;
    protected int entityTypeID;
    protected Vector captionFields = new Vector();
    protected Vector sortFields = new Vector();

    public int getEntityTypeID() { return entityTypeID; }
    public void setEntityTypeID(int id) { entityTypeID = id; }
    public Vector getCaptionFields() { return captionFields; }
    public void setCaptionFields(Vector fields) { captionFields = fields; }
    public Vector getSortFields() { return sortFields; }
    public void setSortFields(Vector fields) { sortFields = fields; }
}
