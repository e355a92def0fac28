/*
 * Builds a list of PublisherMedia objects from an editor record and the media linked to it, or a
 * single one for a given media id. Each public entry point loads the collection schema and builds
 * one record part from the record's XML field elements with populateRecordPart. It then passes
 * each media id to populatePublisherMedia. That method fetches the media's MediaVo, clones the
 * record part and fills it in a fixed order: id fields, URLs, metadata summaries, then resolution
 * details. Failures in the search, schema or per-media steps are caught in the public methods and
 * give a null result or a skipped media item instead of an exception.
 */
package com.selmevia.orion.editor.support;

import com.talrabex.insight.server.ImageFile;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Sps;
import com.selmevia.orion.editor.domain.Field;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * This mapper creates publisher media object from a record and its media records associated with it.
 *
 */
public class MediaRecordMapper {
    // log
    protected static Log log = LogFactory.getLog(CollectionMapper.class);

    public MediaRecordMapper() {
    }

    /**
     * The method that creates a publisher media list for all media records associated with a record.
     * Returns null if the record is null or has no media records.
     */
    public List<PublisherMedia> createPublisherMediaList(Editor inscribe, Collection collection, Record record) {

        List<PublisherMedia> publisherMediaList = new ArrayList<PublisherMedia>();
        // The collection is dereferenced here before the record is checked, so a null collection
        // throws instead of returning null.
        LunaCollectionId lunaCollectionId = collection.getId();

        // get all media records associated with the record
        // get the media ids for a record
        List<String> mediaIdList = null;
        if (record != null) {
            // For record id 345 the query reads '<record id field>:345 AND <media status
            // field>:1', so only media whose status field is 1 are matched.
            String query = SearchDAO.INTERNAL._RECORDID.toString()
                    + ":" + record.getId()
                    + " AND " +
                    SearchDAO.INTERNAL._MEDIA_STATUS.toString()
                    + ":1";
            // Only the media id field is requested, since nothing else from each hit is read
            // below.
            List<String> fields = new ArrayList<String>(1);
            fields.add(SearchDAO.INTERNAL._MEDIAID.toString());
            try {
                // Searches InscribeMedia entities of the record's collection with the query and
                // field list above, starting at result 0.
                SearchResponseDAO sr = inscribe.findRecords(lunaCollectionId,
                        Template.entityType.InscribeMedia,
                        null,   // sort order
                        query,
                        fields,
                        null,
                        null,
                        0, // point where you are in the search results
                        -1); // max hits to return
                // A null or empty response leaves mediaIdList null, so a record with no matching
                // media ends in the null return below, not an empty list.
                if (sr != null && sr.size() > 0) {
                    int mediaCount = sr.size();
                    mediaIdList = new ArrayList<String>(mediaCount);
                    for (int i = 0; i < mediaCount; i++) {
                        // Each hit's media id field holds a list of values and only its first
                        // element is kept; a hit lacking the field throws here, which ends the
                        // loop with the ids collected so far.
                        mediaIdList.add((String) ((List<String>) sr.getResults(i).get(SearchDAO.INTERNAL._MEDIAID.toString())).get(0));
                    }

                }
            } catch (Exception e) {
                // A search failure is only logged, and mediaIdList stays null, or partly filled if
                // the failure came inside the loop.
                log.error("Error while getting the mapped medias for record" + record.getId(), e);
            }

        } else {
            // no record
            log.info("createPublisherMediaList(..): no record has been given. (The record is null.)");
        }

        // Null covers three cases: no record, no matching media, or a search that failed before
        // the list was created.
        if (mediaIdList == null) {    // NO media!
            log.info("createPublisherMediaList(..): record does not have any media record.");
            return null;
        } else {
            log.info("createPublisherMediaList(..): the number of media records: " + mediaIdList.size());
        }


        Schema schema = null;
        try {
            // The schema's template decides which record fields are searchable, entity fields or
            // viewer-enabled, so without it nothing is built and null is returned.
            schema = inscribe.getSchema(lunaCollectionId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // The record part is built once per call and reused as the base for every media id below.
        PublisherMedia pmRecordPart = populateRecordPart(schema, collection, record);

        for (String mediaId : mediaIdList) {

            try {
                // Each media is built on its own; an exception for one id prints its stack trace
                // and skips only that id.
                PublisherMedia pm = populatePublisherMedia(mediaId, inscribe, collection, record, pmRecordPart, lunaCollectionId );
                publisherMediaList.add(pm);
                log.debug("createPublisherMediaList(..): publisher media = " + pm);
            } catch (Exception e) {
                e.printStackTrace();  // media lookup failed
            }

        }  // end of for

        log.debug("createPublisherMediaList(..): end of createPublisherMedia");

        return publisherMediaList;
    }

    /**
     * The method that creates a publisher media for a specified media record associated with a record.
     */
    public PublisherMedia createPublisherMedia(Editor inscribe, Collection collection, Record record, String mediaId) {

        // Same flow as createPublisherMediaList, but for one caller-supplied media id, so no media
        // status search is made.
        LunaCollectionId lunaCollectionId = collection.getId();
        PublisherMedia pm = null;

        if (record == null) {
            log.info("createPublisherMediaList(..): no record has been given. (The record is null.)");
            return null;
        }
        // A null mediaId returns null before the schema is loaded.
        if (mediaId == null) {
            log.info("createPublisherMediaList(..): record does not have any media record.");
            return null;
        }

        Schema schema = null;
        try {
            schema = inscribe.getSchema(lunaCollectionId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        PublisherMedia pmRecordPart = populateRecordPart(schema, collection, record);


        try {
            // If this throws, pm stays null and null is returned; a missing MediaVo or info list
            // also yields null.
            pm = populatePublisherMedia(mediaId, inscribe, collection, record, pmRecordPart, lunaCollectionId );
            log.debug("createPublisherMediaList(..): publisher media = " + pm);
        } catch (Exception e) {
            e.printStackTrace();  // media lookup failed
        }

        log.debug("createPublisherMediaList(..): end of createPublisherMedia");

        return pm;
    }

    /**
     * Builds the record-level fields shared by all media of a record, so record must be non-null.
     * Every field's name and value are added as is, plus any what/when/where/who copies. Fields
     * known to the schema template may also add to the simple search field, an entity display
     * field and a display label.
     */
    protected PublisherMedia populateRecordPart(Schema schema, Collection collection, Record record) {
        PublisherMedia pmRecordPart = new PublisherMedia();
        if (log.isDebugEnabled()) {
            String rcId = record.getId();
            log.debug("populateRecordPart(..): record id = " + rcId);
        }

        Document document = record.getDocument();

        // The XPath matches every element named field at any depth, including fields nested inside
        // entities.
        List<Node> nodes = document.selectNodes("//descendant-or-self::field");
        schema.getTemplate().getPrimaryEntityName();
        String previousEntityId = null;
        Node previousEntityFieldNode = null;
        Map<String, Integer> entityCount = new HashMap<String, Integer>();
        int i = 1;
        for (Node obj : nodes) {
            Element node = (Element) obj;
            String fieldName = node.attributeValue("name");
            // elementText returns null when the field has no value child; such a field is still
            // passed to addField, and populateW4FieldValues then adds nothing for it.
            String value = node.elementText("value");
            log.debug("populateRecordPart(..): fieldName = " + fieldName + ", value = " + value);
            pmRecordPart.addField(fieldName, value);

            // populate "what, when, where, who" fields and values
            populateW4FieldValues(collection, pmRecordPart, fieldName, value);

            // get field
            Field field = schema.getTemplate().getField(fieldName);
            // Field names not in the template stop here, after their name/value and category
            // fields were already added.
            if (field == null) {
                continue;
            }

            // Searchable fields copy their value into the shared simple search field, which so
            // collects values from many fields.
            if (field.isIsLUNASearchable()) {
                pmRecordPart.addField(PublisherMedia.SIMPLE_SEARCH_FIELD, value);
            }

            // entities display thing
            String currentEntityName = field.getEntityName();
            // Only fields of a non-primary entity get an entity display field; getEntityName must
            // be non-null or this throws.
            if (!currentEntityName.equals(schema.getTemplate().getPrimaryEntityName())) {
                String currentEntityId = node.getParent().attributeValue("id");
                // _luna_display_entity_dcEntity
                // a field might be used in multiple entity
                String entityPath = node.getParent().getPath() + "/" + fieldName;

                // count the occurrences of the field per entity path
                if (!entityCount.containsKey(entityPath)) {
                    entityCount.put(entityPath, new Integer(1));
                    i = 1;
                } else {
                    i = entityCount.get(entityPath).intValue();
                    i++;
                    entityCount.put(entityPath, new Integer(i));
                }
                // The suffix is derived from the element's dom4j unique path, which carries a
                // bracketed position for elements with same-named siblings.
                String thisNodeUniquePath = obj.getUniquePath();

                // build a suffix of entity positions, one "#n" per nesting level
                int startingPt = thisNodeUniquePath.indexOf("entityList") + "entityList".length() + 1 + "entity".length();
                // startingPt begins just past the first 'entityList' plus one character and
                // 'entity', at the index where that entity's own bracket or slash would start.
                String suffix = "";
                // Each pass jumps past the next 'entity' at or after startingPt, cuts the path
                // there and reads what follows: a remainder starting with '/' adds '#1', otherwise
                // the number in the first brackets is added, so '[2]/field' adds '#2'. The loop
                // ends when the remainder holds no further 'entity' (-1) or holds it at its very
                // start (0).
                while (startingPt > 0) {
                    startingPt = thisNodeUniquePath.indexOf("entity", startingPt) + "entity".length();
                    thisNodeUniquePath = thisNodeUniquePath.substring(startingPt);
                    if (thisNodeUniquePath.startsWith("/")) {  // top level
                        suffix += "#" + 1;
                    } else {
                        suffix += "#" + thisNodeUniquePath.substring(thisNodeUniquePath.indexOf("[") + 1, thisNodeUniquePath.indexOf("]"));
                    }
                    startingPt = thisNodeUniquePath.indexOf("entity");
                }

                // For example, field 'creator' with suffix '#2' is stored as
                // '_luna_display_entity_creator_#2'.
                pmRecordPart.addField("_luna_display_entity_" + fieldName + "_" + suffix, value);
                previousEntityId = currentEntityId;
                previousEntityFieldNode = node;
            }

            if (field != null && field.isIsLUNAViewerEnabled()) {
                // Viewer-enabled fields add their display label under '_luna_display_<name>', with
                // false passed as the third argument, unlike the value fields.
                pmRecordPart.addField("_luna_display_" + fieldName, field.getDisplay(), false);
                log.debug("populateRecordPart(..): _luna_display_" + fieldName + ", display = " + field.getDisplay());
            }
        }

        return pmRecordPart;
    }

    /**
     * Copies a field value into _luna_what, _luna_when, _luna_where or _luna_who when the field
     * name is listed for that category in the collection. A name listed under several categories
     * is copied to each, and each break stops a name listed twice in one category from being added
     * twice. Null names or values add nothing, and each category list is iterated directly, so its
     * getter must not return null.
     */
    protected void populateW4FieldValues(Collection collection, PublisherMedia pm, String fieldName, String value) {
        if (fieldName == null || value == null) {
            return;
        }
        List<String> whatFields = collection.getWhatFields();
        for (String what : whatFields) {
            if (fieldName.equals(what)) {
                pm.addField("_luna_what", value);
                break;  // just to avoid duplicates
            }
        }

        List<String> whenFields = collection.getWhenFields();
        for (String when : whenFields) {
            if (fieldName.equals(when)) {
                pm.addField("_luna_when", value);
                break;  // just to avoid duplicates
            }
        }

        List<String> whereFields = collection.getWhereFields();
        for (String where : whereFields) {
            if (fieldName.equals(where)) {
                pm.addField("_luna_where", value);
                break;  // just to avoid duplicates
            }
        }

        List<String> whoFields = collection.getWhoFields();
        for (String who : whoFields) {
            if (fieldName.equals(who)) {
                pm.addField("_luna_who", value);
                break;  // just to avoid duplicates
            }
        }

        return;
    }

    /**
     * This method creates a publisher media object for a specified media id associated with a record.
     * Returns null if the media or its media info list is not available.
     */
    protected PublisherMedia populatePublisherMedia(String mediaId, Editor inscribe, Collection collection, Record record, PublisherMedia pmRecordPart, LunaCollectionId lunaCollectionId) throws Exception {
        // The third argument is passed as true; the returned MediaVo supplies the URLs, metadata
        // maps, file name and resolution list used by the steps below, and exceptions from any
        // step reach the caller.
        MediaVo mvo = inscribe.getMediaXml(lunaCollectionId, mediaId, true);
        log.debug("populatePublisherMedia(..): mvo = " + mvo);
        if (mvo == null) {
            return null;
        }

        List<ImageResFile> imageResFileList = mvo.getMediaInfoList();
        // Returning on a null info list also keeps populateImageInformation from iterating a null
        // list.
        if (imageResFileList == null)
            return null;

        // A clone is used because the same pmRecordPart is passed in for every media id of the
        // record.
        PublisherMedia pm = pmRecordPart.clone();

        // get id fields
        populateIdFields(mediaId, pm, lunaCollectionId, record);

        // get urls
        populateUrls(pm, collection, mvo);

        // meta data summary
        populateImageMetaData(pm, mvo, collection);

        // basic image information
        populateImageInformation(pm, mvo);

        log.debug("populatePublisherMedia(..): Publisher Media: " + pm);

        return pm;
    }  // end of populatePublisherMedia


    /**
     * Sets numeric ids and builds the composite 'id' field. mediaId and record.getId() are parsed
     * with Long.valueOf, so non-numeric text throws NumberFormatException to the caller. For
     * example, institution 7, collection 12, unique collection id U, object 345 and media 6789
     * give the id '7~12~U~345~6789'.
     */
    protected void populateIdFields(String mediaId, PublisherMedia pm, LunaCollectionId lunaCollectionId, Record record) {

        pm.setInstitutionId(lunaCollectionId.getInstitutionId());
        pm.setCollectionId(Long.valueOf(lunaCollectionId.getCollectionId()));
        pm.setUniqueCollectionId(lunaCollectionId.getUniqueCollectionId());
        pm.setMediaId(Long.valueOf(mediaId));
        pm.setObjectId(Long.valueOf(record.getId()));

        // basic fields
        pm.addField("id", pm.getInstitutionId() + "~" +
                pm.getCollectionId() + "~" +
                pm.getUniqueCollectionId() + "~" +
                pm.getObjectId() + "~" +
                pm.getMediaId());
        pm.addField("mediaCollectionId", lunaCollectionId.toString());
        // _luna_collection takes the record's title, and its display label on the next line is the
        // fixed text 'collection'.
        pm.addField("_luna_collection", record.getTitle());
        pm.addField("_luna_display_" + "luna_collection", "collection");  //  display for collection field

    }

    /**
     * Each URL is made by taking a size template from the MediaVo, extracting its sps key and
     * filling in the collection's sps URL for that key.
     */
    protected void populateUrls(PublisherMedia pm, Collection collection, MediaVo mvo) {
        // Media type '1' may have up to eight sizes, 0 to 7; the first null size ends the method,
        // so later sizes are not read.
        if ("1".equals(mvo.getMediaType())) {  // media type = 1
            for (int i = 0; i < 8; i++) {
                String urlSize = mvo.getUrlSize(i);
                if (urlSize == null) {
                    return;
                }
                String spsKey = MediaVo.extractSpsKeyInUrl(urlSize);
                String url = MediaVo.fillSpsInUrl(urlSize, spsKey, collection.getSpsUrlByKey(spsKey));

                // getSpsByKey must find an entry for every key, since its format is read without a
                // null check.
                Sps sps = collection.getSpsByKey(spsKey);
                // A 'source' format in any letter case is stored as urlSource; any other is stored
                // as urlSize plus the index, such as urlSize3 for i = 3.
                pm.addField(sps.getFormat().equalsIgnoreCase("source") ? "urlSource" : "urlSize" + i, url);
            }
        } else {   // other media types only use size 2
            // Other types read size 2 only, with no null check, and always store it as urlSize2.
            String urlSize = mvo.getUrlSize(2);
            String spsKey = MediaVo.extractSpsKeyInUrl(urlSize);
            String url = MediaVo.fillSpsInUrl(urlSize, spsKey, collection.getSpsUrlByKey(spsKey));
            // add to index
            pm.addField("urlSize2", url);
        }
    }  // end of populateUrls


    /**
     * Copies four MediaVo maps (EXIF, IPTC, XMP and custom fields) into the media, skipping any
     * null map. For each key the raw key is stored as a display label under a name built from the
     * cleaned key, and the value under a name where cleanName is applied to the whole prefixed
     * name.
     */
    protected void populateImageMetaData(PublisherMedia pm, MediaVo mvo, Collection collection) {
        Map<String, String> metaDataExifMap = mvo.getMetadataSummaryMap();
        if (metaDataExifMap != null) {
            Set<String> keys = metaDataExifMap.keySet();
            for (String k : keys) {
                String value = metaDataExifMap.get(k);
                pm.addField(
                        "_luna_display_media_exif_" + Template.cleanName(k),
                        k
                );
                pm.addField(
                        Template.cleanName("_luna_media_exif_" + k),
                        value
                );

                log.debug("metadata summary: field = " + k + ", value = " + value);
                // EXIF values reach the search fields only when the collection marks EXIF as
                // searchable and the value is neither null nor empty; IPTC and XMP below follow
                // the same pattern with their own flags.
                if (collection.getIsExifSearchable() && StringUtils.isNotEmpty(value)) {
                    pm.addField("_luna_media_metadata", value);
                    pm.addField(PublisherMedia.SIMPLE_SEARCH_FIELD, value);
                }
            }  // end of for
        }  // end of if

        Map<String, String> metaDataIptcMap = mvo.getMetadataIptcMap();
        if (metaDataIptcMap != null) {
            Set<String> keys = metaDataIptcMap.keySet();
            for (String k : keys) {
                String value = metaDataIptcMap.get(k);
                pm.addField(
                        "_luna_display_media_iptc_" + Template.cleanName(k),
                        k
                );
                pm.addField(
                        Template.cleanName("_luna_media_iptc_" + k),
                        value
                );
                log.debug("metadata summary: field = " + k + ", value = " + value);
                if (collection.getIsIptcSearchable() && StringUtils.isNotEmpty(value)) {
                    pm.addField("_luna_media_metadata", value);
                    pm.addField(PublisherMedia.SIMPLE_SEARCH_FIELD, value);
                }
            }  // end of for
        }  // end of if

        Map<String, String> metaDataXmpMap = mvo.getMetadataXmpMap();
        if (metaDataXmpMap != null) {
            Set<String> keys = metaDataXmpMap.keySet();
            for (String k : keys) {
                String value = metaDataXmpMap.get(k);
                pm.addField(
                        "_luna_display_media_xmp_" + Template.cleanName(k),
                        k
                );
                pm.addField(
                        Template.cleanName("_luna_media_xmp_" + k),
                        value
                );
                log.debug("metadata summary: field = " + k + ", value = " + value);
                if (collection.getIsXmpSearchable() && StringUtils.isNotEmpty(value)) {
                    pm.addField("_luna_media_metadata", value);
                    pm.addField(PublisherMedia.SIMPLE_SEARCH_FIELD, value);
                }
            }  // end of for
        }  // end of if

        Map<String, String> userFieldMap = mvo.getFieldMap();
        if (userFieldMap != null) {
            Set<String> keys = userFieldMap.keySet();
            for (String k : keys) {
                String value = userFieldMap.get(k);
                pm.addField(
                        "_luna_display_media_custom_" + Template.cleanName(k),
                        k
                );
                pm.addField(
                        Template.cleanName("_luna_media_custom_" + k),
                        value
                );
                log.debug("metadata summary: field = " + k + ", value = " + value);
                // Custom fields have no collection flag and feed only the simple search field, not
                // _luna_media_metadata.
                if (StringUtils.isNotEmpty(value)) {
                    pm.addField(PublisherMedia.SIMPLE_SEARCH_FIELD, value);
                }
            }
        }
    }

    protected void populateImageInformation(PublisherMedia pm, MediaVo mvo) {
        String mediaType = mvo.getMediaType();
        // mediaType must be numeric text; Integer.valueOf throws on null or other text, and the
        // exception reaches populatePublisherMedia's caller.
        int mediaTypeInt = Integer.valueOf(mediaType);
        String mediaTypeStr = ImageFile.getMediaTypeToString(mediaTypeInt);

        // names for the non-image media types
        if (mediaTypeInt > 1) {
            switch (mediaTypeInt) {
                case 2:
                    mediaTypeStr = "AUDIO";
                    break;
                case 3:
                    mediaTypeStr = "VIDEO";
                    break;
                case 4:
                    mediaTypeStr = "QTVR";
                    break;
                case 5:
                    mediaTypeStr = "MISC";
                    break;
                default:
                    break;
            }
        }

        pm.addField("mediaType", mediaTypeStr);

        // file name
        String fileName = mvo.getFileName();
        pm.addField("media" + MediaVo.INDEX_FIELD.FILENAME.toString(), fileName);
        pm.addField(PublisherMedia.SIMPLE_SEARCH_FIELD, fileName);  // but this time the filename is easily searchable

        // The list is non-null here because populatePublisherMedia returns earlier when it is
        // null.
        List<ImageResFile> imageResFileList = mvo.getMediaInfoList();
        // A nonzero type with exactly one resolution file copies that file's values to indices 0,
        // 1 and 2; one file with resolution size 4 and width 800 gives _luna_media_width_0 to _2
        // all 800 and _luna_resolutionSize_0 to _2 all 4.
        if (mediaTypeInt != 0 && imageResFileList.size() == 1) {
            // a single resolution file is used for sizes 0 to 2
            ImageResFile irf = imageResFileList.get(0);
            for (int i = 0; i <= 2; i++) {
                pm.addField("_luna_media_format_" + i, Integer.valueOf(ImageFile.getFormatTypeToInt(irf.getFormat())));
                pm.addField("_luna_media_height_" + i, Integer.valueOf(irf.getHeight()));
                pm.addField("_luna_media_width_" + i, Integer.valueOf(irf.getWidth()));
                pm.addField("_luna_resolutionSize_" + i, Integer.valueOf(irf.getResolutionSize()));
                log.debug("_luna_resolutionSize_" + i + " = " + irf.getResolutionSize());
            }
        } else {
            // Otherwise each file is indexed by its own resolution size, so two files of the same
            // size add to the same field names, and an empty list adds nothing.
            for (ImageResFile irf : imageResFileList) {
                int index = irf.getResolutionSize();
                pm.addField("_luna_media_format_" + index, Integer.valueOf(ImageFile.getFormatTypeToInt(irf.getFormat())));
                pm.addField("_luna_media_height_" + index, Integer.valueOf(irf.getHeight()));
                pm.addField("_luna_media_width_" + index, Integer.valueOf(irf.getWidth()));
                pm.addField("_luna_resolutionSize_" + index, Integer.valueOf(irf.getResolutionSize()));
                log.debug("_luna_resolutionSize_" + index + " = " + irf.getResolutionSize());
            }   // end of for
        }
    }  // end of populateImageInformation
}
