/*
 * Handles the upload command: it resolves the requested media file under the media root and
 * derives a root-relative path to find the collection. It then asks for a credential with write
 * access there and checks the file's extension against that credential's formats. Only after those
 * checks does it read the multipart body and write its first file part over the target. Any other
 * command returns false; every other outcome returns true.
 */
package com.talrabex.insight.server.security;

import com.talrabex.webadmin.domain.Credential;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * command=upload: puts the file of a multipart POST at mediaFile under the media root. The client's
 * credential must be mapped to the collection, may upload, and, when it names supported upload
 * formats, must name the file's extension.
 */
public class MediaUploadHandler extends MediaSecurityHandler {

	@Override
	public boolean handleRequest(Context context) throws IOException {
		// False hands the request on to another handler; all later paths return true because a
		// response has been chosen here.
		if (!COMMAND_UPLOAD.equalsIgnoreCase(context.getCommand()))
			return false;
		String mediaFile = context.getMediaFile();
		File target = resolve(context, mediaFile);
		// A null target leaves nothing to write, and the request still counts as handled.
		if (target == null)
			return true;
		// Cuts off the canonical root and the separator after it and uses slashes for
		// collectionOf. For example, root /data/media with target /data/media/JP2K/a~1/img/x.jp2
		// gives JP2K/a~1/img/x.jp2. The target path must begin with the canonical root for the cut
		// to land right.
		String path = target.getPath().substring(mediaRoot.getCanonicalPath().length() + 1).replace(File.separatorChar, '/');
		Credential credential = writeAccess(context, collectionOf(path));
		if (credential == null)
			return refuse(context, "no credential of " + context.getClientIP() + " may upload to " + mediaFile);
		if (!formatSupported(credential.getSupportedUploadFormats(), target.getName()))
			return refuse(context, target.getName() + " is not among " + credential.getSupportedUploadFormats());
		// Access is settled before the body is looked at, so a refused client gets its refusal
		// even for a non-multipart request.
		if (!ServletFileUpload.isMultipartContent(context.getRequest())) {
			context.getResponse().sendError(HttpServletResponse.SC_BAD_REQUEST, "a multipart upload is expected");
			return true;
		}
		try {
			List<FileItem> items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(context.getRequest());
			for (FileItem item : items) {
				if (item.isFormField())
					continue;
				// Only the first file part is written: parent folders are created and an existing
				// file is removed before the write.
				target.getParentFile().mkdirs();
				if (target.exists())
					target.delete();
				item.write(target);
				debugOut("uploaded " + mediaFile, context);
				context.getResponse().setStatus(HttpServletResponse.SC_CREATED);
				return true;
			}
			// Reached when the body holds only form fields.
			context.getResponse().sendError(HttpServletResponse.SC_BAD_REQUEST, "no file in the upload");
		}
		catch (Exception e) {
			debugOut("upload failed: " + e, context);
			context.getResponse().sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "upload failed");
		}
		return true;
	}

	/**
	 * A null or blank list allows any name. The extension is the text after the last dot, or the
	 * whole name when there is none. The list is split on every run of non-alphanumerics, so "PDF;
	 * jp2" with photo.JP2 gives jp2 in [pdf, jp2] and returns true.
	 */
	static boolean formatSupported(String supportedFormats, String fileName) {
		if (supportedFormats == null || supportedFormats.trim().length() == 0)
			return true;
		String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
		return Arrays.asList(supportedFormats.toLowerCase().split("[^a-z0-9]+")).contains(extension);
	}
}
