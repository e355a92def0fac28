/*
 * Singleton facade over the media, collection and batch services and the Editor for reading media
 * and for copying or moving one media record between collections. The public copyMedia and
 * moveMedia methods first get a default batch from MediaImporter in the destination collection.
 * They then call the private copyMedia, which builds and persists the new Media, its batch element
 * and a MediaVo carrying the source fields and metadata. Next they save that MediaVo through the
 * Editor, copy book transcriptions and commit the search index. A move also copies supplemental
 * files and then deletes the source media, its transcriptions and its reference media. Failures in
 * either public path are logged and turned into a null return.
 */
package com.selmevia.orion.editor.media;

import com.talrabex.insight.server.SimpleDate;
import com.selmevia.inscribe.domain.CloudStorageProperty;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.Lps;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.domain.MediaBatchElementConstants;
import com.selmevia.inscribe.domain.Sps;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaBatchService;
import com.selmevia.inscribe.service.MediaService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.ImageAnalysis;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.service.BookTranscriptionServiceApi;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.domain.service.MediaTypeClassifier;
import com.selmevia.orion.editor.media.storage.ExternalStorageUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * to get luna media info
 */
public class MediaServiceFacade
{
    /**
     * Created lazily by getInstance; the class keeps no other per-instance state, so every caller
     * shares this one object.
     */
    private static MediaServiceFacade thisInstance = null;
    private static final Logger logger = Logger.getLogger(MediaServiceFacade.class);

    private static final String movedMediaBatchPrefix = "MOVED-";

    public static MediaServiceFacade getInstance()
    {
        // The first check skips locking once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from each creating an instance.
        if (thisInstance == null)
        {
            synchronized (MediaServiceFacade.class)
            {
                if (thisInstance == null)
                {
                    thisInstance = new MediaServiceFacade();
                }
            }
        }

        return thisInstance;
    }

    private MediaServiceFacade()
    {

    }

    public List<Media> getMediasByRecord(String collectionId, String recordId)
    {
        List<Media> mediaList = new ArrayList<Media>();

        return mediaList;
    }

    /**
     * Load medias from a collection.
     */
    public List<Media> getAllMedias(LunaCollectionId lunaCollectionId)
    {
        // Stays null if the service throws; the error is only logged, so callers get null rather
        // than an empty list on failure.
        List<Media> mediaList = null;
        MediaService mediaService = new MediaService();

        try
        {
            mediaList = mediaService.getMediaByCollection(lunaCollectionId);
        } catch (Exception e)
        {
            logger.error("Could not get all medias for collection " + lunaCollectionId, e);
        }

        return mediaList;
    }

    /**
     * Unlike the list lookups, this lets the service's exception propagate to the caller.
     */
    public Media getMediaById(LunaCollectionId lunaCollectionId, long mediaId) throws Exception
    {
        Media media = null;
        MediaService mediaService = new MediaService();
        media = mediaService.getMediaById(lunaCollectionId, mediaId);
        return media;
    }

    public List<Media> getMediasByBatch(LunaCollectionId lunaCollectionId, String batchId)
    {
        List<Media> mediaList = null;
        MediaService mediaService = new MediaService();

        try
        {
            // A null or non-numeric batchId makes Long.parseLong throw; that is caught below,
            // logged, and null is returned.
            mediaList = mediaService.getMediaByBatch(lunaCollectionId, Long.parseLong(batchId));
        } catch (Exception e)
        {
            logger.error("Could not get all medias for collection " + lunaCollectionId + " and batchId=" + batchId, e);
        }

        return mediaList;
    }

    public Map<String, Sps> getSpsByCollection(LunaCollectionId collectionId)
    {
        // The collection comes from the static CollectionService registry and is dereferenced at
        // once to get its Sps map.
        return CollectionService.getCollectionById(collectionId).getSpsMap();
    }

    public Hashtable<String, Collection> getAllCollections()
    {
        return CollectionService.getAllCollections();
    }

