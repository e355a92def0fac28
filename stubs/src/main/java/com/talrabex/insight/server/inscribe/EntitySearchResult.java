package com.talrabex.insight.server.inscribe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/* Stand-in: legacy client/server API class of the collection and user servers (see README, stand-ins). */
/** A record found: its ids, its caption and its media (ImageFile). */
public class EntitySearchResult implements Serializable {
    public static final long serialVersionUID = 1L;
    protected String institutionID;
    protected String collectionID;
    protected String vcID;
    protected String entityID;
    protected String caption;
    protected List mediaFiles = new ArrayList();

    public EntitySearchResult(String institutionID, String collectionID, String vcID, String entityID, String caption) {
        this.institutionID = institutionID;
        this.collectionID = collectionID;
        this.vcID = vcID;
        this.entityID = entityID;
        this.caption = caption;
    }

    public String getInstitutionID() { return institutionID; }
    public String getCollectionID() { return collectionID; }
    public String getVCID() { return vcID; }
    public String getEntityID() { return entityID; }
    public String getCaption() { return caption; }
    public List getMediaFiles() { return mediaFiles; }
}
