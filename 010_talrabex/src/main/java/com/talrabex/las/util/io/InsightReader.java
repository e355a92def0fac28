/*
 * Contract for a reader that opens a resource and reads it. Loader calls setResource, then init,
 * read and close, in that order.
 */
package com.talrabex.las.util.io;

import com.talrabex.las.LASException;
import com.talrabex.las.util.xml.XMLParser;

/**
 * 
 * Interface that defines the methods for reading data from a resource.
 * 
 */
public interface InsightReader {
	
	public void init() throws LASException;
	public Object read() throws LASException;
	public void setResource(Object resource);
	public Object getResource();
	
	public void setInsightWriter(InsightWriter insightWriter);
	public InsightWriter getInsightWriter();
	
	public void setXmlParser(XMLParser xmlParser);
	public XMLParser getXmlParser();
	
	public void close() throws LASException;
}
