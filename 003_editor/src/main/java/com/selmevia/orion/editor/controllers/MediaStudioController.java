package com.selmevia.orion.editor.controllers;

import com.talrabex.insight.server.ImageFile;
import com.talrabex.insight.server.InsightUtilities;
import com.talrabex.insight.server.SimpleDate;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaBatchService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;

import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * The Class MediaStudioController.
 */
@Controller
@RequestMapping(value = "**/studio")
public class MediaStudioController extends CollectionAwareMultiActionController {

	/**
	 * The instance of the Inscribe Interface.
	 */
	protected Editor inscribe;

	/** The controller helper. */
	protected ControllerHelper controllerHelper = null;

	/**
	 * Instance of the class logger.
	 */
	private static final Logger logger = Logger.getLogger(MediaStudioController.class);

	/**
	 * Handles Media Uploads.
	 * 
	 * @param request
	 *            the request
	 * @param response
	 *            the response
	 * 
	 * @return the model and view
	 * 
	 * @throws Exception
	 *             the exception
	 */
	@RequestMapping(value = "mediaUpload")
	public ModelAndView mediaUploadHandler(HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		ModelAndView mv = new ModelAndView();

		// getFile is called on the multipart view later, so a plain request is rejected here with
		// an IllegalStateException before anything is read.
		Assert.state(request instanceof MultipartHttpServletRequest,
				"request !instanceof MultipartHttpServletRequest");

		MultipartHttpServletRequest multiRequest = (MultipartHttpServletRequest) request;

		String collectionId = request.getParameter("collectionId");

		// A missing or non-numeric collectionId makes parseInt throw NumberFormatException, which
		// ends the request before any file is touched.
		Collection collection = CollectionService
				.getCollectionByUniqueId(Integer.parseInt(collectionId));

		String batchId = request.getParameter("batchId");
		String srcFilename = request.getParameter("srcFilename");
		String srcFilepath = request.getParameter("srcFilepath");
		String mediaType = request.getParameter("mediaType");

		String clientLocalDir = request.getParameter("clientlocaldir");

		MediaBatch mediaBatch = null;

		// The batch must exist before any upload is written; without batchId the request fails
		// with nothing stored on disk.
		if (batchId == null) {
			throw new Exception("Invalid Batch");
		} else {
			mediaBatch = inscribe.getMediaManager().getBatch(collection, Long.parseLong(batchId));
		}

		// Clearing the batch elements loaded with the batch
		mediaBatch.setBatchElements(null);

		// This element carries the outcome for this upload alone: its status, processed time and
		// Media are set once the files are processed.
		MediaBatchElement thisBatchElement = new MediaBatchElement(srcFilepath, srcFilename);

		// Adding the current file to batch element
		// Only file associated with this media is added
		mediaBatch.addBatchElement(thisBatchElement);

		List<String> finalProcessedFilePaths = new ArrayList<String>();

		List<ImageFile> imageResolutionDetails = new ArrayList<ImageFile>();

		// Slots 0 to 5 are read from the parameters filepathN, formatN, widthN, heightN and
		// filenameN, plus the part fileN; a slot counts only when its filepathN is present.
		for (int i = 0; i < 6; i++) {

			String clientFilePath = request.getParameter("filepath" + i);
			String format = request.getParameter("format" + i);
			String widthStr = request.getParameter("width" + i);
			String heightStr = request.getParameter("height" + i);
			String clientFilename = request.getParameter("filename" + i);

			int height = 0;
			int width = 0;

			// A missing width or height stays 0, but a non-numeric one throws and aborts the whole
			// upload.
			if (widthStr != null)
				width = Integer.parseInt(widthStr);

			if (heightStr != null)
				height = Integer.parseInt(heightStr);

			if (clientFilePath != null) {

				// The file part is optional; a slot without one is still described and recorded,
				// pointing at whatever already sits at its computed path.
				MultipartFile upload = multiRequest.getFile("file" + i);
				if (upload != null) {
					uploadFile(upload, clientFilePath, clientLocalDir);
				}

				String relativePath = "";

				// The client's local directory prefix is stripped, e.g. clientlocaldir "C:/media"
				// and filepath "C:/media/a/b.jpg" give "/a/b.jpg"; a path outside that directory
				// leaves an empty relative part.
				if (clientFilePath != null && clientLocalDir != null
						&& clientFilePath.startsWith(clientLocalDir)) {
					relativePath = clientFilePath.substring(clientLocalDir.length());
				}

				// On a backslash-separator platform forward slashes are turned into backslashes,
				// so the joined path uses one separator throughout.
				if (File.separatorChar == '\\') {
					relativePath = relativePath.replace('/', File.separatorChar);
				}

				// Any path with a ".." segment is refused before it is joined to the base media
				// directory; uploadFile derives the same path with the same check, so the two must
				// stay in step.
				if (hasParentReference(relativePath)) {
					throw new Exception("Invalid file path");
				}

				String finalFilePath = InsightUtilities.concatFilepath(inscribe.getMediaGenerator()
						.getBaseMediaDir(), relativePath);

				// The slot index i is passed along with the dimensions, path, format code, media
				// type and client filename; mediaType is parsed here for every recorded slot.
				ImageFile imageFile = new ImageFile(new Dimension(width, height), i, finalFilePath,
						ImageFile.getFormatTypeToInt(format), Integer.parseInt(mediaType),
						clientFilename);

				finalProcessedFilePaths.add(finalFilePath);
				imageResolutionDetails.add(imageFile);
			}
		}

		// For the book media type an extra entry is appended that uses bookOriginalUrl as both its
		// path and its name, with an empty Dimension.
		if (mediaType.equals(String.valueOf(MediaVo.BOOK_MEDIA_TYPE))
				&& request.getParameter("bookOriginalUrl") != null) {

			ImageFile imageFile = new ImageFile(new Dimension(), 3, request
					.getParameter("bookOriginalUrl"), 16, Integer
					.parseInt(mediaType), request.getParameter("bookOriginalUrl"));

			imageResolutionDetails.add(imageFile);
		}

		// The manager receives every collected entry together with the base media URL and
		// directory, and the infos it returns are what the Media record is built from.
		List<ImageFile> imageInfos = inscribe.getMediaManager().uploadMediaFiles(
				imageResolutionDetails, inscribe.getMediaGenerator().getBaseMediaURL(),
				inscribe.getMediaGenerator().getBaseMediaDir());

		// When no slot and no book URL produced an entry, nothing is recorded and the batch is not
		// updated.
		if (imageResolutionDetails != null && imageResolutionDetails.size() > 0) {

			Media media = inscribe.getMediaGenerator().addMediaFilesData(mediaBatch, imageInfos);

			// A positive media id marks success and gives status 1 with a processed time and the
			// Media; anything else gives status 2.
			if (media.getMediaId() > 0) {

				thisBatchElement.setElementStatus(1);

				thisBatchElement.setProcessedTime(new SimpleDate());
				thisBatchElement.setMedia(media);

			} else {

				thisBatchElement.setElementStatus(2);
			}

			// Because the batch elements were cleared after loading, only this upload's element is
			// sent in the update.
			MediaBatchService batchService = new MediaBatchService();
			batchService.updateMediaBatch(mediaBatch);

			// Every editor media produced for the batch is stamped with the session user as owner,
			// a source tag and "uploaded" meta info before it is saved.
			List<MediaVo> editorMediaList = inscribe.getMediaGenerator().generateEditorMedia(
					mediaBatch);

			if (editorMediaList != null && editorMediaList.size() > 0) {

				User user = controllerHelper.getUser(request);

				for (MediaVo mediaXml : editorMediaList) {

					// Creating media xml here

					mediaXml.setOwner(user.getId());
					mediaXml.addMiscData("mediaSource", "WebInscribeClientStudio");
					mediaXml.setMetaInfo(user, "uploaded");

					// Both metadata parameters are parsed as JSON objects; malformed JSON throws
					// and aborts the request, and the summary is added with the extra true flag.
					if (request.getParameter("metadata") != null) {

						mediaXml
								.addMetadata(JSONObject
										.fromObject(request.getParameter("metadata")));
					}

					if (request.getParameter("metadataSummary") != null) {

						mediaXml.addMetadata(JSONObject.fromObject(request
								.getParameter("metadataSummary")), true);
					}

					// A save failure is logged and rethrown, so the remaining media in the list
					// are not saved, while the files on disk and the batch update remain.
					try {
						inscribe.saveMedia(collection.getId(), mediaXml, user,
								"Media upload thru uploader", true);
					} catch (Exception e) {

						logger.error("MediaVo Xml could not be saved in repository-" + e.toString());
						throw e;
					}

				}

			}

		}

		// The ModelAndView is returned with no view name or model set.
		return mv;

	}

