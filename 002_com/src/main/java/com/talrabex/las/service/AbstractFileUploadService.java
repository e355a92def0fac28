/*
 * Handles multipart uploads: each part of a request is either logged as a form field or streamed
 * to disk through the shared InsightWriter, whose resource is set to the target path before
 * writing. The write(request, outputDir) loop calls the protected stream write for each named
 * file, then reads the writer's resource back to decide whether a JPEG must replace the collection
 * image. Subclasses supply init() and the single-argument write(request). The output directory and
 * the writer must be set first, because the stream write needs both.
 */
package com.talrabex.las.service;

import com.talrabex.las.LASException;
import com.talrabex.las.security.Login;
import com.talrabex.las.util.ExceptionUtil;
import com.talrabex.las.util.io.InsightWriter;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractFileUploadService implements FileUploadService {
	protected final Log logger = LogFactory.getLog(getClass());
	/**
	 * Both stay null until set; the stream write rejects a null or empty directory path and uses
	 * insightWriter as given.
	 */
	protected String outputDirectoryPath = null;
	protected InsightWriter insightWriter = null;

	@Override
	public abstract void init() throws LASException;

	@Override
	public InsightWriter getInsightWriter() {
		return insightWriter;
	}

	@Override
	public void setInsightWriter(InsightWriter theInsightWriter) {
		this.insightWriter = theInsightWriter;
	}

	@Override
	public String getOutputDirectoryPath() {
		return outputDirectoryPath;
	}

	@Override
	public void setOutputDirectoryPath(String path) {
		outputDirectoryPath = path;
	}

	@Override
	public abstract void write(HttpServletRequest request) throws LASException;

	@Override
	public void write(HttpServletRequest request, String outputDir) throws LASException {
		try {
			for (Part part : request.getParts()) {
				String name = part.getName();
				String submittedFileName = part.getSubmittedFileName();
				try (InputStream in = part.getInputStream()) {
					// A part without a submitted file name is a plain form field, and its whole
					// body is read as UTF-8 text only to log it.
					if (submittedFileName == null) {
						logger.info("Form field = " + name + ", value = " + IOUtils.toString(in, StandardCharsets.UTF_8));
					} else {
						// Only the last path segment of the client-supplied name is kept, so a
						// name like dir/photo.jpg is stored as photo.jpg inside outputDir.
						String fileName = FilenameUtils.getName(submittedFileName);
						if (fileName.length() == 0) {
							logger.info("Skipping file field = " + name + ", empty file name");
						} else {
							logger.info("File field = " + name + ", file name = " + fileName);

							write(in, outputDir + System.getProperty("file.separator") + fileName);
							// The writer's resource still holds the path just written, so its last
							// six characters decide the type; for .../photo.jpg they are to.jpg,
							// which contains .jpg.
							String srcFilePath = insightWriter.getResource().toString();
							if (srcFilePath.substring(srcFilePath.length() - 6).contains(".jpg") || srcFilePath.substring(srcFilePath.length() - 6).contains(".jpeg")) {
								Login login = (Login) request.getSession().getAttribute("login");
	
								// uploaded JPEG images replace the image named after the current login's collection
								String targetFileName = "luna-" + login.getInstitutionId() + "-" + login.getCollectionId() + "-" + login.getVcId() + ".jpg";
								// Any existing target is removed first, since renameFile returns
								// false instead of failing when it cannot move the file.
								removeFile(outputDirectoryPath + "/" + targetFileName);
								renameFile(insightWriter.getResource().toString(), outputDirectoryPath + "/" + targetFileName);
							}
						}
					}
				}
			}
		} catch (LASException le) {
			// LASException passes through unchanged; any other failure, such as a missing login in
			// the session, becomes error.file-upload-failed.
			throw le;
		} catch (Exception e) {
			ExceptionUtil.throwLASException("error.file-upload-failed");
		}
	}

	protected void write(InputStream stream, String filePath) throws LASException {
		// (1) ensure all the required inputs are available
		if (outputDirectoryPath == null || outputDirectoryPath.length() == 0) {
			ExceptionUtil.throwLASException("error.directory-path-required");
		}
		// setResource followed by init opens the stream for filePath, and the writer keeps that
		// path as its resource after this method returns.
		insightWriter.setResource(filePath);
		insightWriter.init();

		// (2) process the source content
		byte[] buffer = new byte[1024000];
		int num = -1;
		try {
			// Each chunk passes the shared buffer with the count actually read, so only num bytes
			// are written; a 1,500,000-byte upload arrives in chunks of at most 1,024,000 bytes.
			while ((num = stream.read(buffer, 0, buffer.length)) != -1) {
				insightWriter.write(new Object [] { buffer, num});
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionUtil.throwLASException("error.file-upload-output", e.getMessage());
		} finally {
			// Flush and close run even after a read failure, so the file handle is released.
			insightWriter.flush();
			insightWriter.close();
		}
	}

	@Override
	public void finalizeIndexes() throws Exception {
	}

	@Override
	public boolean removeFile(String path) throws Exception {
		boolean removed = false;
		if (path != null) {
			File file = new File(path);
			boolean fileExists = false;
			if (file != null) {
				fileExists = file.exists();
				// For a directory only its direct entries are deleted; the directory itself is
				// then deleted only if it existed.
				if (file.isDirectory()) {
					String[] fileList = file.list();
					if (fileList != null) {
						for (int i = 0; i < fileList.length; i++) {
							if (fileList[i] != null) {
								File f = new File(path + System.getProperty("file.separator") + fileList[i]);
								boolean fileRemoved = false;
								if (f != null) {
									fileRemoved = f.delete();
								}
							}
						}
					}
				}
				if (fileExists) { // only try if the file exists
					removed = file.delete();
				}
			}
			if (!fileExists) {
				logger.info("did not remove " + path + " (does not exist)");
			} else if (removed) {
				logger.info("removed " + path);
			} else {
				logger.info("could not remove " + path);
			}
		}
		return removed;
	}

	@Override
	public boolean renameFile(String fromPath, String toPath) throws Exception {
		boolean renamed = false;
		File dir = new File(fromPath);
		// File.renameTo reports failure by returning false rather than throwing, so callers must
		// check the result.
		renamed = dir.renameTo(new File(toPath));
		if (renamed) {
			logger.info("renamed " + fromPath + " to " + toPath);
		} else {
			logger.info("could not rename " + fromPath + " to " + toPath);
		}
		return renamed;
	}

	@Override
	public String getCommand() {
		return null;
	}

	@Override
	public void setCommand(String command) {
	}

	@Override
	public boolean exists(String filename) {
		boolean exists = false;
		if (filename != null) {
			// The name is resolved under outputDirectoryPath; a null name yields false without
			// touching the file system.
			String path = outputDirectoryPath + System.getProperty("file.separator") + filename;
			File f = new File(path);
			exists = f.exists();
		}
		return exists;
	}

}
