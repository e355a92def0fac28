/*
 * Declares a reader extending PublisherReader that is paired with an InsightWriter, holds a list
 * of XML parsers and reports its status as text.
 */
package com.talrabex.las.util.io;

import com.talrabex.las.util.xml.XMLParser;
import com.selmevia.publisher.common.io.PublisherReader;

import java.util.List;

public interface InsightReader extends PublisherReader {
	
	void setInsightWriter(InsightWriter insightWriter);
	InsightWriter getInsightWriter();
	void setXmlParsers(List<XMLParser> xmlParser);
	List<XMLParser> getXmlParsers();
	void close();
	String statusMessage();
	void prePopulateCollectionInfo();
}