    public Hashtable<String, Collection> getAllMediaCollections()
    {
        // Returns the same table as getAllCollections; no media-specific filtering happens here.
        return CollectionService.getAllCollections();
    }

    /**
     * Copies with isSkipSource set to true, so image resolutions whose format is "SOURCE" are not
     * recorded on the copy. Although the method declares Exception, every failure is caught below
     * and reported as a null result.
     */
    public MediaVo copyMedia(LunaCollectionId destCollId, LunaCollectionId srcLcid, MediaVo srcMediaVo, MediaVo refMediaVo, User user, Editor inscribe, BookTranscriptionServiceApi bookTranscriptionService) throws Exception
    {
        MediaVo copiedMedia = null;

        try
        {
            MediaImporter mediaImporter = new MediaImporter(inscribe);
            MediaBatch copiedBatch = mediaImporter.getDefaultCopyBatch(destCollId, user, srcMediaVo.isBook(), srcMediaVo.getFileName());
            copiedMedia = copyMedia(destCollId, srcLcid, srcMediaVo, refMediaVo, copiedBatch, true, user, inscribe);
            // A source that is itself a copy keeps pointing at the first media in the chain.
            // Otherwise the id is built from the source collection and source id.
            String originalMediaId = srcMediaVo.getOriginalMediaId();
            if (originalMediaId == null)
            {
                originalMediaId = InscribeMedia.constructId(srcLcid, null, srcMediaVo.getId());
            }
            copiedMedia.addOriginalMediaId(originalMediaId);

            copiedMedia.setStatus("1");

            // The referenced flag is carried over only when no explicit reference media was
            // supplied.
            if (refMediaVo == null && srcMediaVo.isReferenced())
            {
                copiedMedia.setReferenced(true);
            }
            // Saving comes before the transcription copy, which uses the copy's id. If that copy
            // then throws, the saved media stays in the destination but this method returns null.
            inscribe.saveMedia(destCollId, copiedMedia, user, "Media " + srcMediaVo.getId() + " copied from " + srcLcid, true);

            copyBookTranscriptions(srcLcid, srcMediaVo, destCollId, copiedMedia, bookTranscriptionService);

            // make sure the search index is up to date after the copy
            inscribe.commitIndex();
        } catch (Exception e)
        {
            e.printStackTrace();
            logger.error("Media files could not be moved ", e);
            return null;
        }

        return copiedMedia;
    }

    /**
     * Steps run in a fixed order: copy the record, copy supplemental files, save, copy
     * transcriptions, then delete the source. Any exception before the delete leaves the source
     * media untouched.
     */
    public MediaVo moveMedia(LunaCollectionId destCollId, LunaCollectionId srcLcid, MediaVo srcMediaVo, MediaVo refMediaVo, User user, Editor inscribe, BookTranscriptionServiceApi bookTranscriptionService)
    {
        MediaVo destMediaVo = null;

        try
        {
            MediaImporter mediaImporter = new MediaImporter(inscribe);
            MediaBatch movedBatch = mediaImporter.getDefaultMoveBatch(destCollId, user, srcMediaVo.isBook(), srcMediaVo.getFileName());
            // This overload passes isSkipSource as false, so a move keeps the SOURCE-format
            // resolutions that a copy drops.
            destMediaVo = copyMedia(destCollId, srcLcid, srcMediaVo, refMediaVo, movedBatch, user, inscribe);

            if (refMediaVo == null && srcMediaVo.isReferenced())
            {
                destMediaVo.setReferenced(true);
            }

            // copy any supplemental media submitted
            copySupplFiles(srcLcid, destCollId, srcMediaVo, destMediaVo, user, inscribe);

            inscribe.saveMedia(destCollId, destMediaVo, user, "Media moved  from " + srcLcid, true);
            
            copyBookTranscriptions(srcLcid, srcMediaVo, destCollId, destMediaVo, bookTranscriptionService);

            // after successful copy, delete the original media
            boolean sourceDeleted = inscribe.deleteMedia(srcLcid, srcMediaVo.getId(), user, true, true);
            // A false result is turned into an exception so the catch below returns null. By then
            // the destination copy and its transcriptions already exist.
            if (!sourceDeleted)
            {
                throw new Exception("Source media deletion failed for " + srcLcid + "/" + srcMediaVo.getId());
            }
            // Source transcriptions are removed only after the source media itself was deleted.
            deleteBookTranscriptions(srcLcid, srcMediaVo, bookTranscriptionService);
            
            // and remove all the reference images for the original
            String srcRefMediaId = srcMediaVo.getReferenceMediaId();
            // isNotEmpty skips both null and the empty string, so media without a reference image
            // make no extra delete call.
            if (StringUtils.isNotEmpty(srcRefMediaId))
            {
                inscribe.deleteMedia(srcLcid, srcRefMediaId, user);
            }

            // make sure the search index is up to date after the move
            inscribe.commitIndex();

        } catch (Exception e)
        {
            e.printStackTrace();
            logger.error("Media files could not be moved ", e);
            return null;
        }

        return destMediaVo;
    }