	/**
	 * Handles deletion of Batch
	 * 
	 * @param request
	 *            the request
	 * @param response
	 *            the response
	 * 
	 * @return the model and view
	 */
	@RequestMapping(value = "batchDelete")
	public ModelAndView batchDeleteHandler(HttpServletRequest request, HttpServletResponse response) {

		ModelAndView mv = null;

		String collectionId = request.getParameter("collectionId");

		User user = controllerHelper.getUser(request);

		Collection collection = CollectionService
				.getCollectionByUniqueId(Integer.parseInt(collectionId));

		// batchId is parsed outside the try, so a bad value fails before anything is deleted.
		long batchId = Long.parseLong(request.getParameter("batchId"));

		try {

			// deleteBatch returns the ids of the media it removed; each is then deleted as a
			// repository record, and the first failure stops the loop and is rethrown as a
			// RuntimeException.
			List<String> mediaIdsToBeDeleted = inscribe.getMediaManager().deleteBatch(collection,
					batchId);

			// Now need to delete xml also

			if (mediaIdsToBeDeleted != null && mediaIdsToBeDeleted.size() > 0) {

				for (String mediaId : mediaIdsToBeDeleted) {

					inscribe.deleteRecord(collection.getId(), Template.entityType.Media, mediaId, user);
				}
			}
		} catch (Exception e) {
			logger.error("Batch deletion failed for batchId- " + batchId, e);
			throw new RuntimeException(e);

		}

		return mv;

	}

