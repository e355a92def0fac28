package com.talrabex.las.insight.entity;

import com.talrabex.insight.server.Field;
import com.talrabex.insight.server.TrinityCollectionInfo;
import com.talrabex.insight.server.inscribe.EntityField;
import com.talrabex.insight.server.inscribe.EntitySearchQuery;
import com.talrabex.insight.server.inscribe.EntitySearchResult;
import com.talrabex.insight.server.inscribe.EntityType;
import com.talrabex.insight.server.inscribe.MedePrivileges;
import com.talrabex.insight.server.inscribe.MedeSmartClient;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

/**
 * The entity types, fields (EntityField of every type) and privileges of the selected (Mede)
 * collection, and the records read from its collection server.
 */
public class LASEntityManager
{
  protected List entityTypes = null;
  protected List entityTypeRelationships = null;
  protected List fields = null;
  protected MedePrivileges privileges = null;
  protected TrinityCollectionInfo medeCollection = null;

  public LASEntityManager(List theEntityTypes, List theEntityTypeRelationships, List theFields,
                          MedePrivileges thePrivileges, TrinityCollectionInfo theMedeCollection)
  {
    entityTypes = theEntityTypes;
    entityTypeRelationships = theEntityTypeRelationships;
    fields = theFields;
    privileges = thePrivileges;
    medeCollection = theMedeCollection;
  }

  public TrinityCollectionInfo getMedeCollection()
  {
    return medeCollection;
  }

  /** The entity types the user may read, the primary one first. */
  public List getAccessibleEntityTypes()
  {
    List types = new ArrayList();
    for (Object o : entityTypes) {
      if (((EntityType) o).isPrimary()) {
        types.add(0, o);
      } else {
        types.add(o);
      }
    }
    return types;
  }

  /** The fields (EntityField) of an entity type in their display order. */
  public List getOrderedEntityFieldsDeep(int entityTypeId)
  {
    List<EntityField> list = new ArrayList<EntityField>();
    for (Object o : fields) {
      EntityField ef = (EntityField) o;
      if (ef.getEntityTypeID() == entityTypeId) {
        list.add(ef);
      }
    }
    list.sort(Comparator.comparingInt(EntityField::getOrder));
    return list;
  }

  /** Every field (insight.server.Field) of the collection once, those of the first type first. */
  public List getEntityFieldList()
  {
    List<Field> list = new ArrayList<Field>();
    List<Integer> ids = new ArrayList<Integer>();
    for (Object type : getAccessibleEntityTypes()) {
      for (Object o : getOrderedEntityFieldsDeep(((EntityType) type).getEntityTypeID())) {
        Field f = ((EntityField) o).getField();
        if (!ids.contains(f.getFieldID())) {
          ids.add(f.getFieldID());
          list.add(f);
        }
      }
    }
    return list;
  }

  /** The records of the query's entity type, with their media. */
  public Vector<EntitySearchResult> getAllMediaRecords(EntitySearchQuery query)
  {
    MedeSmartClient msc = new MedeSmartClient(medeCollection);
    Vector<EntitySearchResult> results = msc.searchEntities(query);
    msc.closeConnections();
    return results != null ? results : new Vector<EntitySearchResult>();
  }

  /** The full entities (Entity) of the search results, with their related entities. */
  public List getEntities(List<EntitySearchResult> searchResults)
  {
    MedeSmartClient msc = new MedeSmartClient(medeCollection);
    List entities = msc.getEntities(searchResults);
    msc.closeConnections();
    return entities != null ? entities : new ArrayList();
  }
}
