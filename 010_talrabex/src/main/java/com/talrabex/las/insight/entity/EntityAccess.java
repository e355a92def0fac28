package com.talrabex.las.insight.entity;

import com.talrabex.insight.core.util.XMLConstants;
import com.talrabex.insight.inscribe.LASXMLManager;
import com.talrabex.insight.server.Field;
import com.talrabex.insight.server.ImageFile;
import com.talrabex.insight.server.InsightUtilities;
import com.talrabex.insight.server.TrinityCollectionInfo;
import com.talrabex.insight.server.inscribe.Entity;
import com.talrabex.insight.server.inscribe.EntityField;
import com.talrabex.insight.server.inscribe.EntityKey;
import com.talrabex.insight.server.inscribe.EntitySearchQuery;
import com.talrabex.insight.server.inscribe.EntitySearchResult;
import com.talrabex.insight.server.inscribe.EntityType;
import com.talrabex.insight.server.inscribe.MedeSmartClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provides access to Media files through MedeSmartClient using an
 * Insight Inscribe entity type.
 */
public class EntityAccess
{

  protected final Log logger = LogFactory.getLog(getClass());
  protected LASEntityManager entityManager = null;
  protected TrinityCollectionInfo medeCollection = null;
  protected int maxNumberOfThumbnails = 3; // max number of thumbnails

  /**
   * The Mede collection is read from the manager once, here; every client opened later by this
   * object uses it.
   */
  public EntityAccess(LASEntityManager em)
  {
    entityManager = em;
    medeCollection = entityManager.getMedeCollection();
  }

  /**
   * Creates an xml string for a EntitySearchResult object.
   * @param searchResult containing info for a media record.
   * @param map containing name/value information about the media record.
   * @return xml string.
   */
  public String createXMLStringForEntitySearchResult(EntitySearchResult searchResult, Map map)
  {
    String xmlStr = null;
    List entityList = new ArrayList();
    entityList.add(searchResult);
    // The single search result is wrapped in a list because the manager fetches entities in bulk.
    // The full entities it returns feed the entityList section below.
    List fullEntities = entityManager.getEntities(entityList);
    StringBuffer xmlString = new StringBuffer();
    xmlString.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    xmlString.append(XMLConstants.NEW_LINE);

    try
    {
    // Any exception while building is logged and swallowed. The caller then gets whatever XML was
    // appended up to that point.
    xmlString = LASXMLManager.startTag(xmlString, "itemInfo", 0).append(XMLConstants.NEW_LINE);
    xmlString = LASXMLManager.startTag(xmlString, "itemID", 1).append("TBD");
    xmlString = LASXMLManager.endTagLine(xmlString, "itemID");
    //add image files
    EntitySearchResult result = (EntitySearchResult) entityList.get(0);
    List mediaFileList = result.getMediaFiles();
    // A null or empty media list adds no image elements; the item still gets its properties and
    // entity list.
    if ( (mediaFileList != null) && (mediaFileList.size() > 0))
    {
      Iterator it = mediaFileList.iterator();
      while (it.hasNext())
      {
        Object obj = it.next();
        ImageFile imageFile = (ImageFile) obj;

        // Null entries in the media list are skipped.
        if (imageFile != null)
        {
          long imageId = imageFile.getImageID();
          // Each image gets its own client connection through getImageFiles, so N media files open
          // and close N connections.
          List imageFiles = getImageFiles(imageId);
          // At most maxNumberOfThumbnails (3) thumbnails are written per image.
          xmlString.append(LASXMLManager.convertImageFiles(imageFiles, maxNumberOfThumbnails));
        }

      }
    }

    xmlString.append(LASXMLManager.convertAdditionalProperties(map));

    // add fields and entities
    List relatedEntities = Entity.getFlatEntityList(fullEntities);
    xmlString =  LASXMLManager.startTag(xmlString, "entityList", 1).append(XMLConstants.NEW_LINE);


    for (int i = 0; i < relatedEntities.size(); i++)
    {
       // Entities are written in the order of the flattened list.
       xmlString.append(LASXMLManager.convertEntity((Entity)relatedEntities.get(i)));
    }
    xmlString = LASXMLManager.endTagLine(xmlString, "entityList");

    //end the item info
    xmlString = LASXMLManager.endTagLine(xmlString, "itemInfo");
    } catch(Exception e) {
      logger.debug("Exception \n:"+InsightUtilities.getStackTrace(e));
      e.printStackTrace();
    }
    xmlStr = xmlString.toString();
    logger.debug("createXMLString(List) : " + xmlStr);
    return xmlStr;
  }

