/*
 * Holds the media configuration (base URL, base directory, batch name prefix) and manages media
 * batches and media through MediaBatchService and MediaService. Creating or extending a batch
 * turns each file into a MediaBatchElement with its parent directory and name. Reading a batch
 * links each element to its media by id. Deleting a batch or a media takes the relative file paths
 * from the mediafile parameter of its size URLs and posts a deletemedia form to the base URL.
 * Media files are found on disk under base directory, collection id and batch id, and supplemental
 * and per-size files are copied between media there. The setters must run before initialize, which
 * passes the current values to the ProcessingManager.
 */
package com.selmevia.orion.editor.media;

import com.talrabex.insight.server.ImageFile;
import com.talrabex.insight.server.security.MediaSecurityIOException;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaBatchService;
import com.selmevia.inscribe.service.MediaService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.support.MediaManagerDAO;
import com.selmevia.util.lasdocbuilder.processors.ProcessingManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MediaManager implements MediaManagerDAO {
    
    private static final Logger logger = Logger.getLogger(MediaManager.class);

    /**
     * These empty defaults are meant to be replaced through the setters before initialize runs.
     */
    private String baseMediaURL = "";
    private String baseMediaDir = "";
    private String defaultBatchNamePrefix = "";

    /**
     * Null until initialize runs.
     */
    private ProcessingManager processingManager;
    
    public void initialize() {
        // The ProcessingManager gets the field values as they stand now; a later setter call
        // changes the field but not this manager.
        processingManager = new ProcessingManager(baseMediaURL , baseMediaDir, "EXAMPLE-8-NA");
        logger.info("bmd:" + baseMediaDir);
    }

    public long generateMediaId(String cid) {
        // The cid argument has no effect; the id is the wall-clock time in milliseconds.
        return System.currentTimeMillis();
    }

    public int generateBatchId(String cid) {
        return -1;
    }

    public String getBaseMediaDir() {
        return baseMediaDir;
    }

    public void setBaseMediaDir(String baseMediaDir) {
        logger.info(baseMediaDir);
        this.baseMediaDir = baseMediaDir;
    }

    public String getBaseMediaURL() {
        return baseMediaURL;
    }

    public void setBaseMediaURL(String baseMediaURL) {
        this.baseMediaURL = baseMediaURL;
    }
    
    public ProcessingManager getProcessingManager() {
    	return processingManager;
    }

    public List<ImageFile> uploadMediaFiles(List<ImageFile> mediaFiles, String mediaBaseUrl, String localMediaDir) throws MediaSecurityIOException {
        List<ImageFile> mediaFilesToSave = null;
        // A null or empty list gives null, not an empty list.
        if (mediaFiles != null && mediaFiles.size() > 0) {
            mediaFilesToSave = fillInMediaUrls(mediaFiles, mediaBaseUrl, localMediaDir);
        }
        return mediaFilesToSave;
    }


    public MediaBatch createBatch(Collection collection, String batchName, String userId, List<File> fileList) throws Exception {

        // if no batch name is given, use the current date and time as name
        if (StringUtils.isEmpty(batchName)) {
            // The name falls back to the locale's default date-time format of now.
            DateFormat df = SimpleDateFormat.getDateTimeInstance();
            batchName = df.format(new Date());
        }
        if (batchName.length() > 50) {
            // Longer names are cut to their first 50 characters.
            batchName = batchName.substring(0, 50);
        }


        // create media batch and persist
        long userIdLong = 0;
        // A null or non-numeric user id is stored as owner 0, and a parse failure is only logged.
        if (userId != null) {
            try {
                userIdLong = Long.parseLong(userId);
            } catch (NumberFormatException e) {
                logger.error("Invalid userId " + userId);
            }
        }
        MediaBatch newBatch = new MediaBatch(collection, userIdLong, batchName, -2, baseMediaDir);

        //  add batch elements to it
        if(fileList != null) {
            for(File mediaFile : fileList) {
                // getParent gives null for a file with no directory part.
                MediaBatchElement batchElement = new MediaBatchElement(mediaFile.getParent(), mediaFile.getName());
                newBatch.addBatchElement(batchElement);
            }
        }
        MediaBatchService.createMediaBatch(newBatch);
        // The service sets the id while persisting, so an id of zero or less afterwards means the
        // insert failed.
        if(newBatch.getBatchId() <= 0) {
            throw new Exception("Batch could not be created");
        }
        return newBatch;
    }

    public MediaBatch getBatch(Collection collection, long batchId) throws Exception {
        return getBatch(collection, batchId, false);
    }
    
    public MediaBatch getBatch(Collection collection, long batchId, boolean lazyLoad) throws Exception {
        MediaBatchService mediaBatchService = new MediaBatchService();
        
        //  Get the batch and fill in its batch elements
        MediaBatch batch = mediaBatchService.getMediaBatchById(batchId, collection);
        // In lazy mode, or when the batch has no elements, media are not linked; a missing batch
        // comes back as null.
        if(!lazyLoad && batch != null && batch.getBatchElements() != null && batch.getBatchElements().size() > 0) {
            List<MediaBatchElement> batchElements = batch.getBatchElements();
            MediaService mediaService = new MediaService();
            
            //  Now fetch the media for the batch and link them
            List<Media> mediaList =  mediaService.getMediaByBatch(collection.getId().getUniqueCollectionId(), batchId);
            // Each element gets the first media whose id equals its media id; elements with no
            // match keep no media, and the cost grows with elements times media.
            for(MediaBatchElement batchElement : batchElements) {
                for(Media media : mediaList) {
                    if(batchElement.getMediaId() == media.getMediaId()) {
                        batchElement.setMedia(media);
                        break;
                    }
                }
            }
        }
        return batch;
    }
    
    public MediaBatch getBatchByName(Collection collection, String batchName) throws Exception {
        MediaBatchService mediaBatchService = new MediaBatchService();
        
        //  Get the batch by its name
        MediaBatch batch = mediaBatchService.getMediaBatchByName(batchName, collection);
        return batch;
    }

    public MediaBatch addBatchElement(Collection collection, long batchId, List<File> fileList) throws Exception {
        // The batch is read fully; when the batch is missing or fileList is null, nothing is added
        // and the batch (or null) is returned.
        MediaBatch batch = getBatch(collection, batchId);
        if (batch != null && fileList != null) {
            for (File mediaFile : fileList) {
                MediaBatchElement batchElement = new MediaBatchElement(mediaFile.getParent(), mediaFile.getName());
                batch.addBatchElement(batchElement);
            }
            //  update the batch
            MediaBatchService tmpMediaBatchService = new MediaBatchService();
            // The whole batch, with the new elements, is passed to the static update.
            MediaBatchService.updateBatchElement(batch);
        }
        return batch;
    }


    public List<MediaBatch> getBatchList(Collection collection) throws Exception {
        MediaBatchService mediaService = new MediaBatchService();
        List<MediaBatch> batchList = mediaService.getMediaBatchesByCollection(collection);
        return batchList;
    }

    public List<MediaBatch> getBatchList(Collection collection, long userId) throws Exception {
        MediaBatchService mediaService = new MediaBatchService();
        List<MediaBatch> batchList = mediaService.getMediaBatchesByUser(collection, userId);
        return batchList;
    }

    /** The collection's batches named after an authority entity (their name starts with it, in any case). */
    public List<MediaBatch> getBatchesByAuthorityName(Collection collection, String authorityName) throws Exception {
        List<MediaBatch> batches = new ArrayList<MediaBatch>();
        for (MediaBatch batch : getBatchList(collection)) {
            // A case-insensitive prefix match, so "Maps" matches "MAPS-west"; authorityName must
            // not be null.
            if (batch.getBatchName() != null && batch.getBatchName().toLowerCase().startsWith(authorityName.toLowerCase())) {
                batches.add(batch);
            }
        }
        return batches;
    }

    public List<String> deleteBatch(Collection collection, long batchId) throws Exception {
        MediaBatchService mediaBatchService = new MediaBatchService();
        
        //  Fetch the media for the batch before the batch deleted
        MediaService mediaService = new MediaService();
        List<Media> mediaList =  mediaService.getMediaByBatch(collection.getId().getUniqueCollectionId(), batchId);
        
        List<String> mediaIds = null;
        // Media are listed before the delete. If the list is null or the delete fails, the result
        // is null; an empty media list with a successful delete also gives null.
        if (mediaList != null && mediaBatchService.deleteMediaBatch(batchId, collection)) {
            if (mediaList.size() > 0) {
                mediaIds = new ArrayList<String>(mediaList.size()); 
                for (Media thisMedia : mediaList) {
                    String url = null;
                    mediaIds.add(String.valueOf(thisMedia.getMediaId()));
                    List<String> urlList = new ArrayList<String>();
                    // Goes through the size indexes from the last down to 0.
                    for (int i = thisMedia.getImageFiles().size(); i > 0; i--) {
                        url = thisMedia.getUrlBySize(i - 1);
                        if (url != null) {
                            String urlSubstring = "mediafile=";
                            if (url != null) {
                                // Only the value of mediafile is kept, up to the next '&', so a
                                // query such as mediafile=c/9/a.jpg&size=2 yields c/9/a.jpg.
                                int substringIndex = url.indexOf(urlSubstring);
                                if (substringIndex > -1) {
                                    String relativeUrl = url.substring(substringIndex + urlSubstring.length());
                                    substringIndex = relativeUrl.indexOf("&");
                                    if (substringIndex > -1) {
                                        relativeUrl = relativeUrl.substring(0, substringIndex);
                                    }
                                    urlList.add(relativeUrl);
                                }
                            }
                        }
                    }
                    // One delete request per media, sent with an empty security key.
                    deleteUploadedMediaFiles(urlList, "");
                }
            }
        } else {
            mediaIds = null;
        }
        return mediaIds;
    }

    public boolean deleteMedia(Collection collection, long mediaId) throws Exception {
        MediaService mediaService = new MediaService();
        // The media is read before its record is deleted, because its file URLs come from it.
        Media media = mediaService.getMediaById(collection.getId().getUniqueCollectionId(), mediaId);
        mediaService.deleteMediaById(mediaId);
        String url = null;
        List<String> urlList = new ArrayList<String>();;
        
        //  Only media with an LPS get their uploaded files deleted
        if (media.getLps() != null && media.getLps().getLpsId() > 0) {
            for (int i = media.getImageFiles().size(); i > 0; i--) {
                url = media.getUrlBySize(i - 1);
                if (url != null) {
                    String urlSubstring = "mediafile=";
                    if (url != null) {
                        int substringIndex = url.indexOf(urlSubstring);
                        if (substringIndex > -1) {
                            String relativeUrl = url.substring(substringIndex + urlSubstring.length());
                            substringIndex = relativeUrl.indexOf("&");
                            if (substringIndex > -1) {
                                relativeUrl = relativeUrl.substring(0, substringIndex);
                            }
                            urlList.add(relativeUrl);
                        }
                    }
                }
            }
            deleteUploadedMediaFiles(urlList, "");
        }
        // The result is true whatever the file deletion returned.
        return true;
            
    }

    public List<Collection> getCollectionList(User user) throws Exception {

        List<Collection> collectionList = null;
        List<String> collectionIds = new ArrayList<String>();
        // The list holds one fixed unique id, so at most one collection comes back; an id that
        // finds no collection is skipped.
        collectionIds.add("8");
        if (collectionIds != null && collectionIds.size() > 0) {
            collectionList = new ArrayList<Collection>();
        	for (String id : collectionIds) {
				Collection collection = CollectionService.getCollectionByUniqueId(Integer.parseInt(id)); 
	            if (collection != null) {
	                collectionList.add(collection);
	            }       		
        	}
        }

        return collectionList;
    }

    private List fillInMediaUrls(List mediaFiles, String mediaBaseUrl, String localMediaDirectory) {

        List mediaFilesWithUrls = mediaFiles;
        // An empty list, or a missing base URL, gives the same list back unchanged.
        if (mediaFiles == null || mediaFiles.size() == 0) {
            return mediaFilesWithUrls;
        }

        if (mediaBaseUrl == null || mediaBaseUrl.equals("")) {
        	return mediaFilesWithUrls;
        }

        mediaFilesWithUrls = new ArrayList<ImageFile>(mediaFiles.size());
        ImageFile iFile;
        String bookName = null;
        for (int i = 0; i < mediaFiles.size(); i++) {
            iFile = (ImageFile) mediaFiles.get(i);

            try {
                //To maintain path structure, strip 'localMediaDirectory' from stored absolute URL 'filePath' and append to 'mediaBaseURL'
                String filePath = iFile.URL;
                if (!filePath.toLowerCase().startsWith("http://")) {
                    // Removing the local directory keeps the relative path: with local dir
                    // /data/media and path /data/media/8/12/a.jpg, the URL becomes base +
                    // "?mediafile=/8/12/a.jpg".
                    if (filePath.startsWith(localMediaDirectory))
                        filePath = filePath.substring(localMediaDirectory.length());

                    //replacing every File.separatorChar character in pathname with linux/unix '/' char
                    if (File.separatorChar != '/')
                        filePath = filePath.replace(File.separatorChar, '/');	

                    iFile.URL = mediaBaseUrl + "?" + "mediafile" + "=" + filePath;
                }
            } catch (Exception e) {
            	// On failure the file is still added, with its URL as it was.
            	logger.error("Exception while filling in media URL: ", e);
            }
            // media type 7: link title
            if (iFile.getMediaType() != 7) {
                mediaFilesWithUrls.add(iFile); 
            } else {
                // Link titles also take the URL, rewritten or not, as their filename.
                iFile.filename = iFile.URL;
                mediaFilesWithUrls.add(iFile);
            }
        }

        return mediaFilesWithUrls;

    }


    private List getMediaFileLocations(List mediaFiles) {
        // Null input gives null; the locations keep the input order.
        if (mediaFiles == null)
            return null;

        List fileLocations = new ArrayList();
        boolean addedJP2 = false;
        for (int i = 0; i < mediaFiles.size(); i++) {
            ImageFile file = (ImageFile) mediaFiles.get(i);

            //if the file does not have a vallid URL then it is available to be uploaded
            if (file.URL.toLowerCase().startsWith("http://")) {
                // if the file has a URL then either it is already uploaded, does not need to be uploaded, or it can not be uploaded
                continue;
            }

            if (file.getMediaType() != 1 && file.getMediaType() != 7 && file.getResolution() != 2) {
                //only image (1), link title (7) or ethernet resolution (2) files can be uploaded
                continue;
            }			

            try {
                if (file.getFormat() != 13 && file.getFormat() != 1) {
                    //files that are neither jp2 (13) nor tiff (1) are always added
                    fileLocations.add(file.URL);
                    continue;
                }
                else if (!addedJP2) {
                    //only the first jp2 or tiff file is added
                    fileLocations.add(file.URL);
                    addedJP2 = true;
                    continue;
                }
                else {
                    //a jp2 or tiff has already been added, so this one is ignored
                    continue;
                }
            }
            catch (Exception E) {
                // An exception while reading the format adds an empty entry in place of a
                // location.
                fileLocations.add("");
            }
        }

        return fileLocations;
    }

    protected boolean deleteUploadedMediaFiles(List<String> relativeUrls, String securityKey) {
        // With nothing to delete, no request is sent and the call counts as success.
        if (relativeUrls == null || relativeUrls.size() == 0) {
            return true;
        }

        StringBuffer streamSend = new StringBuffer("cmd=deletemedia");
        for (int i = 0; i <  relativeUrls.size() ; i++) {                
            // The parameters are numbered deletefile0, deletefile1, and so on; the one-argument
            // URLEncoder.encode uses the platform default charset.
            streamSend.append("&deletefile" + i + "=" + URLEncoder.encode(relativeUrls.get(i)));
        }
        streamSend.append("&mediasecuritykey=" + URLEncoder.encode(securityKey));

        DataOutputStream postFormFile = null;
        try {
            // The request always goes to the configured base URL, not to the URLs the paths came
            // from.
            URL destUrl = new URL(baseMediaURL);
            HttpURLConnection theUrlConnection =
                (HttpURLConnection) destUrl.openConnection();
            theUrlConnection.setDoOutput(true);
            theUrlConnection.setDoInput(true);
            theUrlConnection.setUseCaches(false);
            theUrlConnection.setRequestMethod("POST");
            theUrlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            logger.debug("Before DataOutputStream");
            postFormFile = new DataOutputStream(theUrlConnection.getOutputStream());
            postFormFile.write(streamSend.toString().getBytes());
            // log the request without the security key
            logger.debug("Data Stream\n" + streamSend.substring(0, streamSend.lastIndexOf("&mediasecuritykey=")));
            postFormFile.flush();
            postFormFile.close();

            // Read the response.
            InputStream responseFromDestUrl = theUrlConnection.getInputStream();
            responseFromDestUrl.close();
            logger.debug("After https stream close");
            return true;

        } catch (Exception e) {
            logger.error("Exception in deleteUploadedMediaFiles(): \n", e);
            return false;
        }
        finally {
            // The stream may already be closed; errors from closing it again are ignored.
            if (postFormFile != null) {
                try {
					postFormFile.flush();
                    postFormFile.close();
                }
                catch (Exception e) {
                }
            }
        }
    }

	public String getDefaultBatchNamePrefix() {
		return defaultBatchNamePrefix;
	}

	public void setDefaultBatchNamePrefix(String defaultBatchNamePrefix) {
		this.defaultBatchNamePrefix = defaultBatchNamePrefix;
	}

    /** The supplemental elements of a media in its batch. */
    public List<MediaBatchElement> getSupplBatchElements(long batchId, long mediaId, LunaCollectionId lunaCollectionId) throws Exception {
        Collection collection = CollectionService.getCollectionById(lunaCollectionId);
        MediaBatchElement parent = new MediaBatchService().getRawMediaBatchElement(batchId, mediaId, collection);
        // With no element for the media, an empty list is returned, not null.
        return parent == null ? new ArrayList<MediaBatchElement>() : new MediaBatchService().getMediaSupplElements(batchId, parent.getBatchElementId(), collection);
    }

    /** The folder of a media's files: the base media directory, the unique collection id, the batch id (the Lps's last part). */
    private File mediaDir(Media media) {
        String lps = media.getLps() == null || media.getLps().getLpsValue() == null ? "" : media.getLps().getLpsValue();
        // The batch id comes from the media; without one, it is the part of the Lps after the last
        // '/', so x/y/42 gives 42, and with no Lps the folder is the collection folder itself.
        String batchId = media.getBatchId() > 0 ? String.valueOf(media.getBatchId()) : lps.substring(lps.lastIndexOf('/') + 1);
        return new File(baseMediaDir, media.getCollectionId() + File.separator + batchId);
    }

    /** Copies a supplemental file into the destination media's folder; destElement then names it there. */
    public File copySupplFile(Media srcMedia, MediaBatchElement srcElement, Media destMedia, MediaBatchElement destElement) throws Exception {
        File src = new File(srcElement.getSrcFilePath(), srcElement.getSrcFileName());
        File destDir = new File(mediaDir(destMedia), "suppl");
        // The mkdirs result is not checked; if the folder can't be made, the copy below throws.
        destDir.mkdirs();
        File dest = new File(destDir, srcElement.getSrcFileName());
        // A file with the same name in the folder is overwritten.
        Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // destElement is changed only in memory; saving it is up to the caller.
        destElement.setSrcFilePath(destDir.getPath());
        destElement.setSrcFileName(dest.getName());
        return dest;
    }

    /** Adds one processed element of the given type per file, under the media's own element of the batch. */
    public void addBatchElements(Collection collection, long batchId, long mediaId, Map<File, String> fileChecksumMap, String elementType) throws Exception {
        // The parent is looked up once; without one, each element gets parent id -1, and the
        // element id is cast to int.
        MediaBatchElement parent = new MediaBatchService().getRawMediaBatchElement(batchId, mediaId, collection);
        for (Map.Entry<File, String> entry : fileChecksumMap.entrySet()) {
            MediaBatchElement element = new MediaBatchElement(entry.getKey().getParent(), entry.getKey().getName());
            element.setElementType(elementType);
            element.setChecksum(entry.getValue());
            element.setElementStatus(1);
            element.setProcessedTime(new Date());
            element.setParentElementId(parent == null ? -1 : (int) parent.getBatchElementId());
            // Each element is stored by its own call, so a failure partway leaves the earlier ones
            // stored.
            MediaBatchService.updateBatchElement(batchId, element);
        }
    }

    /** Copies the files of each size of srcMedia into destMedia's folder (SOURCE files too, unless skipped). */
    public void moveMediaFiles(Media srcMedia, Media destMedia, boolean isSkipSource) throws Exception {
        File srcDir = mediaDir(srcMedia);
        File destDir = mediaDir(destMedia);
        for (ImageResFile res : srcMedia.getImageFiles()) {
            // With isSkipSource, files whose format is "SOURCE" are not copied.
            if (isSkipSource && "SOURCE".equals(res.getFormat())) {
                continue;
            }
            File src = new File(srcDir, res.getResFileName());
            // Missing source files are skipped without error, and copied sources stay where they
            // are.
            if (src.isFile()) {
                File dest = new File(destDir, res.getResFileName());
                // The parent folders are created, so file names with subfolders work.
                dest.getParentFile().mkdirs();
                Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
