/*
 * Implements the resource-discovery task. It passes its single uri and its collection names to a
 * resource discovery DAO from the shared Spring context, and it takes the DAO's progress logs as
 * its own task logs. After that it runs any chained task. The DAO work runs under the lock shared
 * by all task types. Any exception is logged with the uri and rethrown, so chained tasks do not
 * run.
 */
package com.selmevia.publisher.distribution.task;

import com.selmevia.insight.core.dao.jdbc.JdbcResourceDiscoveryDao;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Transient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Entity
@DiscriminatorValue(value = "resource-discovery")
public class ResourceDiscovery extends AbstractIiifTask {
	
	private static final long serialVersionUID = 7537274737841571690L;
	/**
	 * Matches the DiscriminatorValue and is what toString and getTaskType return.
	 */
	public static final String taskType = "resource-discovery";

	@Transient
	protected final Log logger = LogFactory.getLog(getClass());
	
	protected String uri = null;
	
	protected String collectionName = null;
	
	protected String institutionName = null;
	
	protected String collectionType = null;
	
	/**
	 * Fetched from the "resourceDiscoveryDao" bean each time an instance is built, including JPA
	 * loads.
	 */
	@Transient
	protected JdbcResourceDiscoveryDao resourceDiscoveryDao =
	(JdbcResourceDiscoveryDao) applicationContext
	.getBean("resourceDiscoveryDao");
	
	public void execute() {
		logger.debug("ResourceDiscovery task execute(): ");
		// Holding the shared lock keeps this run and any IiifCollectionImport run from
		// overlapping, and it keeps the setters and the fetch together.
		synchronized(getLunaApiLock()) {
			try {
				List<String> list = new ArrayList<String>();
				// A null uri skips the fetch and leaves taskLogs unchanged.
				if (uri != null) {
					list.add(uri);
					resourceDiscoveryDao.setCollectionName(collectionName);
					resourceDiscoveryDao.setInstitutionName(institutionName);
					resourceDiscoveryDao.setCollectionType(collectionType);
					resourceDiscoveryDao.fetchExternalPublicContent(list);
					 taskLogs = resourceDiscoveryDao.getProgressLogs();
				}

			} catch (Exception e) {
				// The log line includes the uri, so a failed run can be matched to its source. The
				// rethrow leaves the monitor and skips the chained task.
				logger.error("Trouble running task: " + uri, e);
				throw(e);
			}
		}
		
		// Reached only after a successful run, with the lock already released.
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
