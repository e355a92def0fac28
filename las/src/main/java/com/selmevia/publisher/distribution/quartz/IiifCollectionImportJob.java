/*
 * Ties the collection-import task type to the shared job base: each createTask call gives a new
 * IiifCollectionImport, and getClassName names that class.
 */
package com.selmevia.publisher.distribution.quartz;

import com.selmevia.publisher.distribution.task.IiifCollectionImport;
import com.selmevia.publisher.distribution.task.IiifTask;

/** Runs "iiif-collection-import" tasks: imports an IIIF collection. */
public class IiifCollectionImportJob extends AbstractIiifQuartzJob {

	@Override
	public IiifTask createTask() {
		return new IiifCollectionImport();
	}

	@Override
	public String getClassName() {
		return "IiifCollectionImport";
	}
}