    private void copyBookTranscriptions(LunaCollectionId srcLcid, MediaVo srcMediaVo, LunaCollectionId destCollId, MediaVo destMediaVo, BookTranscriptionServiceApi bookTranscriptionService) throws Exception {
        // Does nothing when either media or the service is missing, so callers without a
        // transcription service can pass null.
        if (srcMediaVo == null || destMediaVo == null || bookTranscriptionService == null) {
            return;
        }
        MediaTypeClassifier.TranscribableType srcType = MediaTypeClassifier.classify(srcMediaVo);
        // Media classified as OTHER have no transcriptions to copy.
        if (srcType == MediaTypeClassifier.TranscribableType.OTHER) {
            return;
        }
        try {
            bookTranscriptionService.copyTranscriptions(srcLcid.toString(), srcMediaVo.getId(), destCollId.toString(),
                    destMediaVo.getId());
        } catch (Exception ex) {
            logger.error("Transcription copy failed from " + srcLcid + "/" + srcMediaVo.getId() + " to " + destCollId + "/" + destMediaVo.getId(), ex);
            // Rethrown after logging so the public copy or move aborts through its own catch and
            // returns null.
            throw ex;
        }
    }

    private void deleteBookTranscriptions(LunaCollectionId srcLcid, MediaVo srcMediaVo,
            BookTranscriptionServiceApi bookTranscriptionService) {
        // Same guards as the copy: null inputs or an OTHER classification mean nothing is deleted.
        // Exceptions from the service are not caught here and reach moveMedia's catch.
        if (srcMediaVo == null || bookTranscriptionService == null) {
            return;
        }
        MediaTypeClassifier.TranscribableType srcType = MediaTypeClassifier.classify(srcMediaVo);
        if (srcType == MediaTypeClassifier.TranscribableType.OTHER) {
            return;
        }
        bookTranscriptionService.deleteTranscriptions(srcLcid.toString(), srcMediaVo.getId());
    }