	/**
	 * Handles the deletion of single or more media files.
	 * 
	 * @param request
	 *            the request
	 * @param response
	 *            the response
	 * 
	 * @return the model and view
	 */
	@RequestMapping(value = "mediaDelete")
	public ModelAndView mediaDeleteHandler(HttpServletRequest request, HttpServletResponse response) {

		ModelAndView mv = null;

		User user = controllerHelper.getUser(request);

		String collectionId = request.getParameter("collectionId");

		// Unlike batchDelete, a missing collectionId here falls back to collection id 0.
		if (collectionId == null) {
			collectionId = String.valueOf(0);
		}

		Collection collection = CollectionService
				.getCollectionByUniqueId(Integer.parseInt(collectionId));

		String[] mediaIdsToBeDeleted = request.getParameterValues("mediaId");

		try {

			if (mediaIdsToBeDeleted != null && mediaIdsToBeDeleted.length > 0) {

				// Each id is removed from the media manager first and then from the repository; a
				// failure partway leaves the earlier ids already deleted.
				for (String mediaId : mediaIdsToBeDeleted) {

					logger.info("****mediaId to be deleted = " + mediaId);

					inscribe.getMediaManager().deleteMedia(collection, Long.parseLong(mediaId));

					inscribe.deleteRecord(collection.getId(), Template.entityType.Media, mediaId, user);
				}
			}
		} catch (Exception e) {

			logger.error("Media Deletion failed ", e);
			throw new RuntimeException(e);

		}

		return mv;

	}

