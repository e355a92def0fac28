package com.talrabex.las.util.io;

import com.talrabex.las.LASException;
import com.talrabex.las.util.ExceptionUtil;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Helper methods for creating files
 * 
 */
public class FileHelper {
	
	protected static final Log logger = LogFactory.getLog(FileHelper.class);

	/**
	 * createXMLZipFile
	 * 
	 * Build the Zip data file path name, create the destination folder on disk if it
	 * does not exist yet and return the Zip data file object.
	 * 
	 */
	public static File createXMLZipFile(String directoryPath, String prefix, String institutionId, long collectionId, String vcId) throws LASException {
		// Example: "/data", "exp-", "inst", 7 and "vc1" give "/data/exp-inst-7-vc1.xml.zip" where
		// the separator is "/". A null prefix or id is written as "null".
		File outputFile = null;
		
		logger.debug("directory path: " + directoryPath);
		
		File destinationDir = null;
		
		if (directoryPath != null) {
			destinationDir = new File(directoryPath);
		} else {
			ExceptionUtil.throwLASException("error.directory-path-required");
		}
		if (!destinationDir.exists()) {	
			// mkdirs also creates missing parents; false here means the directory could not be
			// made.
			boolean created = destinationDir.mkdirs();
			
			if (!created) {
				ExceptionUtil.throwLASException("error.could-not-create-dest-dir", directoryPath);
			}
		}
		
		String outputFileName = directoryPath + File.separator + prefix + 
			institutionId + "-" +collectionId + "-"+vcId + ".xml" + ".zip";
		logger.debug(outputFileName);
		
		
		// The zip file itself is neither created nor checked here.
		outputFile = new File(outputFileName);
		
		return outputFile;
	}

}
