package com.selmevia.orion.editor.media;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.Sps;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaService;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Facade used by Orion Editor to interface to the Media Service.
 */
public class MediaServiceFacade {

    private static MediaServiceFacade thisInstance = null;
    private static final Logger  logger = Logger.getLogger(MediaServiceFacade.class);


    public static MediaServiceFacade getInstance() {
        if (thisInstance == null) {
            synchronized (MediaServiceFacade.class) {
                if (thisInstance == null) {
                    thisInstance = new MediaServiceFacade();
                }
            }
        }
        return thisInstance;
    }

    private MediaServiceFacade() {
    }

    /**
     * Get the Media objects used by the records. Currently always returns an empty list.
     *
     * @param recordId
     * @return mediaList
     */
    public List<Media> getMediasByRecord(String collectionId, String recordId) {
        List<Media>       mediaList = new ArrayList<Media>();
        return mediaList;
    }


    /**
     * Get all Media objects for a collection.
     *
     * @param collectionId collectionId
     * @return list of Media objects.
     * @TODO add paging support and return best resolution to editor
     */
    public List<Media> getAllMedias(int collectionId) {
        List<Media>  mediaList = new ArrayList<Media>();
        MediaService mediaService = new MediaService();
        try {
            mediaList = mediaService.getMediaByCollection(collectionId);
        } catch (Exception e) {
            logger.error("Could not get all medias for collection " + collectionId, e);
        }
        return mediaList;
    }

    /**
     * Gets the Media object for a specified collection and mediaid
     * <p/>
     * Passes this call on to MediaService.getMediaById()
     * and returns Media
     *
     * @param mediaId
     * @return Media object.
     * @throws Exception 
     * @TODO get thumbnail resolution path make sure the thumbnail res is cached in the editor
     * @see MediaService
     */
    public Media getMediaById(int collectionId, long mediaId) throws Exception {
        Media        media = null;
        MediaService mediaService = new MediaService();
        media = mediaService.getMediaById(collectionId, mediaId);
        return media;
    }

    /**
     * Get all Media objects for a collection and batchId.
     *
     * @param collectionId collectionId
     * @param batchId
     * @return list of Media objects.
     * @TODO optimize
     */
    public List<Media> getMediasByBatch(int collectionId, String batchId) {
        List<Media>  mediaList = new ArrayList<Media>();
        MediaService mediaService = new MediaService();
        try {
            mediaList = mediaService.getMediaByBatch(collectionId, Long.parseLong(batchId));
        } catch (Exception e) {
            logger.error("Could not get all medias for collection " + collectionId + " and batchId=" + batchId, e);
        }
        return mediaList;
    }


    /**
     * Get all accessible SPS (MediaVo Services) of a collection
     *
     * @param collectionId
     * @return map of Sps objects.
     * @TODO optimize
     */
    public Map<String, Sps> getSpsByCollection(LunaCollectionId collectionId) {
       return CollectionService.getCollectionById(collectionId).getSpsMap();
    }


    /**
     * Get all Media collections
     *
     * @return Hashtable mapping collection config names to dtos
     * @TODO optimize
     */
    public Hashtable<String, Collection> getAllCollections() {
        return CollectionService.getAllCollections();
    }

    /**
     * Get all Media collections that are used for Editor media
     *
     * @return Hashtable mapping collection config names to dtos
     * @TODO optimize
     */
    public Hashtable<String, Collection> getAllMediaCollections() {
        return CollectionService.getAllCollections(); //TODO: fix this
    }

    /**
     * Copies media as a new media record
     * @param sourceMedia
     * @return newMediaID
     * @throws Exception
     */
	public long copyMedia(Media sourceMedia) throws Exception {
    	sourceMedia.setMediaId(-1L);
    	sourceMedia.setBatchId(-1L);
    	MediaService mediaService = new MediaService();
    	List<ImageResFile> mediaResFiles = sourceMedia.getImageFiles();
    	String lps = sourceMedia.getLps().getLpsValue();
    	if(StringUtils.isNotEmpty(lps)) {
    	    for (ImageResFile resFile: mediaResFiles) {
    	    	resFile.setResFileName(lps + "/" + resFile.getResFileName());
    	    }
    	}
    	sourceMedia.getLps().setLpsValue("");
		return mediaService.createMedia(sourceMedia);
	}

}
