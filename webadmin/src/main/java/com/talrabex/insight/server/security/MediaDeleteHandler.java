package com.talrabex.insight.server.security;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * command=delete: removes the file mediaFile from the media root, when a credential of the client
 * is mapped to its collection and may upload.
 */
public class MediaDeleteHandler extends MediaSecurityHandler {

	@Override
	public boolean handleRequest(Context context) throws IOException {
		if (!COMMAND_DELETE.equalsIgnoreCase(context.getCommand()))
			return false;
		String mediaFile = context.getMediaFile();
		File file = resolve(context, mediaFile);
		if (file == null)
			return true;
		String path = file.getPath().substring(mediaRoot.getCanonicalPath().length() + 1).replace(File.separatorChar, '/');
		if (writeAccess(context, collectionOf(path)) == null)
			return refuse(context, "no credential of " + context.getClientIP() + " may delete " + mediaFile);
		if (!file.isFile())
			context.getResponse().sendError(HttpServletResponse.SC_NOT_FOUND, mediaFile);
		else if (!file.delete())
			context.getResponse().sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "cannot delete " + mediaFile);
		else
			debugOut("deleted " + mediaFile, context);
		return true;
	}
}