  /**
   * Returns all image files associated to a particular imageID
   * @param imageID
   * @return Vector of com.talrabex.insight.server.ImageFile
   */
  public Vector<ImageFile> getImageFiles(long imageID)
  {
    // A new client is opened for each call and closed before the vector is returned.
    MedeSmartClient msc = new MedeSmartClient(medeCollection);
    try
    {
      Vector imageFiles = msc.getImageFiles(imageID, medeCollection);
      return imageFiles;
    }
    finally
    {
      msc.closeConnections();
    }
  }


  /**
   * Returns all the entity keys of a particular entity type.
   * @return EntityKeys
   */
  public Vector<EntityKey> getAllEntityKeys()
  {
    logger.debug("getAllEntityKeys()");
    EntitySearchQuery entitySearchQuery = createEntitySearchQueryForAllRecords();
		return getAllEntityKeys(entitySearchQuery);
  }


  /**
   * Returns all the entity keys and the image IDs associated with those
	 * entity keys.
   * @return all media records.
   */
  public Vector<EntitySearchResult> getAllMediaRecords()
  {
    logger.debug("getAllMediaRecords()");
    EntitySearchQuery entitySearchQuery = createEntitySearchQueryForAllRecords();
		return entityManager.getAllMediaRecords(entitySearchQuery);
  }

  /**
   * Creates an entity search query and populates it with caption and sort fields.
   * @return entity search query initialized with caption and sort fields so that
   * all records can be obtained.
   */
  protected EntitySearchQuery createEntitySearchQueryForAllRecords()
  {
    logger.debug("createEntitySearchQuery()");
    EntitySearchQuery entitySearchQuery = new EntitySearchQuery();
		int entityTypeId = getEntityTypeId();
    entitySearchQuery.setEntityTypeID(entityTypeId);
    // Only the first ordered field is requested. Because of the fieldType check in getFields, the
    // result can be empty.
    Vector captionFields = getFields(entityTypeId, 1);
    // The same Vector instance serves as both caption and sort fields, so records sort by their
    // caption field.
    Vector sortFields = captionFields;
    entitySearchQuery.setCaptionFields(captionFields);
    entitySearchQuery.setSortFields(sortFields);
    logger.debug("createEntitySearchQuery(): created a search query.");
    return entitySearchQuery;
  }

  /**
   * Only the first accessible entity type is used. An empty list throws IndexOutOfBoundsException,
   * and a null first entry yields 0.
   */
  protected int getEntityTypeId()
  {
		int entityTypeId = 0;
    List entityTypes =	entityManager.getAccessibleEntityTypes();
		EntityType entityType = (EntityType)  entityTypes.get(0);
		if (entityType != null)
		{
			entityTypeId = entityType.getEntityTypeID();
		}
		logger.debug("entityTypeId: " + entityTypeId);
		return entityTypeId;
  }

  /**
   * numberOfFields limits how many fields are inspected, not how many are returned. Skipped fields
   * still count. For example, with 1 and a first field of type 0, the result is empty.
   */
  Vector getFields(int entityTypeId, int numberOfFields)
  {
    Vector fields = new Vector();
    List entityFields =  entityManager.getOrderedEntityFieldsDeep(entityTypeId);
    for (int i = 0; entityFields != null && i < entityFields.size() && i < numberOfFields; i++)
    {
      Field field = ( (EntityField) entityFields.get(i)).getField();
      if ( (field.fieldType != 0))
      {
        fields.add(field);
      }
    }
    logger.debug("getFields: fields: " + fields);

    return fields;
  }



	/**
	 * Performs an entity search.
	 * @param entitySearchQuery
	 * @return the entity keys found.
	 */
  protected Vector<EntityKey> getAllEntityKeys(EntitySearchQuery entitySearchQuery)
  {
    logger.debug("getAllEntityKeys(...)");
    MedeSmartClient msc = new MedeSmartClient(medeCollection);
    logger.debug("getAllEntityKeys(...): created msc.");
    Vector allResults;
    try
    {
      allResults = msc.getAllEntityKeys(entitySearchQuery, false);
      logger.debug("getAllEntityKeys(...): called msc.getAllEntityKeys(...)");
    }
    finally
    {
      msc.closeConnections();
    }
    logger.debug("getAllEntityKeys(...): obtained results: size: " + allResults.size());
    return allResults;
  }
}
