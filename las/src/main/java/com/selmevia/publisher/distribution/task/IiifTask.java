/*
 * Pairs the bean properties of a task (identity, target collection and uri, cron expression,
 * status and latest run) with execute, which runs its work, and with the set of IiifTaskLog
 * entries.
 */
package com.selmevia.publisher.distribution.task;

import java.util.Date;
import java.util.Set;

import org.quartz.SchedulerFactory;

/** A scheduled IIIF task: what it harvests (uri), into which collection, and its run state. */
public interface IiifTask {

	Long getId();
	void setId(Long id);
	String getName();
	void setName(String name);
	void execute();
	String getCollectionId();
	void setCollectionId(String id);
	String getCronExpression();
	void setCronExpression(String c);
	SchedulerFactory getSchedulerFactory();
	void setSchedulerFactory(SchedulerFactory theSchedulerFactory);
	Date getLastRunTime();
	void setLastRunTime(Date d);
	String getLastRunStatus();
	void setLastRunStatus(String s);
	String getStatus();
	void setStatus(String s);
	/**
	 * The logs are held as a Set of IiifTaskLog, so entries that are equal by equals are kept only
	 * once.
	 */
	Set<IiifTaskLog> getTaskLogs();
	void setTaskLogs(Set<IiifTaskLog> taskLogs);
	String getUri();
	void setUri(String uri);
	String getCollectionName();
	void setCollectionName(String name);
	String getInstitutionName();
	void setInstitutionName(String name);
	String getCollectionType();
	void setCollectionType(String collectionType);
}
