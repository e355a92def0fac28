/*
 * Writes strings as named entries of a zip file. init opens a ZipOutputStream on a temp file.
 * write adds one entry per call. close then moves the temp file onto the output file. Call
 * setResource first, then init, then write any number of times, then close.
 */
package com.talrabex.las.util.io;

import com.talrabex.las.LASException;
import com.talrabex.las.util.ExceptionUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Basic writer capable of writing extracted LAS XML data to a zip file
 * 
 */
public class LASZipWriter implements InsightWriter {
	/**
	 * Message code for an invalid file name
	 */
	public static final String INVALID_FILE_NAME = "INVALID_FILE_NAME";
	
	/**
	 * Message code for a missing zip entry file name
	 */
	public static final String FILENAME_REQUIRED_FOR_ZIP = "FILENAME_REQUIRED_FOR_ZIP";
	
	/**
	 * Appended to the output file's absolute path, so "/data/x.zip" is written first as
	 * "/data/x.zip.tmp".
	 */
	public static final String suffix = ".tmp";
	protected Object resource = null;
	protected File tempFile;
	protected File outputFile = null;
	protected OutputStream out = null;

	protected final Log  logger = LogFactory.getLog(getClass());
	/**
	 * Holds the renameTo result from the last close. It is false until close runs or the setter is
	 * called.
	 */
	protected boolean lastRenameSuccessful = false;

	public void close() throws LASException {
		if (this.out != null) {
			try {
				this.out.close();
			} catch (IOException ie) {
				ExceptionUtil.throwLASException("error.while-writing", this.resource.toString());
			}
		}
		
		// replace any previously existing output file by the temp file
		outputFile.delete();
		
		// renameTo reports failure by returning false rather than throwing, so callers must check
		// isLastRenameSuccessful to learn whether the output file exists.
		lastRenameSuccessful = tempFile.renameTo(outputFile);
		logger.info("temp file renamed to: " + outputFile.getAbsolutePath());
		logger.info("rename success: " + lastRenameSuccessful);
	}
	
	/**
	 * Does nothing when init has not opened a stream.
	 */
	public void flush() throws LASException {
		try {
			if (this.out != null) {
				this.out.flush();
			}
		} catch (IOException ie) {
			String resourceStr = this.resource != null ? this.resource.toString() : "";
			ExceptionUtil.throwLASException("error.while-writing", resourceStr);
		}
	}
	
	public Object getResource() {
		return this.resource;
	}

	public void init() throws LASException {
		
		if (this.resource != null && this.resource instanceof java.io.File) {
			this.outputFile = (File) this.resource;
			String filePath = outputFile.getAbsolutePath();
			String fileName = outputFile.getName();
					
			// The name comes from the File resource, so a File built from an empty path fails this
			// check.
			if ((filePath == null) || (filePath.length() == 0)  
				|| (fileName == null) || (fileName.length() == 0)) {

				ExceptionUtil.throwLASException("error.invalid-file-name", fileName);
			}
			
			try {
				// Any exception while opening the temp file is rethrown as a LASException with the
				// file name.
				this.initOutForZIP(filePath, fileName);
			} catch (Exception ie) {
				ExceptionUtil.throwLASException("error.init-output-zip-file", fileName);
			}
		} else {
			String resourceStr = this.resource != null ? this.resource.toString() : "";
			ExceptionUtil.throwLASException("error.no-output-file-name", resourceStr);
		}
	}
	
	/**
	 * initOutForZIP
	 * 
	 * Opens a zip stream on a temp file next to the output file.
	 * 
	 * @param filePath
	 * @param fileName
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	protected void initOutForZIP(String filePath, String fileName) throws FileNotFoundException, IOException {
		// The temp file sits in the same directory as the output file, which lets close rename it
		// into place.
		tempFile = new File(filePath + suffix);
		this.out = new ZipOutputStream(new FileOutputStream(tempFile));
	}

	public void setResource(Object resource) {
		this.resource = resource;
	}

	/**
	 * Writes objects[0] as the content of a new zip entry named objects[1].
	 */
	public void write(Object... objects) throws LASException {

		// At least two elements are needed: index 0 is the content and index 1 is the entry name.
		if (objects == null) {
			return;
		}
		
		// Opening a new entry also closes the previous one. A missing or non-String name throws
		// before any content is written.
		if (objects[1] != null && objects[1] instanceof String) {
			String filename = objects[1].toString();
			try{
				ZipEntry entry = new ZipEntry(filename);
			
				((ZipOutputStream) this.out).putNextEntry(entry);
			} catch (IOException ie) {
				ExceptionUtil.throwLASException("error.while-writing", filename);
			}
		} else {
			ExceptionUtil.throwLASException("error.file-name-required-for-zip");
		}

		
		//write metadata
		if (objects[0] != null && objects[0] instanceof String) {
			String temp = objects[0].toString();
			// getBytes uses the platform default charset. A non-String content leaves the newly
			// opened entry empty.
			byte[] b = temp.getBytes();
		
		
		try {
			this.out.write(b, 0, b.length);
		} catch (IOException ie) {
			ExceptionUtil.throwLASException("error.while-writing");
		}	   
		}
	}

	public void setLastRenameSuccessful(boolean lastRenameSuccessful) {
		this.lastRenameSuccessful = lastRenameSuccessful;
	}
	
	/**
	 * Only meaningful after close, when it reports whether the temp file was renamed onto the
	 * output file.
	 */
	public boolean isLastRenameSuccessful() {
		return lastRenameSuccessful;
	}
}
