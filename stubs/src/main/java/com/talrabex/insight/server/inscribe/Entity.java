package com.talrabex.insight.server.inscribe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/* Stand-in: legacy client/server API class of the collection and user servers (see README, stand-ins). */
/** A record with its field values (field name to values) and the records related to it. */
public class Entity implements Serializable {
    public static final long serialVersionUID = 1L;
    protected String entityTypeName;
    protected String entityID;
    protected String institutionID;
    protected String collectionID;
    protected String vcID;
    protected Map<String, List<String>> fieldValues = new LinkedHashMap<String, List<String>>();
    protected List<Entity> relatedEntities = new ArrayList<Entity>();

    public Entity(String entityTypeName, String entityID, String institutionID, String collectionID, String vcID) {
        this.entityTypeName = entityTypeName;
        this.entityID = entityID;
        this.institutionID = institutionID;
        this.collectionID = collectionID;
        this.vcID = vcID;
    }

    /** The entities and, after each, the entities related to it, depth first. */
    public static List getFlatEntityList(List entities) {
        List flat = new ArrayList();
        for (Object o : entities) {
            Entity e = (Entity) o;
            flat.add(e);
            flat.addAll(getFlatEntityList(e.relatedEntities));
        }
        return flat;
    }

    public String getEntityTypeName() { return entityTypeName; }
    public String getEntityID() { return entityID; }
    public String getInstitutionID() { return institutionID; }
    public String getCollectionID() { return collectionID; }
    public String getVCID() { return vcID; }
    public Map<String, List<String>> getFieldValues() { return fieldValues; }
    public List<Entity> getRelatedEntities() { return relatedEntities; }
}
