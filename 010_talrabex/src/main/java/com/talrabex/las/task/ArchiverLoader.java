package com.talrabex.las.task;

import com.talrabex.las.LASException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Archives the zipped file
 * Loads the contents of the zipped file into Insight
 * 
 */
public class ArchiverLoader extends Archiver {
	/**
	 * Generated serial version UID
	 */
	public static final long serialVersionUID = 293L;
	
	
	protected final Log logger = LogFactory.getLog(getClass());

	
	
	public ArchiverLoader() {
	}
	/**
	 * Archives through the superclass first; the chained task runs only when that returns without
	 * throwing, and it must already be set.
	 */
	public void execute() throws LASException {
		super.execute();
		
		// run the chained task after archiving
		Task nextTask = getNextTask();
		nextTask.execute();
		
	}

	public String toString() {
		return "ArchiverLoader";
	}
}
