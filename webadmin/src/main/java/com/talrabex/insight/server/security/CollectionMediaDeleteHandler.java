package com.talrabex.insight.server.security;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

/**
 * command=deleteCollection: removes the folder of the collection collectionId from every size
 * folder of the media root, when a credential of the client is mapped to the collection and may
 * upload.
 */
public class CollectionMediaDeleteHandler extends MediaSecurityHandler {

	@Override
	public boolean handleRequest(Context context) throws IOException {
		if (!COMMAND_DELETE_COLLECTION.equalsIgnoreCase(context.getCommand()))
			return false;
		String collectionId = context.getParameter(PARAM_COLLECTION_ID);
		if (collectionId == null || !collectionId.matches("[^/\\\\]+") || collectionId.startsWith(".")) {
			context.getResponse().sendError(HttpServletResponse.SC_BAD_REQUEST, "collectionId is missing or not a name");
			return true;
		}
		if (writeAccess(context, collectionId) == null)
			return refuse(context, "no credential of " + context.getClientIP() + " may delete " + collectionId);
		File[] sizeFolders = mediaRoot.listFiles();
		if (sizeFolders != null) {
			for (File sizeFolder : sizeFolders) {
				File folder = new File(sizeFolder, collectionId);
				if (folder.isDirectory()) {
					FileUtils.deleteDirectory(folder);
					debugOut("deleted " + folder, context);
				}
			}
		}
		return true;
	}
}
