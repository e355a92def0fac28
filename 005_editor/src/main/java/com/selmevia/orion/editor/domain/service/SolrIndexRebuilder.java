/*
 * Rebuilds the search index for one collection, or, during initialize when indexAll is set, for
 * every known collection in name order. For each stored record it first reindexes the independent
 * entities embedded in the record, then the record itself together with its linked media. Media
 * ids not linked to any record are indexed on their own afterwards, and each collection run ends
 * with a single commit. Exceptions from indexing a record, an embedded entity, a standalone media
 * save or a whole collection are logged and the run continues.
 */
package com.selmevia.orion.editor.domain.service;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.util.CollectionUtil;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.media.MediaServiceFacade;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

public class SolrIndexRebuilder extends Editor {

    private static final Logger logger = Logger.getLogger(SolrIndexRebuilder.class);

    /**
     * When this is false, initialize does nothing, so rebuilds happen only through direct
     * rebuildIndex calls.
     */
    private boolean indexAll;

    public void rebuildIndex(LunaCollectionId lunaCollectionId) throws Exception {

        // Media ids are fetched before the validity check, so standalone media are still indexed
        // for a collection whose record pass is skipped.
        List<String> mediaAssetIdList = getAllMediaIds(lunaCollectionId);

        if (lunaCollectionId.isValidCollection()) {

            List<String> recordIdList = getAllRecordIds(lunaCollectionId);

            Schema schema = getSchema(lunaCollectionId);

            // Entities named after the primary entity are the record itself, so they are not saved
            // separately as independents.
            String start = schema.getTemplate().getPrimaryEntityName();
            for (String recordId : recordIdList) {
                try {
                    Record record = getRecord(lunaCollectionId, recordId, null);
                    if (record != null) {
                        // The user comes from the first createdBy element and is used for the
                        // repository reads and index saves of this record. Without such an element
                        // the id is left unset, and unparsable text falls back to a fixed id.
                        User user = new User();
                        List<Element> creatorNodes = (List<Element>) (List) record.getDocument().selectNodes("//descendant-or-self::createdBy");
                        try {
                            if (CollectionUtils.isNotEmpty(creatorNodes))
                                user.setId(Integer.parseInt(creatorNodes.get(0).getTextTrim()));
                        } catch (Exception e) {
                            logger.error("Error while getting user" + e);
                            user.setId(10);
                        }
                        // Each Independent entity type defined in the schema is looked up in the
                        // record, walking the definitions from last to first.
                        List<Element> indies = (List<Element>) (List) schema.getDocument().selectNodes("//descendant-or-self::entity[@eType='" + Template.entityType.Independent.toString() + "']");
                        for (int i = indies.size() - 1; i >= 0; i--) {
                            Element indy = indies.get(i);
                            String eName = indy.attributeValue("name");
                            for (Element entity : (List<Element>) (List) record.getDocument().selectNodes("//descendant-or-self::entity[@name='" + eName + "']")) {
                                logger.info("saving indy:" + eName);
                                // Only entities with child elements are indexed. An entity without
                                // an id attribute, or whose stored independent record is missing,
                                // is skipped.
                                if (entity.elements().size() != 0 && eName.equals(entity.attributeValue("name"))) {
                                    if (!eName.equals(start)) {
                                        try {
                                            String id = "";
                                            Record oldRec = null;
                                                if (entity.attributeValue("id") != null) {
                                                    id = entity.attributeValue("id");
                                                    try {
                                                        oldRec = new Record(schema,
                                                                id,
                                                                getRepository().getRecord(lunaCollectionId,
                                                                        Template.entityType.Independent,
                                                                        null,
                                                                        entity.attributeValue("id"), user));

                                                    } catch (FileNotFoundException fnf) {
                                                        // no stored independent record, nothing to index
                                                    }
                                                }
                                            if (oldRec != null)
                                                searcher.saveRecord(lunaCollectionId, schema.getTemplate(), Template.entityType.Independent, id, oldRec, null, null, null, user, false);
                                        } catch (Exception e) {
                                            logger.error(e);
                                        }
                                    }
                                }
                            }
                        }

                        List<String> linkedMediaIds = record.getMappedMedias();

                        List<MediaVo> linkedMedias = null;

                        if (CollectionUtils.isNotEmpty(linkedMediaIds)) {

                            // Linked media are indexed with the record, so they are removed here
                            // to keep the final loop from indexing them a second time.
                            mediaAssetIdList.removeAll(linkedMediaIds);

                            linkedMedias = new ArrayList<MediaVo>(linkedMediaIds.size());

                            for (String mediaId : linkedMediaIds) {

                                // A linked media whose XML comes back null is simply left out of
                                // the record's index entry.
                                MediaVo mediaXml = getMediaXml(lunaCollectionId, mediaId, true);

                                if (mediaXml != null) linkedMedias.add(mediaXml);
                            }
                        }

                        // The final false argument defers the commit, like every save in this
                        // method, until the single commit at the end.
                        searcher.saveRecord(lunaCollectionId, schema.getTemplate(), Template.entityType.Record, record.getId(), record, new ArrayList(), linkedMedias, null, user, false);
                    }
                } catch (Exception e) {
                    logger.error("Error while indexing the record", e);
                }
            }
        }

        // getMediaXml here is outside the try block, so an exception from it ends the whole
        // collection run.
        for (String mediaId : mediaAssetIdList) {

            MediaVo mediaVo = getMediaXml(lunaCollectionId, mediaId, true);

            if (mediaVo != null) {

                User user = new User();

                try {

                    try {

                        // The media owner is parsed as the user id, and a missing or non-numeric
                        // owner becomes 0.
                        user.setId(Integer.parseInt(mediaVo.getOwner()));

                    } catch (Exception e) {

                        user.setId(0);
                    }

                    searcher.saveMedia(lunaCollectionId, mediaId, mediaVo, user, false);

                } catch (Exception e) {

                    logger.error("Error while indexing media " + mediaId, e);
                }
            }
        }

        // One commit makes all of this collection's deferred saves visible together.
        searcher.commit();

    }

    private List<String> getAllRecordIds(LunaCollectionId lunaCollectionId) {
        List<String> recordIdList = getRepository().getIds(lunaCollectionId, Template.entityType.Record);
        return recordIdList;
    }

    private List<String> getAllMediaIds(LunaCollectionId lunaCollectionId) {
        List<String> mediaIdList = getRepository().getIds(lunaCollectionId, Template.entityType.Media);
        return mediaIdList;
    }

    @Override
    public void initialize() {
        // The cached collection list is preferred, with MediaServiceFacade's collection map as the
        // fallback. Sorting by name gives a fixed indexing order.
        if (isIndexAll()) {
            List<Collection> collectionList = getCollectionCache();
            if (collectionList == null && MediaServiceFacade.getInstance().getAllCollections() != null) {
                collectionList = new ArrayList<Collection>(MediaServiceFacade.getInstance().getAllCollections().values());
            }
            if (collectionList != null && !collectionList.isEmpty()) {
                CollectionUtil.sortCollectionByName(collectionList);
                for (Collection lunaCollection : collectionList) {
                    try {
                        rebuildIndex(lunaCollection.getId());
                    } catch (Exception e) {
                        logger.error("Failed indexing collection " + lunaCollection.getId(), e);
                    }
                }
            }
        }
    }

    public boolean isIndexAll() {
        return indexAll;
    }

    public void setIndexAll(boolean indexAll) {
        this.indexAll = indexAll;
    }

}
