package com.talrabex.insight.server.security;

/**
 * Names shared by MediaSecurityServlet and its handlers: keys of MediaSecurityServlet.conf and the
 * request parameters of /srvr.
 */
public interface MediaSecurityConstants {

	/** conf key: the folder the mediaFile paths are relative to */
	String MEDIA_ROOT = "MediaRoot";

	/** request parameter: the media file, relative to the media root ("JP2K/inst~coll~vc/name.jp2") */
	String PARAM_MEDIA_FILE = "mediaFile";

	/** request parameter: upload, delete or deleteCollection; none serves the media file */
	String PARAM_COMMAND = "command";

	/** request parameter of deleteCollection: the collection id ("inst~coll~vc") */
	String PARAM_COLLECTION_ID = "collectionId";

	String COMMAND_UPLOAD = "upload";
	String COMMAND_DELETE = "delete";
	String COMMAND_DELETE_COLLECTION = "deleteCollection";
}
