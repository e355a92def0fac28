/*
 * Turns uploaded files into batch elements and saved media records, all through the editor's media
 * manager, media generator and repository. importMedia adds the files to an existing batch, or to
 * a new one, has the generator build one record per processed file, stamps each record with the
 * uploading user and saves its XML. The batch helpers create named batches and report failure with
 * -1. getDefaultBatchId finds or creates a per-month default batch, and the copy and move lookups
 * use it. importSupplMedia attaches checksummed supplemental files to an existing media and saves
 * that media.
 */
package com.selmevia.orion.editor.media;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.domain.MediaBatchElementConstants;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;

import java.io.File;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.log4j.Logger;

public class MediaImporter {

	private static final Logger logger = Logger.getLogger(MediaImporter.class);
	/**
	 * The only state; every method reaches the media manager, generator and repository through
	 * this editor.
	 */
	private Editor inscribe = null;

	public MediaImporter(Editor inscribeService) {
		inscribe = inscribeService;
	}

	public List<MediaVo> importMedia(long batchId, List<File> mediaFiles, Collection collection, User user, 
	        String comment) {
	    MediaBatch batch = null;
	    try {
            // A zero or negative id means start a new batch, so the -1 failure value of
            // createBatch also ends up here.
            if (batchId > 0) {
                //  add the elements to existing batch
                batch = inscribe.getMediaManager().addBatchElement(collection, batchId, mediaFiles);
            } else {
                //  create new batch
                batch = inscribe.getMediaManager().createBatch(collection, null, String.valueOf(user.getId()), mediaFiles);
            }
        } catch (Exception e) {
            logger.error("MediaVo creation failed ", e);
            throw new RuntimeException("MediaVo creation failed", e);
        }

	    List<MediaVo> editorMediaList = inscribe.getMediaGenerator().processBatchMedia(collection, batch, mediaFiles);
	    // A null or empty generator result is returned as it is, and nothing is saved.
	    if (editorMediaList != null && editorMediaList.size() > 0) {
            for (MediaVo mediaVo : editorMediaList) {
                mediaVo.setMetaInfo(user, "uploaded");
                mediaVo.setOwner(user.getId());
                mediaVo.setStatus("1");
                try {
                    //  Save the xml on Repository
                    inscribe.getRepository().saveRecord(collection.getId(), Template.entityType.Media, mediaVo.getId(), mediaVo
                            .getDocument(), user, true);
                } catch (Exception e) {
                    // A failed save is logged and aborts the import instead of returning the record.
                    logger.error("MediaVo Xml could not be saved in repository-", e);
                    throw new RuntimeException("MediaVo Xml could not be saved in repository", e);
                }
            }
        }
		return editorMediaList;
	}

	public long createBatch(Collection collection, String batchName, User user) {
        // -1 is the failure value; exceptions are logged and swallowed, and getDefaultBatchId
        // turns a value of zero or less into an exception.
        long batchId = -1;
	    try {
            MediaBatch batch = inscribe.getMediaManager().createBatch(collection, batchName, String.valueOf(user.getId()), null);
            batchId = batch.getBatchId();
        } catch (Exception e) {
            logger.error("Batch creation failed", e);
        }
        return batchId;
	}
	
	public long createBatch(LunaCollectionId collectionId, String batchName, final String userId) {
        long batchId = -1;
        
        try {
            // A missing name is built from the prefix, year, full month name, day of month and the
            // millisecond field (0 to 999 within the current second).
            if (batchName == null) {
                Calendar calendar = new GregorianCalendar();
                batchName = inscribe.getMediaManager().getDefaultBatchNamePrefix() + calendar.get(Calendar.YEAR) + "-"
                        + new DateFormatSymbols().getMonths()[calendar.get(Calendar.MONTH)] + "-"
                        + calendar.get(Calendar.DATE) + "-" + calendar.get(Calendar.MILLISECOND);
            }
            
            MediaBatch batch = inscribe.getMediaManager().createBatch(CollectionService.getCollectionById(collectionId),
                    batchName, userId, null);
            batchId = batch.getBatchId();
        } catch (Exception e) {
            logger.error("Batch creation failed", e);
        }
        
        return batchId;
	}
	
	public long getDefaultBatchId(Collection collection, User user) throws Exception {
	    long batchId = -1;
	    Calendar calendar = new GregorianCalendar();
	    // The name holds only the year and month, with no user part, and the lookup is by
	    // collection and name, so all callers share one batch per collection per month.
	    String batchName = inscribe.getMediaManager().getDefaultBatchNamePrefix() + calendar.get(Calendar.YEAR) + "-"
	            + new DateFormatSymbols().getMonths()[calendar.get(Calendar.MONTH)];
	    //  lock on the canonical name so concurrent callers share one monitor
	    synchronized (batchName.intern()) {
	        MediaBatch batch = inscribe.getMediaManager().getBatchByName(collection, batchName);
	        if (batch == null) {
	            //  create the batch
	            batchId = createBatch(collection, batchName, user);
	            if (batchId <= 0) {
	                throw new Exception("Default batch creation failed: " + batchName);
	            }
	        } else {
	            batchId = batch.getBatchId();
	        }
	    }
	    
	    return batchId;
	}

	/**
	 * Adds the files as supplemental files of the media: each becomes a processed SUPPL element of
	 * the batch under the media's own element (with its CRC32C) and an entry of the media XML,
	 * which is then saved and committed.
	 */
	public void importSupplMedia(long batchId, MediaVo srcMedia, List<File> supplFiles, Collection collection, User user, String comment) throws Exception {
		java.util.Map<File, String> checksums = new java.util.LinkedHashMap<File, String>();
		for (File file : supplFiles) {
			checksums.put(file, com.selmevia.orion.editor.media.storage.ExternalStorageUtil.generate64EncodedCrc32C(file));
		}
		String type = MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SUPPL.toString();
		// The media id must be a numeric string, or parseLong throws NumberFormatException.
		long mediaId = Long.parseLong(srcMedia.getId());
		inscribe.getMediaManager().addBatchElements(collection, batchId, mediaId, checksums, type);
		// All supplemental elements of the media are read back, and only those whose path and name
		// match a file of this call are attached.
		for (MediaBatchElement element : inscribe.getMediaManager().getSupplBatchElements(batchId, mediaId, collection.getId())) {
			if (checksums.containsKey(new File(element.getSrcFilePath(), element.getSrcFileName()))) {
				// The size is read from disk at the element's path; File.length gives 0 for a
				// missing file.
				srcMedia.addSupplMedia(element.getSrcFileName(), new File(element.getSrcFilePath(), element.getSrcFileName()).length(), element, null, user,
						null, element.getChecksum());
			}
		}
		inscribe.saveMedia(collection.getId(), srcMedia, user, comment, true);
	}

	/** The user's batch of the month that media copied into the collection go to. */
	public MediaBatch getDefaultCopyBatch(LunaCollectionId lcid, User user, boolean isBook, String fileName) throws Exception {
		Collection collection = CollectionService.getCollectionById(lcid);
		// The batch is loaded with its elements linked to their media (not lazily).
		return inscribe.getMediaManager().getBatch(collection, getDefaultBatchId(collection, user));
	}

	/** The user's batch of the month that media moved into the collection go to. */
	public MediaBatch getDefaultMoveBatch(LunaCollectionId lcid, User user, boolean isBook, String fileName) throws Exception {
		return getDefaultCopyBatch(lcid, user, isBook, fileName);
	}
}
