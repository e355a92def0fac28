/*
 * Writes bytes to one file named by a String resource: init opens a FileOutputStream on that path,
 * write appends byte chunks, and flush and close finish it. Callers must set the resource and call
 * init before write or flush, because both use the open stream.
 */
package com.talrabex.las.util.io;

import com.talrabex.las.LASException;
import com.talrabex.las.util.ExceptionUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DirFileWriter implements InsightWriter {
	protected Object resource = null;
	protected FileOutputStream out = null;
	protected String currentPath = null;
	/**
	 * Only stored and returned here; no other method in this class reads it.
	 */
	protected boolean tempFileUsed = true;
	protected final Log logger = LogFactory.getLog(getClass());

	

	@Override
	public void close() throws LASException {
		try {
			// Clearing currentPath makes the next init reopen the file even for the same path,
			// which truncates it.
			currentPath = null;
			if (out != null) {
				out.close();
			}
		} catch (Exception e) {
			ExceptionUtil.throwLASException("error.while-writing", e.getMessage());
		}
	}

	@Override
	public void flush() throws LASException {
		try {
			out.flush();
		} catch (Exception e) {
			ExceptionUtil.throwLASException("error.while-writing", e.getMessage());
		}
	}

	@Override
	public Object getResource() {
		return resource;
	}

	@Override
	public void init() throws LASException {
		// A null resource is an input error, while a non-String resource is accepted but opens
		// nothing.
		if (resource != null) {
			if (resource instanceof String) {
				String path = (String) resource;
				String separator = System.getProperty("file.separator");
				int index = path.lastIndexOf(separator);
				// Only one missing directory level is created, and only when the separator is not
				// the first character.
				if (index > 0) {
					String dirName = path.substring(0, index);
					File dir = new File(dirName);
					if (!dir.isDirectory()) {
						dir.mkdir();
					}
				}
				// Calling init again with the same path keeps the open stream, so further writes
				// append instead of truncating.
				if (currentPath == null || !currentPath.equals(path)) {
					currentPath = path;
					try {
						if (out != null) {
							out.close();
						}
						out = new FileOutputStream(currentPath);
					} catch (Exception e) {
						currentPath = null;
						out = null;
						ExceptionUtil.throwLASException("error.while-writing", e.getMessage());
					}
				}
			}
		} else {
			ExceptionUtil.throwLASException("error.input");
		}
	}
	
	public void init(Object resource) throws LASException {
		this.setResource(resource);
		init();
	}

	@Override
	public boolean isLastRenameSuccessful() {
		// Always true, since this writer performs no renames.
		return true;
	}

	@Override
	public void setLastRenameSuccessful(boolean successful) {
	}

	@Override
	public void setResource(Object resource) {
		this.resource = resource;
	}

	@Override
	public void write(Object... objects) throws LASException {
		// Arguments other than a byte array followed by an Integer are ignored silently;
		// write(buf, 512) writes the first 512 bytes of buf.
		if(objects != null && objects.length >= 2 && objects [0] != null && objects [1] != null && objects [0] instanceof byte[] && objects [1] instanceof Integer) {
			byte [] b = (byte []) objects [0];
			int length = ((Integer)objects [1]).intValue();
			
			try {
				out.write(b, 0, length);
			} catch (IOException ie) {
				logger.debug("Error Message: " + ie.getMessage());
				ExceptionUtil.throwLASException("error.while-writing");
			}
		}
		
	}

	@Override
	public void setInsightReader(InsightReader insightReader) {
		
	}

	@Override
	public InsightWriter getInsightReader() {
		return null;
	}

	public boolean getTempFileUsed() {
		return tempFileUsed;
	}

	public void setTempFileUsed(boolean tempFileUsed) {
		this.tempFileUsed = tempFileUsed;
	}

	
}
