/*
 * Sends the media files of a media batch to a remote media processor and records what comes back
 * as Media rows. processBatchMedia first registers with the processor for an upload ticket. For
 * each unprocessed batch element it uploads the file, stores the returned image files as a Media,
 * and updates the element and batch statuses. It then saves the batch and turns the successful
 * elements into MediaVo objects through generateEditorMedia. The processor URL, the base media URL
 * and directory, and the supported formats are set through setters, and these must be set before
 * initialize or any upload.
 */
package com.selmevia.orion.editor.media;

import com.talrabex.insight.client.personalcollections.mediacreation.ProcessedMediaResolutionResults;
import com.talrabex.insight.client.personalcollections.mediacreation.ProcessedMediaResults;
import com.talrabex.insight.server.ImageFile;
import com.talrabex.insight.server.SimpleDate;
import com.talrabex.insight.server.security.MediaSecurityIOException;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.service.MediaBatchService;
import com.selmevia.inscribe.service.MediaService;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.support.MediaGeneratorDAO;
import com.selmevia.orion.editor.support.MediaManagerDAO;
import com.selmevia.util.lasdocbuilder.processors.ProcessingManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class MediaProcessingManager implements MediaGeneratorDAO{
	
	private static final Logger logger = Logger.getLogger(MediaProcessingManager.class);
	/**
	 * Starts empty, so initialize and setProcessingManager pass "" unless the setter ran first.
	 */
	private String baseMediaURL = "";

	private String baseMediaDir = "";
	private String inscribeUrl;
	
	/**
	 * Created by initialize and replaced by setProcessingManager; it is null until one of them
	 * runs.
	 */
	private ProcessingManager processingManager;
	/**
	 * Base endpoint for both processor commands: a "register" request that returns a ticket and an
	 * "uploadmedia" request that returns image files.
	 */
	private String mediaProcessorUrl ;
	/**
	 * Passed unchanged, URL-encoded, as the supportedFormats parameter when a ticket is requested.
	 */
	private String supportedUploadFormats;

	/**
	 * Reads baseMediaURL and baseMediaDir when it is called, so both setters must run first or the
	 * ProcessingManager gets empty strings.
	 */
	public void initialize(){
		processingManager = new ProcessingManager(baseMediaURL,baseMediaDir,"RUMSEY-8-NA");
		logger.info("bmd:"+baseMediaDir );
	}
	
	/**
	 * Ignores cid and returns the current time in milliseconds, so two calls in the same
	 * millisecond return the same id.
	 */
	public long generateMediaId(String cid){
		return System.currentTimeMillis();
	}
	
	/**
	 * Always returns -1 whatever cid is passed.
	 */
	public int generateBatchId(String cid){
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

	/**
	 * Puts cid in the third constructor slot, where initialize uses a fixed string.
	 */
	private void setProcessingManager(String cid){
		processingManager = new ProcessingManager(baseMediaURL,baseMediaDir,cid);
	}

    /**
     * Process all the unprocessed batch elements present in a MediaBatch Object
     * @param newBatch MediaBatch containing unprocessed Batch Elements
     * @return List of MediaVo objects
     */

	public List<MediaVo> processBatchMedia(Collection collection, MediaBatch newBatch, List<File> fileList){

		// Filled only for elements that reach processBatchElement; it stays empty if no ticket is
		// obtained.
		List<JSONObject> mediaDataJsonArray = new ArrayList<JSONObject>();
		
		try{
			// The ticket lasts 600000 ms, which is ten minutes. The user id is sent only for a
			// default collection; otherwise 0 is passed and getMediaUploadTicket leaves userId out
			// of the URL.
			String uploadTicketId = getMediaUploadTicket(newBatch.getCollection().getCollectionIdString(),
					 newBatch.getBatchId(), collection.isDefault() ? newBatch.getUserId() : 0L,
                     600000/*in milsecs*/,
					 supportedUploadFormats);

			// getMediaUploadTicket returns null on any failure; this throw skips every element and
			// the batch update and goes straight to the catch.
			if(uploadTicketId == null){
				throw new Exception("MediaVo Upload failed - Upload ticket could not be generated");
			}
            // Elements whose status is 1 (processed) or 2 (media creation failed) are skipped, so
            // re-running a batch uploads only elements still at 0.
            for (MediaBatchElement batchElement : newBatch.getBatchElements()) {
                // 0: element not yet processed
                if (batchElement.getElementStatus() == 0) {
                    JSONObject mediaData = processBatchElement(newBatch, batchElement, uploadTicketId);
                    mediaDataJsonArray.add(mediaData);
                }
            }
			new MediaBatchService();
			// Saves the element and batch statuses that processBatchElement changed in memory.
			MediaBatchService.updateMediaBatch(newBatch);
			
		}catch (Exception e) {
			logger.error ("Batch creation failed ", e);
		}finally{
		    // Because the return is inside finally, this result is returned even after an
		    // exception. An empty JSON list sends generateEditorMedia to its branch that lists
		    // every processed element in the batch.
		    return generateEditorMedia(newBatch, mediaDataJsonArray);
		}
	}

    /**
     * Returns the processor's metadata with a "mediaId" key added when media creation succeeds. It
     * returns null if the upload throws before the metadata is read. The element keeps status 0
     * when the processor returns no image files or an exception occurs.
     */
    private JSONObject processBatchElement(MediaBatch batch, MediaBatchElement batchElement, String uploadTicketId){
	    boolean success = false;
	    JSONObject metadataJson = null;
        try {
            Map uploadResponse = uploadMediaToProcessor(uploadTicketId, batchElement.getSrcFilePath() + File.separator +
            batchElement.getSrcFileName());
            // The upload response holds the metadata JSONObject only when the processor sent a
            // non-null one.
            metadataJson = JSONObject.fromObject(uploadResponse.get("metadata"));
            
            List<ImageFile> imageFiles = (List<ImageFile>) uploadResponse.get("imageFiles");
            // The non-empty check matters because addMediaFilesData reads the first image file.
            if (imageFiles != null && imageFiles.size() > 0) {
                Media media = addMediaFilesData(batch, imageFiles);

                // addMediaFilesData returns null when createMedia reports no row, and that case is
                // also marked status 2.
                if (media != null && media.getMediaId() > 0) {
                    batchElement.setElementStatus(1);
                    batchElement.setProcessedTime(new SimpleDate());
                    batchElement.setMedia(media);
                    metadataJson.accumulate("mediaId", media.getMediaId());
                    success = true;
                } else {
                    batchElement.setElementStatus(2);
                }
            }

        } catch (Exception ex) {
            logger.error("processBatchElement", ex);
        }

        // Raises the batch status to 1 on the first successful element; a batch already at 1 or
        // higher is left as it is.
        if (success && batch.getBatchStatus() < 1) {
            batch.setBatchStatus(1);
        }
	    return metadataJson;
    }
	
	

	/**
	 * Commits processed media and associated data corresponding to a media batch element to MediaVo Srvr,
	 * and updates the batch element status appropriately.
	 * @param batch Media batch
	 * @param batchElement Media batch element to be committed
	 * @param mediaResult Processed media result
	 * @return status of media commit
     */
	private boolean commitImportedMedia(MediaBatch batch, MediaBatchElement batchElement, 
	                                    ProcessedMediaResults mediaResult) throws Exception {
		List<ImageFile> imageFiles = generateImageFiles(mediaResult);
		// The Media row is written only after the files reach the media manager; a failed copy
		// leaves the element status unchanged.
		boolean success = uploadMediaFilesToMediaManager(imageFiles, baseMediaDir);
		if(success){
			Media media = addMediaFilesData(batch,imageFiles);
			if(media.getMediaId() > 0){
				batchElement.setElementStatus(1);
				batchElement.setProcessedTime(new SimpleDate());
				batchElement.setMedia(media);
			}else{
				batchElement.setElementStatus(2);
			}
		}
		return success;
	}
	
	/**
	 * Returns false only for MediaSecurityIOException; the parameter hides the baseMediaDir field,
	 * while baseMediaURL still comes from the field.
	 */
	private boolean uploadMediaFilesToMediaManager(List<ImageFile> imageFiles, String baseMediaDir){
		MediaManagerDAO mediaManager;
		try {
			mediaManager = new MediaManager();
			mediaManager.uploadMediaFiles(imageFiles, baseMediaURL, baseMediaDir);
            return true;
		} catch (MediaSecurityIOException e) {
			logger.error("Error while uploading the media files to MediaVo srvr",e);
            return false;
		}
        
	}

    /**
     * Adds media file related information(obtained from processing) to media database
     * @param batch MediaBatch in which media or media files are present
     * @param mediaFiles Processed media files
     * @return media data
     */
	public Media addMediaFilesData(MediaBatch batch, List<ImageFile> mediaFiles) throws Exception{
		MediaService mediaService = new MediaService();
       	boolean success = false;
		
		// The list must not be empty, since get(0) throws on an empty list. The first file
		// supplies the media type and the filename for the whole Media.
		ImageFile firstimageFile = mediaFiles.get(0);
		// -1L is passed as the media id; callers read getMediaId afterwards and treat only a value
		// above 0 as created.
		Media media = new Media(batch.getCollection().getId().getUniqueCollectionId(), -1L, firstimageFile.mediaType, 
														batch.getLps(), firstimageFile.filename);
		// Adds one resolution per file, each with the Sps URL that the collection maps to the
		// file's format, media type and resolution.
		for (ImageFile imageFile : mediaFiles) {
			media.addImageResolution(imageFile.filename, imageFile.resolution, ImageFile.getFormatTypeToString(imageFile.format),
					imageFile.imageSize.width, imageFile.imageSize.height,
                    batch.getCollection().getSps(ImageFile.getFormatTypeToString(imageFile.format),
					imageFile.mediaType, imageFile.resolution).getUrl());
		}
		

        
        // A createMedia result of 0 or less makes the method return null instead of the media.
        if (mediaService.createMedia(media) > 0)
           success = true;
        if (success) {
        	return media;
        }else{
        	return null;
        }
	}

    /**
     * Generates list of ImageFile objects from Processed media results obtained from processing a media file
     * @param mediaResults Processed media results
     * @return List of ImageFile objects
     */
    private List<ImageFile> generateImageFiles(ProcessedMediaResults mediaResults) {
        boolean isBookMedia = false;
		List<ImageFile> imageFiles = new ArrayList<ImageFile>();
        // For book media, every resolution below gets format 16 and the book media type in place
        // of the values the processor reported.
        if (mediaResults.getMediaType() == MediaVo.BOOK_MEDIA_TYPE) {
            isBookMedia = true;
        }
        ProcessedMediaResolutionResults[] generatedResolutions = mediaResults.getGeneratedResolutions();
        // The array index j becomes the resolution number, and null entries are skipped without
        // renumbering. For [r0, null, r2], two ImageFiles are made, with resolutions 0 and 2.
        for (int j = 0; generatedResolutions != null && j < generatedResolutions.length; j++) {
			ProcessedMediaResolutionResults resolution = generatedResolutions[j];
            if (resolution != null) {
            	int format = isBookMedia ? 16 : resolution.format;
            	int mediaType = isBookMedia ? MediaVo.BOOK_MEDIA_TYPE : resolution.mediaType;

				ImageFile imageFile = new ImageFile(resolution.generatedDimensions,
                                                    j,
												    resolution.generatedFilepath,
												    format,
												    mediaType,
												    resolution.filename);
				imageFiles.add(imageFile);
			}
		}
		return imageFiles;
	}

    /**
     * Convert all the MediaBatchElements in a MediaBatch object to a Editor Compatible MediaVo object
     * @param newBatch MediaBatch in which MediaBatchElements are present
     * @return list of MediaVo objects
     */
    public List<MediaVo> generateEditorMedia(MediaBatch newBatch){
    	// Passing null chooses the branch that lists every processed element.
    	return generateEditorMedia(newBatch, null);
    }
    
    /**
     * With JSON data, only elements whose media id matches an entry are returned, in the order of
     * the JSON list. Without it, every element with status 1 and a Media is returned, in batch
     * order. In both branches the batch id is set on each returned Media.
     */
    public List<MediaVo> generateEditorMedia(MediaBatch newBatch, List<JSONObject> mediaDataJsonArray) {
        List<MediaVo> editorMediaList = new ArrayList<MediaVo>();
        if(mediaDataJsonArray != null && !mediaDataJsonArray.isEmpty()){
        	for (JSONObject mediaJsonObject : mediaDataJsonArray) {
		        // Entries from failed elements are null or lack "mediaId", because
		        // processBatchElement adds that key only on success.
		        if(mediaJsonObject != null && !mediaJsonObject.isEmpty() && mediaJsonObject.containsKey("mediaId")){
		        	long mediaId = mediaJsonObject.getLong("mediaId");
					Media thisMedia = null ;
					int n = newBatch.getBatchElements().size();
		        	// Linear search for the first status-1 element whose media id matches. With n
		        	// elements and m entries, this takes up to n times m comparisons.
		        	for (int i = 0; i < n; i++) {
		        			MediaBatchElement batchElement = newBatch.getBatchElements().get(i);
		                    if (batchElement.getElementStatus() == 1) {
		                    	if (batchElement.getMedia() != null){
		                    		Media batchMedia = batchElement.getMedia();
		                    		if(batchMedia.getMediaId() == mediaId) {
		                    			thisMedia = batchMedia;
		                    			thisMedia.setBatchId(newBatch.getBatchId());
		                    			break;
		                    		}
		                    	}
		                    }
		            }
					
					// A JSON entry with no matching element is dropped without a log message.
					if (thisMedia != null){
						MediaVo mediaRecord = new MediaVo(thisMedia);
						// Metadata is added only if the processor's metadata object contains these
						// keys; the summary is added with the extra true flag.
						if(mediaJsonObject.containsKey("metadata")){
							mediaRecord.addMetadata(JSONObject.fromObject(mediaJsonObject.get("metadata")));
						}
                        if(mediaJsonObject.containsKey("metadataSummary")){
                            mediaRecord.addMetadata(JSONObject.fromObject(mediaJsonObject.get("metadataSummary")), true);
                        }
						editorMediaList.add(mediaRecord);
					}
		        }
	        }
        }else{
        	// Used when the JSON list is null or empty, including when no ticket was obtained.
        	// Elements processed in earlier runs are included here too.
        	int n = newBatch.getBatchElements().size();
        	for (int i = 0; i < n; i++) {
        		Media thisMedia = null ;
        			MediaBatchElement batchElement = newBatch.getBatchElements().get(i);
	                if (batchElement.getElementStatus() == 1) {
	                	if (batchElement.getMedia() != null){
	                		thisMedia= batchElement.getMedia();
	                		thisMedia.setBatchId(newBatch.getBatchId());
	                		MediaVo mediaRecord = new MediaVo(thisMedia);
	    					editorMediaList.add(mediaRecord);
	                	}
	                }
	        }
        }

        return editorMediaList;
	}

	public void setRemoteInscribeUrl(String url) {
		this.inscribeUrl = url;
	}

	public String getMediaProcessorUrl() {
		return mediaProcessorUrl;
	}

	public void setMediaProcessorUrl(String mediaProcessorUrl) {
		this.mediaProcessorUrl = mediaProcessorUrl;
	}

	public String getSupportedUploadFormats() {
		return supportedUploadFormats;
	}

	public void setSupportedUploadFormats(String supportedUploadFormats) {
		 this.supportedUploadFormats= supportedUploadFormats ;
	}
	
	/**
	 * Returns the ticket string from the processor, or null on any exception, so callers must
	 * check for null.
	 */
	private String getMediaUploadTicket( String collectionIdString, long batchId, long userId,
				  long mediaUploadDuration, String supportedUploadFormats){
		  String   ticketId = null;
		  
		  try
		  {
				// Every value is URL-encoded as UTF-8, which Java always supports, so the empty
				// catch below is not reached in practice.
				StringBuffer finalUrl = new StringBuffer(mediaProcessorUrl + "?cmd=register&");
				
				try{
					finalUrl.append("supportedFormats=");
					finalUrl.append(URLEncoder.encode(supportedUploadFormats, "UTF-8"));
					finalUrl.append("&duration=");
					finalUrl.append(URLEncoder.encode(String.valueOf(mediaUploadDuration),"UTF-8"));
					finalUrl.append("&collectionId=");
				    finalUrl.append(URLEncoder.encode(collectionIdString,"UTF-8"));
					finalUrl.append("&batchId=");
					finalUrl.append(URLEncoder.encode(String.valueOf(batchId),"UTF-8"));
					
					// A userId of 0 or less is left out of the URL; processBatchMedia passes 0 for
					// collections that are not the default.
					if(userId > 0){
						finalUrl.append("&userId=");
						finalUrl.append(URLEncoder.encode(String.valueOf(userId),"UTF-8"));
					}
					}catch(UnsupportedEncodingException e){
						//This should never happen.
					}

					logger.debug("final media processor getTicketurl = --" + finalUrl + "--");
					URL destUrl = new URL(finalUrl.toString());
					URLConnection theUrlConnection = destUrl.openConnection();
					// With output enabled, the request is sent with an empty body that is flushed
					// and closed below; all parameters travel in the query string.
					theUrlConnection.setDoOutput(true);
					theUrlConnection.setDoInput(true);
					theUrlConnection.setUseCaches(false);
					theUrlConnection.setRequestProperty("Content-Language", "en-US");

					// Make the data buffer output stream
					DataOutputStream wr = new DataOutputStream ( theUrlConnection.getOutputStream());
					wr.flush();
					wr.close();
					// Get response from server
					InputStream                is                    = theUrlConnection.getInputStream();
					java.io.ObjectInputStream  outputFromServlet     = new java.io.ObjectInputStream(is);

					// The response must be one Java-serialized String; any other type fails the
					// cast, and the catch turns that into null.
					ticketId = (String) outputFromServlet.readObject();
					outputFromServlet.close();
					is.close();
		  }catch(Exception exc) {
			  exc.printStackTrace();
			  logger.error("getMediaUploadTicket", exc);
			  ticketId = null;
		  }
		  return ticketId ;
		}
		

	/**
	 * Returns a map with "imageFiles" and, when present, "metadata". IOExceptions are logged and
	 * rethrown, and any stream still open is closed in the finally block.
	 */
	private Map uploadMediaToProcessor(String ticketId, String mediaFilePath) throws Exception{
		
		Map uploadResponse = new HashMap();
		DataOutputStream   postFormFile = null ;
		boolean replace = true;
		try {
			
			// The ticket from getMediaUploadTicket goes into the query string unencoded.
			URL                        destUrl               = new URL(mediaProcessorUrl + "?cmd=uploadmedia&ticket=" + ticketId);

			URLConnection              theUrlConnection      = destUrl.openConnection();

			theUrlConnection.setDoOutput(true);
			theUrlConnection.setDoInput(true);
			theUrlConnection.setUseCaches(false);

			// The boundary must appear unchanged in the Content-Type header, the opening part line
			// and the closing line, or the processor cannot split the body.
			String boundary = "--7d021a37605f0";
			theUrlConnection.setRequestProperty("Connection", "Keep-Alive");
			theUrlConnection.setRequestProperty ("Content-Type", "multipart/form-data; boundary=" + boundary);
			postFormFile = new DataOutputStream(theUrlConnection.getOutputStream());

			// Create data upload stream
			StringBuffer streamSend = new StringBuffer();
			// The body has one form part named clientlocalfpath; its filename value is the full
			// local path, not only the file name.
			streamSend.append("--" + boundary + "\r\n");
			streamSend.append("Content-Disposition: form-data; name=\"clientlocalfpath\";");
			streamSend.append(" filename=\"");
			streamSend.append(mediaFilePath + "\"\r\n");
			streamSend.append("\r\n");
			postFormFile.write(streamSend.toString().getBytes());

			// Stream the image file data to the command stream
			java.io.FileInputStream  uploadFileReader = null;

			try {
				uploadFileReader = new java.io.FileInputStream(mediaFilePath);
				// Read the file in chunks of at most 1K
				int        numBytesToRead         = 1024;
				int        availableBytesToRead   = uploadFileReader.available();
				// Copies the file while available() reports bytes, at most 1024 per pass. A
				// 2500-byte file is sent as 1024, 1024 and 452 bytes.
				while ((availableBytesToRead = uploadFileReader.available()) > 0) {
					// The buffer is sized to the remaining bytes, so the last pass writes no
					// padding. A short read would still write the whole buffer.
					byte[]  bufferBytesRead      = availableBytesToRead >= numBytesToRead ? new byte[numBytesToRead] : new byte[availableBytesToRead];
					int     numberOfBytesRead    = uploadFileReader.read(bufferBytesRead);
					if (numberOfBytesRead == -1) {
						break;
					}
					postFormFile.write(bufferBytesRead);
				}
				uploadFileReader.close();
			} catch (java.io.IOException ioe) {
				logger.error("Caught exception while reading/writing media file: ", ioe);
				throw ioe;
			} finally {
				if (uploadFileReader != null) {
					try {uploadFileReader.close();} catch (Exception e) {}
				}
			}

			streamSend = new StringBuffer();
			// The closing boundary ends with "--" and must follow the file bytes before the output
			// is closed and the response is read.
			streamSend.append("\r\n--" + boundary + "--\r\n");
			postFormFile.write(streamSend.toString().getBytes());
			postFormFile.flush();
			postFormFile.close();

			// The response is read only after the request body is fully written and closed.
			InputStream                responseFromDestUrl                    = theUrlConnection.getInputStream();
			try {
			java.io.ObjectInputStream  outputFromServlet     = new java.io.ObjectInputStream(responseFromDestUrl);

			// The reads follow the processor's write order: first the ImageFile list, then the
			// metadata object. Swapping them would break the casts.
			List<ImageFile> imageFiles = (List<ImageFile>)outputFromServlet.readObject();
			uploadResponse.put("imageFiles", imageFiles);
			
			JSONObject metadata = (JSONObject)outputFromServlet.readObject();
			if(metadata != null){
				uploadResponse.put("metadata", metadata);
			}
			
			outputFromServlet.close();
			responseFromDestUrl.close();
			} finally {
				try {responseFromDestUrl.close();} catch (Exception e) {}
			}
			return uploadResponse;
			
		} catch(IOException exc) {
			logger.error("Caught exception while uploading media file: ", exc);
			throw exc;
		} finally {
			if (postFormFile != null) {
				try {postFormFile.flush();postFormFile.close();} catch (Exception e) {}
			}
		}
	}
}
