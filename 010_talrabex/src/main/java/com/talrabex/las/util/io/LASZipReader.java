package com.talrabex.las.util.io;

import com.talrabex.las.LASException;
import com.talrabex.las.util.ExceptionUtil;
import com.talrabex.las.util.xml.XMLParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Basic reader capable of reading LAS XML files that have been zipped
 * 
 */
public class LASZipReader implements InsightReader {
	
	protected final Log logger = LogFactory.getLog(getClass());

	protected Object resource = null;
	protected File inputFile = null;
	protected ZipInputStream in = null;
	
	protected InsightWriter insightWriter = null;
	protected XMLParser xmlParser = null;
	protected XMLParser templateXmlParser = null;
	
	/* (non-Javadoc)
	 * @see com.talrabex.las.util.io.InsightReader#close()
	 */
	public void close() throws LASException {
		if (this.in != null) {
			try {
				this.in.close();
			} catch (IOException ie) {
				String filePath = inputFile != null ? inputFile.getAbsolutePath() : null;
				ExceptionUtil.throwLASException("error.input", filePath);
			}
		}
	}

	/**
	 * This reader keeps no writer: the setter ignores its argument and this always returns null.
	 */
	public InsightWriter getInsightWriter() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.talrabex.las.util.io.InsightReader#getResource()
	 */
	public Object getResource() {
		return this.resource;
	}

	/* (non-Javadoc)
	 * @see com.talrabex.las.util.io.InsightReader#init()
	 */
	public void init() throws LASException {
		// The resource must be a File; anything else, including null, is rejected.
		if (this.resource != null && this.resource instanceof java.io.File) {
			FileInputStream fis = null;

			try {
				fis = new FileInputStream((java.io.File) this.resource);
			} catch (FileNotFoundException fe) {
				ExceptionUtil.throwLASException("error.invalid-file-name", resource.toString());
			}
			
			BufferedInputStream bis = new BufferedInputStream(fis);
			// This stream stays open for read and readEntry until close is called.
			this.in = new ZipInputStream (bis);
		} else {
			ExceptionUtil.throwLASException("error.invalid-file-name");
		}
	}
	
	protected void initInForZIP(String filePath, String fileName) throws FileNotFoundException, IOException {
	}

	/* (non-Javadoc)
	 * @see com.talrabex.las.util.io.InsightReader#read()
	 */
	public Object read() throws LASException {
		// Needs init and both parsers set beforehand. Always returns null; entry contents only
		// reach the parsers.
		byte[] temp = null;
		xmlParser.init();
		
		ZipEntry entry = null;
		
		try {
			entry = this.in.getNextEntry();
			
			boolean templateRead = false;
			
			// the first entry is the template, the rest are data entries
			while (entry != null) {
				String entryName = entry.getName();

				if (entryName != null) {
					if (!templateRead) {
						readEntry(this.templateXmlParser, entry);
						templateRead = true;
					} else {
						readEntry(this.xmlParser, entry);
					}
				}

				entry = this.in.getNextEntry();
			}
			
			// Flush runs once after the last entry, even for an empty zip, but not after an
			// IOException.
			xmlParser.flush();
		} catch (IOException ie) {
			String entryName = entry != null ? entry.getName() : null;
			ExceptionUtil.throwLASException("error.input", entryName);
		}
		
		return temp;
	}
	
	/**
	 * Reads the current zip entry and passes its content to the given parser.
	 * 
	 * @param parser
	 * @param templateEntry
	 * @throws LASException
	 */
	protected void readEntry(XMLParser parser, ZipEntry templateEntry)
	throws LASException {
		// The entry argument is not read; content comes from the stream's current entry, so call
		// this right after getNextEntry. The whole entry is held in memory.
		byte[] temp = null;
		ByteArrayOutputStream stream;
		stream = new ByteArrayOutputStream();
		
		byte[] buf = new byte[1024];
		int len;
		try {
			// ZipInputStream returns -1 at the end of the current entry, which stops the loop
			// before the next entry.
			while ((len = this.in.read(buf)) > 0) {
			  stream.write(buf, 0, len);
			}
			
			stream.flush();
			// Closing a ByteArrayOutputStream has no effect, so toByteArray still works below.
			stream.close();
			
			temp = stream.toByteArray();
		
			// The whole entry is turned into text with the platform charset for this message, even
			// when debug is off.
			logger.debug("read(): template zip entry" + stream.toString());
			parser.parse(new ByteArrayInputStream(temp));
		} catch (IOException ie) {
			ExceptionUtil.throwLASException("error.input", "template zip entry");
		}
	}
	
	/**
	 * Parses the stream with the main XML parser.
	 * 
	 * @param stream
	 */
	protected void parse(InputStream stream) {
		xmlParser.parse(stream);
	}

	public void setInsightWriter(InsightWriter insightWriter) {
	}

	public void setResource(Object resource) {
		this.resource = resource;
	}
	
	/* (non-Javadoc)
	 * @see com.talrabex.las.util.io.InsightReader#setXmlParser(com.talrabex.las.util.xml.XMLParser)
	 */
	public void setXmlParser(XMLParser theParser) {
		this.xmlParser = theParser;
	}
	
	/* (non-Javadoc)
	 * @see com.talrabex.las.util.io.InsightReader#getXmlParser()
	 */
	public XMLParser getXmlParser() {
		return this.xmlParser;
	}
	
	/**
	 * Setter for XMLParser used for parsing the template entry.
	 * 
	 * @param theParser
	 */
	public void setTemplateXmlParser(XMLParser theParser) {
		this.templateXmlParser = theParser;
	}
	
	/**
	 * Getter for XMLParser used for parsing the template entry.
	 * 
	 * @return XMlParser the template XMLParser
	 */
	public XMLParser getTemplateXmlParser() {
		return this.templateXmlParser;
	}
}
