package com.talrabex.insight.server.collectionmanagement;

import com.talrabex.insight.core.catalog.iface.BaseTemplate;

import java.io.Serializable;

/* Stand-in: legacy client/server API class of the collection and user servers (see README, stand-ins). */
/** What the collection server builds a collection from: its template. */
public class CollectionBuildingObject implements Serializable {
    public static final long serialVersionUID = 1L;
    protected BaseTemplate collectionTemplate;

    public CollectionBuildingObject(BaseTemplate template) {
        collectionTemplate = template;
    }

    public BaseTemplate getCollectionTemplate() {
        return collectionTemplate;
    }
}