	/**
	 * Handles media batch creation requests.
	 * 
	 * @param request
	 *            the request
	 * @param response
	 *            the response
	 * 
	 * @throws Exception
	 *             the exception
	 */
	@RequestMapping(value = "batchCreate", method = RequestMethod.GET)
	public void batchCreateHandler(HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		// -1 is what the caller receives when creation throws or returns no batch, because errors
		// are only logged here.
		long batchId = -1;

		String collectionId = request.getParameter("collectionId");

		if (collectionId == null) {
			collectionId = String.valueOf(0);
		}
		String userId = request.getParameter("userId");

		Collection collection = CollectionService
				.getCollectionByUniqueId(Integer.parseInt(collectionId));

		try {

			// The batch is created with the userId request parameter rather than the session user,
			// and with the other arguments null.
			MediaBatch batch = inscribe.getMediaManager().createBatch(collection, null, userId,
					null);

			if (batch != null) {
				batchId = batch.getBatchId();
			}
		} catch (Exception e) {

			logger.error("Batch creation failed - ", e);

		}

		logger.info("batchId = " + batchId);

		// The id travels as a Java-serialized String, so the client must read it with an
		// ObjectInputStream.
		ObjectOutputStream outToCaller = new ObjectOutputStream(response.getOutputStream());
		outToCaller.writeObject(String.valueOf(batchId));
		outToCaller.flush();
		outToCaller.close();

	}

	/**
	 * Retrieves The Media Batch or Batch List for a collection.
	 * 
	 * @param request
	 *            the request
	 * @param response
	 *            the response
	 * 
	 * @throws Exception
	 *             the exception
	 */
	@RequestMapping(value = "batchGet", method = RequestMethod.GET)
	public void batchGetHandler(HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		String collectionId = request.getParameter("collectionId");

		Collection collection = CollectionService
				.getCollectionByUniqueId(Integer.parseInt(collectionId));

		String batchId = request.getParameter("batchId");

		if (collectionId != null) {

			// Without batchId, the collection's batches are returned as a serialized list of
			// strings; with it, a single batch is returned as a serialized JSON string.
			if (batchId == null) {

				List<String> batchNameList = null;

				try {
					List<MediaBatch> batchList = inscribe.getMediaManager()
							.getBatchList(collection);

					// A null list leaves the response empty, and exceptions are logged rather than
					// rethrown, so the caller then gets an empty body.
					if (batchList != null) {
						batchNameList = new ArrayList<String>(batchList.size());
						for (MediaBatch batch : batchList) {
							// Each entry joins id and name, e.g. batch 12 named "Holiday" becomes
							// "12 - Holiday".
							batchNameList.add(batch.getBatchId() + " - " + batch.getBatchName());
						}

						ObjectOutputStream outToCaller = new ObjectOutputStream(response
								.getOutputStream());
						outToCaller.writeObject(batchNameList);
						outToCaller.flush();
						outToCaller.close();
					}
				} catch (Exception e) {

					logger.error("Batch retreival failed for collection - " + collectionId, e);
				}

			} else {

				try {
					MediaBatch mediaBatch = inscribe.getMediaManager().getBatch(collection,
							Long.parseLong(batchId));

					if (mediaBatch != null) {

						// JSONObject.fromObject builds the JSON from the batch's bean properties.
						JSONObject jsonObject = JSONObject.fromObject(mediaBatch);

						ObjectOutputStream outToCaller = new ObjectOutputStream(response
								.getOutputStream());
						outToCaller.writeObject(jsonObject.toString());
						outToCaller.flush();
						outToCaller.close();
					}
				} catch (Exception e) {

					logger.error("Batch retreival failed for batch - " + batchId, e);

				}
			}
		}
	}

