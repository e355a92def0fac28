package com.talrabex.insight.server.collectionmanagement;

/* Stand-in: legacy client/server API class of the collection and user servers (see README, stand-ins). */
public class CollectionBuildingIOException extends java.io.IOException {
    public static final long serialVersionUID = 1L;

    public CollectionBuildingIOException() {
    }

    public CollectionBuildingIOException(String message) {
        super(message);
    }
}
