/*
 * Loads the zip file named by the task's fields into Insight. initReader builds a Spring context
 * from "las-task.xml", takes the "insightReader" bean and points it at the file path from
 * FileHelper. execute then calls init, read and close on that reader, in that order, while holding
 * the task lock.
 */
package com.talrabex.las.task;

import com.talrabex.las.LASException;
import com.talrabex.las.export.Exporter;
import com.talrabex.las.util.ExceptionUtil;
import com.talrabex.las.util.io.FileHelper;
import com.talrabex.las.util.io.InsightReader;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 
 *  
 *  Loads the xml contents of the extracted zip file into Insight.
 * 
 */
public class Loader extends AbstractTask {
	/**
	 * Generated serial version UID
	 */
	public static final long serialVersionUID = 549L;
	
	protected final Log logger = LogFactory.getLog(getClass());
	protected ApplicationContext ac = null;
	protected InsightReader insightReader = null;
	
	protected Exporter exporter = null;
	
	
	public Loader() {
	}

	public void execute() throws LASException {
		// Code that synchronizes on the same task lock cannot run while this load is in progress.
		synchronized (getTaskLock()) {
			try {
				initReader();
				insightReader.init();
				logger.debug("loading...");
				
				insightReader.read();
			} catch (Exception e) {
				logger.error("execute(): " + e.getMessage());
				logger.error("execute(): " + e.getCause());
				e.printStackTrace();
				// Any failure is rethrown as a LASException carrying this message key and the
				// original message.
				ExceptionUtil.throwLASException("error.single_collection_index_creation", e.getMessage());
			} finally{
				// Exceptions from close are swallowed, so they never replace an exception already
				// thrown from the try block.
				try{
					insightReader.close();
					}catch (Exception e) {
					}
			}
		}
	}
	

	public void initReader() throws Exception {
		// A new context is built on every call, from the classpath resource "las-task.xml".
		ac = new ClassPathXmlApplicationContext("las-task.xml");
		
		exporter = (Exporter) ac.getBean("exporter");
		
		insightReader = (InsightReader) ac.getBean("insightReader");
		// For example, directoryPath "/data", prefix "p", institution "I1", collection 7 and vc
		// "V" give "/data/pI1-7-V.xml.zip". The directory is created if it is missing, and a null
		// directoryPath throws.
		File inputFile = FileHelper.createXMLZipFile(directoryPath, prefix, institutionId, collectionId, vcId);
		insightReader.setResource(inputFile);
	}
	
	public String toString() {
		return "Loader";
	}
	
}
