/*
 * Implements the iiif-collection-import task. When executed, it passes its one uri and its
 * collection, institution and type names to a collection DAO taken from the shared Spring context.
 * It then replaces its task logs with the DAO's progress logs and finally runs any chained task.
 * The DAO work happens while holding the lock shared by all task types.
 */
package com.selmevia.publisher.distribution.task;

import com.selmevia.insight.core.dao.jdbc.JdbcIiifCollectionsDao;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Transient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Entity
@DiscriminatorValue(value = "iiif-collection-import")
public class IiifCollectionImport
extends AbstractIiifTask {
	
	private static final long serialVersionUID = 8141336375176599834L;

	/**
	 * Matches the DiscriminatorValue, and toString returns it, so getTaskType yields this string.
	 */
	public static final String taskType = "iiif-collection-import";

	@Transient
	protected final Log logger = LogFactory.getLog(getClass());

	protected String uri = null;
	
	protected String collectionName = null;
	
	protected String institutionName = null;
	
	protected String collectionType = null;
	
	/**
	 * Looked up on every construction, including when JPA instantiates a loaded row.
	 */
	@Transient
	protected JdbcIiifCollectionsDao iiifCollectionImportDao =
	(JdbcIiifCollectionsDao) applicationContext.getBean("iiifCollectionDao");
	
	public void execute() {
		logger.debug("IiifCollectionImport task execute(): ");

		// Setting the DAO names and calling fetch stay inside one lock, so no other task's run can
		// interleave between these steps.
		synchronized(getLunaApiLock()) {
			List<String> list = new ArrayList<String>();
			// With a null uri, nothing is fetched and taskLogs keeps its previous value, but the
			// next task still runs.
			if (uri != null) {
				list.add(uri);
				iiifCollectionImportDao.setCollectionName(collectionName);
				iiifCollectionImportDao.setInstitutionName(institutionName);
				iiifCollectionImportDao.setCollectionType(collectionType);
				iiifCollectionImportDao.fetchExternalPublicContent(list);
				
				// Replaces the whole set rather than adding to it.
				taskLogs = iiifCollectionImportDao.getProgressLogs();
			}
		}
		
		// Runs after the lock is released; if the fetch threw, this line is not reached and the
		// chain stops here.
		if (nextTask != null)
		nextTask.execute();
	}

	public String toString() {
		return taskType;
	}
	
	@Override
	public String getUri() {
		return uri;
	}
	
	@Override
	public void setUri(String uri) {
		this.uri = uri;		
	}
	
	public String getCollectionName() {
		return collectionName;
	}
	
	public void setCollectionName(String name) {
		collectionName = name;		
	}
	
	public String getInstitutionName() {
		return institutionName;
	}
	
	public void setInstitutionName(String name) {
		institutionName = name;
	}
	
	public String getCollectionType() {
		return collectionType;
	}
	
	public void setCollectionType(String collectionType) {
		this.collectionType = collectionType;
	}
}