	/**
	 * Gets the collections handler.
	 * 
	 * @param request
	 *            the request
	 * @param response
	 *            the response
	 * 
	 * @throws Exception
	 *             the exception
	 */
	@RequestMapping(value = "getCollections", method = RequestMethod.GET)
	public void getCollectionsHandler(HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		User user = controllerHelper.getUser(request);

		try {

			// The list is written with writeObject, which throws NotSerializableException unless
			// each element is serializable; that error is only logged.
			List<Collection> collectionList = inscribe.getMediaManager().getCollectionList(user);

			if (collectionList != null) {

				ObjectOutputStream outToCaller = new ObjectOutputStream(response.getOutputStream());
				outToCaller.writeObject(collectionList);
				outToCaller.flush();
				outToCaller.close();
			}
		} catch (Exception e) {
			logger.error("getCollectionsHandler", e);
		}
	}

	/**
	 * Uploading media file to location.
	 * 
	 * @param uploadFile
	 *            the upload file
	 * @param originalFilePath
	 *            the original file path
	 * @param clientMediaDir
	 *            the client media dir
	 * 
	 * @return the file
	 * 
	 * @throws Exception
	 *             the exception
	 */
	private File uploadFile(MultipartFile uploadFile, String originalFilePath, String clientMediaDir)
			throws Exception {

		// This repeats the relative-path derivation of mediaUploadHandler so the bytes land at the
		// same path the handler records.
		String relativePath = "";

		if (originalFilePath != null && clientMediaDir != null
				&& originalFilePath.startsWith(clientMediaDir)) {
			relativePath = originalFilePath.substring(clientMediaDir.length());
		}

		if (File.separatorChar == '\\') {
			relativePath = relativePath.replace('/', File.separatorChar);
		}

		if (hasParentReference(relativePath)) {
			throw new Exception("Invalid file path");
		}

		String finalFilePath = InsightUtilities.concatFilepath(inscribe.getMediaGenerator()
				.getBaseMediaDir(), relativePath);

		File mediaFile = new File(finalFilePath);

		// An existing file is opened in append mode, so the upload's bytes are added after its
		// current content instead of replacing it.
		if (mediaFile.exists()) {

			FileOutputStream fos = new FileOutputStream(mediaFile, true);
			try {
				fos.write(uploadFile.getBytes());
				fos.flush();
			} finally {
				fos.close();
			}

		} else {

			// Making parent directories
			File parentDir = mediaFile.getParentFile();
			// getParentFile is null for a path with no parent part, so mkdirs is skipped then.
			if (parentDir != null) {
				parentDir.mkdirs();
			}
			// A new file is written from the upload's input stream once its directories exist.
			org.apache.commons.io.FileUtils.copyInputStreamToFile(uploadFile.getInputStream(), mediaFile);
		}

		return mediaFile;
	}

	/**
	 * Tells whether a path contains a parent directory ("..") segment.
	 * 
	 * @param path
	 *            the path
	 * 
	 * @return true if any segment of the path is ".."
	 */
	private static boolean hasParentReference(String path) {
		// The path is split on either slash, e.g. "a/../b" gives "a", "..", "b" and returns true,
		// while "a..b" stays whole and returns false; an empty path yields one empty segment and
		// false.
		for (String part : path.split("[/\\\\]")) {
			if ("..".equals(part)) {
				return true;
			}
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see
	 * com.selmevia.orion.editor.controllers.CollectionAwareMultiActionController
	 * #setInscribe(com.selmevia.orion.editor.domain.service.Editor )
	 */
	@Override
	@Autowired
	public void setInscribe(Editor inscribe) {

		this.inscribe = inscribe;
		// The helper is rebuilt around each injected Editor, so it always wraps the current one;
		// before injection it stays null and handlers that call getUser fail.
		controllerHelper = new ControllerHelper(this.inscribe);

	}

}