    /**
     * Reads both batches and both Media records, fetches the source's supplemental batch elements,
     * and hangs a new element for each under the destination media's own batch element. How each
     * file is copied depends on whether each collection stores supplemental files locally, in the
     * cloud, or both.
     */
    private MediaVo copySupplFiles(LunaCollectionId srcLcid, LunaCollectionId destLcid, MediaVo srcMediaVo, MediaVo destMediaVo, User user, Editor inscribe) throws Exception
    {
        MediaBatch srcMediaBatch = inscribe.getMediaManager().getBatch(inscribe.getCollectionById(srcLcid), Long.parseLong(srcMediaVo.getBatchId()));
        MediaBatch destMediaBatch = inscribe.getMediaManager().getBatch(inscribe.getCollectionById(destLcid), Long.parseLong(destMediaVo.getBatchId()));

        Media srcMedia = getMediaById(srcLcid, Long.parseLong(srcMediaVo.getId()));
        Media destMedia = getMediaById(destLcid, Long.parseLong(destMediaVo.getId()));
        List<MediaBatchElement> srcSupplElements = inscribe.getMediaManager().getSupplBatchElements(srcMediaBatch.getBatchId(), srcMedia.getMediaId(), srcLcid);

        // get parent element from destination media batch element
        com.selmevia.inscribe.service.MediaBatchService mediaBatchService = new MediaBatchService();
        // This element's id becomes the parent id of every new supplemental element built in the
        // loop.
        MediaBatchElement parentElement = mediaBatchService.getRawMediaBatchElement(Long.parseLong(destMediaVo.getBatchId()), Long.valueOf(destMediaVo.getId()),
                                                                                    inscribe.getCollectionById(destLcid));

        if (srcSupplElements != null)
        {
            final Collection srcCol = inscribe.getCollectionById(srcLcid);
            final Collection destCol = inscribe.getCollectionById(destLcid);
            final CloudStorageProperty srcStorageProp = srcCol.getCloudStorageProperty();
            final CloudStorageProperty destStorageProp = destCol.getCloudStorageProperty();

            // A collection with no cloud storage property counts as local-only. For example, a
            // null srcStorageProp gives isSrcLocalEnabled true and isSrcCloudEnabled false.
            final boolean isSrcLocalEnabled =
                (srcStorageProp == null) || srcStorageProp.isLocalEnabled(MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SUPPL.toString());
            final boolean isSrcCloudEnabled =
                (srcStorageProp != null) && srcStorageProp.isCloudEnabled(MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SUPPL.toString());

            final boolean isDstLocalEnabled =
                (destStorageProp == null) || destStorageProp.isLocalEnabled(MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SUPPL.toString());
            final boolean isDstCloudEnabled =
                (destStorageProp != null) && destStorageProp.isCloudEnabled(MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SUPPL.toString());

            // Declared outside the loop, but the cloud condition is the same for every element, so
            // it is either set on the first pass or never.
            boolean isSupplElementSaved = false;
            // Nothing is copied when the source keeps supplemental files only in the cloud and the
            // destination has no cloud storage for them. The later MediaService.copySupplFiles
            // step is skipped too, and destMediaVo comes back unchanged.
            if (!isSrcLocalEnabled && !isDstCloudEnabled)
            {
                return destMediaVo;
            }

            for (MediaBatchElement srcSupplEl : srcSupplElements)
            {
                // A fresh element with id -1 and status 1. It keeps the source path, name and
                // processed time and points at the destination parent element.
                MediaBatchElement destSupplEl =
                    new MediaBatchElement(-1, 1, srcSupplEl.getSrcFilePath(), srcSupplEl.getSrcFileName(), (int) parentElement.getBatchElementId(), -1, null,
                        srcSupplEl.getProcessedTime(), null);
                destSupplEl.setElementType(srcSupplEl.getElementType());

                // A cloud-to-cloud copy goes through the Editor, and the flag then stops the local
                // branch from also adding a batch element with a checksum.
                if (isSrcCloudEnabled && isDstCloudEnabled)
                {
                    inscribe.copySupplFileInCloud(srcLcid, destLcid, srcMediaBatch.getBatchId(), destMediaBatch.getBatchId(), srcSupplEl, destSupplEl, srcMediaVo, destMediaVo, user);
                    isSupplElementSaved = true;
                }

                // When the source is local-capable but the destination is cloud-only, neither
                // branch runs and that element is not copied.
                if (isSrcLocalEnabled && isDstLocalEnabled)
                {
                    File destFile = inscribe.getMediaManager().copySupplFile(srcMedia, srcSupplEl, destMedia, destSupplEl);
                    // A local-only destination gets a new supplemental entry. A destination with
                    // cloud storage, which may already list the file, only has its local status
                    // updated, and falls back to adding an entry if that update throws.
                    if (!isDstCloudEnabled)
                    {
                        destMediaVo.addSupplMedia(destSupplEl.getSrcFileName(), destFile.length(), destSupplEl, null, user, null, null);
                    }
                    else if (!destSupplEl.getElementType().equals(MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SOURCE.toString()))
                    {
                        try
                        {
                            destMediaVo.updateSupplMediaLocalStatus(destSupplEl.getSrcFileName(), destSupplEl.getElementType(), user);
                        } catch (Exception e)
                        {
                            destMediaVo.addSupplMedia(destSupplEl.getSrcFileName(), destFile.length(), destSupplEl, null, user, null, null);
                        }
                    }

                    // Example: a local-only source and a local+cloud destination skip the cloud
                    // copy, so each non-SOURCE file is registered here with its CRC32C checksum.
                    if (!isSupplElementSaved && !destSupplEl.getElementType().equals(MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SOURCE.toString()))
                    {
                        List<File> fileList = new ArrayList<File>();
                        fileList.add(destFile);
                        Map<File, String> fileChecksumMap = buildChecksumMap(fileList);

                        inscribe.getMediaManager().addBatchElements(destCol, destMediaBatch.getBatchId(), destMedia.getMediaId(), fileChecksumMap, destSupplEl.getElementType());
                    }
                }
            }

            //  store latest file info for supplemental elements 
            MediaService mediaService = new MediaService();
            // Runs only when the source had a supplemental element list, after all per-file
            // copying.
            mediaService.copySupplFiles(srcMedia, destMedia);
        }

        return destMediaVo;
    }

