package com.talrabex.insight.server;

import java.io.Serializable;

/* Stand-in: legacy client/server API class of the collection and user servers (see README, stand-ins). */
/** A field of a collection; fieldType 0 is a field that holds no data, 3 a date. */
public class Field implements Serializable {
    public static final long serialVersionUID = 1L;
    public static final int TYPE_DATE = 3;
    public int fieldType;
    protected int fieldID;
    protected String fieldName;
    protected String standardName;
    protected boolean sortable;

    public Field(int fieldID, String fieldName, int fieldType, String standardName, boolean sortable) {
        this.fieldID = fieldID;
        this.fieldName = fieldName;
        this.fieldType = fieldType;
        this.standardName = standardName;
        this.sortable = sortable;
    }

    public int getFieldID() { return fieldID; }
    public String getFieldName() { return fieldName; }
    public int getFieldType() { return fieldType; }
    public String getStandardName() { return standardName; }
    public boolean isSortable() { return sortable; }

    public String toString() {
        return fieldName;
    }
}