    private MediaVo copyMedia(LunaCollectionId destCollId, LunaCollectionId srcLcid, MediaVo srcMediaVo, MediaVo refMediaVo, MediaBatch destBatch,
                              User user, Editor inscribe) throws Exception
    {
        // Convenience overload used by moveMedia: source-format resolutions are included.
        return copyMedia(destCollId, srcLcid, srcMediaVo, refMediaVo, destBatch, false, user, inscribe);
    }

    /**
     * Builds the destination Media with id -1, an Lps for the destination collection, user and
     * batch, and has the media manager transfer its files. It then records the copy as a new
     * element of the destination batch and returns a MediaVo filled from the source's fields,
     * metadata and image analysis.
     */
    private MediaVo copyMedia(LunaCollectionId destCollId, LunaCollectionId srcLcid, MediaVo srcMediaVo, MediaVo refMediaVo, MediaBatch destBatch,
                              boolean isSkipSource, User user, Editor inscribe) throws Exception
    {
        MediaVo destMediaVo = null;
        MediaBatch srcMediaBatch = inscribe.getMediaManager().getBatch(inscribe.getCollectionById(srcLcid), Long.parseLong(srcMediaVo.getBatchId()));
        long srcMediaId = Long.parseLong(srcMediaVo.getId());
        Media srcMedia = getMediaById(srcLcid, srcMediaId);
        Media destMedia =
            new Media(destCollId, -1, srcMedia.getType(), new Lps(destCollId, user.getId(), destBatch.getBatchId()), srcMedia.getFileName());
        inscribe.getMediaManager().moveMediaFiles(srcMedia, destMedia, isSkipSource);
        // update destination media in database
        MediaBatchElement copiedBatchElement = null;
        // The loop does not stop at a match, so with several elements for the same media the last
        // one wins. With none, copiedBatchElement stays null.
        for (MediaBatchElement mbe : srcMediaBatch.getBatchElements())
        {
            if (mbe.getMediaId() == srcMediaId)
            {
                copiedBatchElement =
                    new MediaBatchElement(-1, 1, mbe.getSrcFilePath(), mbe.getSrcFileName(), -1, -1, null, mbe.getProcessedTime(), null);
            }
        }

        for (ImageResFile imageResFile : srcMedia.getImageFiles())
        {
            // Format is compared to the literal "SOURCE"; all other resolutions are copied as they
            // are.
            if (isSkipSource && imageResFile.getFormat().equals("SOURCE"))
            {
                continue;
            }
            
            destMedia.addImageResolution(1, imageResFile.getResFileName(), imageResFile.getResolutionSize(), imageResFile.getFormat(), imageResFile.getWidth(), imageResFile
                .getHeight()
            );
        }

        MediaService mediaService = new MediaService();
        // A positive return means the row was created, and destMedia then carries its assigned id.
        // A zero or negative return aborts the copy with an exception.
        if (mediaService.createMedia(destMedia) > 0)
        {
            if (destMedia.getMediaId() > 0)
            {
                copiedBatchElement.setElementStatus(1);
                copiedBatchElement.setProcessedTime(new SimpleDate());
                copiedBatchElement.setMedia(destMedia);
            }
            else
            {
                // The element is still added to the batch and a MediaVo still returned, just with
                // error status 2.
                copiedBatchElement.setElementStatus(2); // indicates error
            }
        }
        else
        {
            throw new Exception("Media could not be created in " + destCollId + " for source media " + srcMediaId);
        }

        // The batch is persisted with the new element before the MediaVo is built from destMedia.
        destBatch.addBatchElement(copiedBatchElement);
        MediaBatchService.updateMediaBatch(destBatch);
        destMediaVo = new MediaVo(destMedia);
        destMediaVo.setOwner(user.getId());
        destMediaVo.setFileName(srcMedia.getFileName());
        destMediaVo.setBatchId(destBatch.getBatchId());

        if (refMediaVo != null)
        {
            inscribe.updateMediaXmlReferenceImage(destCollId, destMediaVo, refMediaVo.getId(), user);
        }

        // String values are added once; a List value adds one field per entry, so {"subject":
        // ["a","b"]} gives two addField calls. Values of other types are ignored.
        Map<String, ?> fieldMap = srcMediaVo.getFieldMap();

        if (fieldMap != null && !fieldMap.isEmpty())
        {
            for (String key : fieldMap.keySet())
            {
                Object v = fieldMap.get(key);
                if (v instanceof String)
                {
                    destMediaVo.addField(key, (String) v);
                }
                else if (v instanceof List)
                {
                    List<String> vList = (List<String>) v;
                    for (String s : vList)
                    {
                        destMediaVo.addField(key, s);
                    }
                }
            }
        }

        Map<String, String> metadataSummary = srcMediaVo.getMetadataSummaryMap();
        if (metadataSummary != null && !metadataSummary.isEmpty())
        {
            // The flat summary map is turned into a JSONObject so it can go through the same
            // addMetadata path as the full metadata below.
            JSONObject metadataSummaryJson = new JSONObject();
            metadataSummaryJson.accumulateAll(metadataSummary);
            destMediaVo.addMetadata(metadataSummaryJson, true);
        }

        JSONObject metadataJson = srcMediaVo.getMetaData(false);
        if (metadataJson != null && !metadataJson.isEmpty())
        {
            destMediaVo.addMetadata(metadataJson);
        }

        ImageAnalysis ia = srcMediaVo.getImageAnalysis();
        if (ia != null)
        {
            destMediaVo.addImageAnalysis(ia);
        }

        destMediaVo.setStatus("1");

        return destMediaVo;
    }

    public void deleteAllMediasByCollection(Collection coll) throws Exception
    {
        // Deletes by the collection's id through a new MediaService; the Collection object itself
        // is not otherwise used.
        new MediaService().deleteCollectionMedia(coll.getId());
    }

    public void deleteMediaResolution(long mediaId, ImageResFile imageRes, LunaCollectionId lunaCollectionId) throws Exception
    {
        MediaService.deleteMediaResolution(mediaId, imageRes, lunaCollectionId);
    }

    // calculate checksums before adding batch elements
    private Map<File, String> buildChecksumMap(List<File> mediaFiles)
    {
        Map<File, String> fileChecksumMap = new HashMap<File, String>();

        for (File file : mediaFiles)
        {
            String checksumValue = null;
            try
            {
                checksumValue = ExternalStorageUtil.generate64EncodedCrc32C(file);
                fileChecksumMap.put(file, checksumValue);
            } catch (IOException e)
            {
                logger.error("error generating checksum");
            }
        }
        return fileChecksumMap;
    }

}
