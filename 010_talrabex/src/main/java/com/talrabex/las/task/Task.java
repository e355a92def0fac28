package com.talrabex.las.task;

import com.talrabex.las.LASException;
import com.talrabex.las.task.field.SummaryField;
import com.talrabex.las.task.field.TitleField;
import com.talrabex.las.task.field.WhatField;
import com.talrabex.las.task.field.WhenField;
import com.talrabex.las.task.field.WhereField;
import com.talrabex.las.task.field.WhoField;
import com.talrabex.las.util.io.InsightReader;
import com.talrabex.las.util.io.InsightWriter;

import java.util.Date;
import java.util.Set;

import org.quartz.SchedulerFactory;

/**
 * 
 * Interface that defines the required parameters
 * for submitting a Task to the LAS Task Scheduler
 * 
 */

public interface Task {
	
	// Task status indicators
	String ACTIVE = "active";
	String DELETED = "deleted";
	/**
	 * These are the values meant for setStatus. The setter takes any string, so getStatus can
	 * return other values.
	 */
	String IN_PROGRESS = "in-progress";

	void setId(Long id);
	Long getId();
	
	/**
	 * Executes the Task.
	 * 
	 * @throws LASException
	 */
	void execute() throws LASException;
	
	/**
	 * Name of the Task
	 */	
	void setName(String name);
	String getName();
	
	/**
	 * Optional description of a Task
	 */
	void setDescription(String description);
	String getDescription();
	
	/**
	 * Targetted LAS server address
	 */
	void setTargetedServerAddress(String targettedServerAddress);
	void setTargetedServerPort(int targettedServerPort);
	String getTargetedServerAddress();
	int getTargettedServerPort();
	
	/**
	 * Targetted Insight server info
	 */
	void setInstitutionId(String institutionId);
	/**
	 * The collection id is a primitive long. Together with the string institution and vc ids it
	 * goes into the zip file name.
	 */
	void setCollectionId(long collectionId);
	void setVcId(String vcId);
	String getInstitutionId();
	long getCollectionId();
	String getVcId();
	
	/**
	 * Extracted metadata permission level
	 */
	void setLunaPermissionLevel(int lunaPermissionLevel);
	int getLunaPermissionLevel();
	
	/**
	 * Path to zipped XML files
	 */
	void setDirectoryPath(String directoryPath);
	/**
	 * Loader joins this directory with the prefix and ids to find its zip file. FileHelper creates
	 * the directory if it is missing.
	 */
	String getDirectoryPath();
	
	/**
	 * InsightWriter implementation
	 */
	void setInsightWriter(InsightWriter insightWriter);
	InsightWriter getInsightWriter();
	
	/**
	 * InsightReader implementation
	 */
	void setInsightReader(InsightReader insightReader);
	/**
	 * Loader takes a fresh reader from las-task.xml on every run.
	 */
	InsightReader getInsightReader();
	
	/**
	 * User credentials
	 */
	String getUserName();
	void setUserName(String userName);
	String getPassword();
	void setPassword(String password);
	
	/**
	 * User Luna Server address
	 */
	String getUserServerAddress();
	void setUserServerAddress(String userServerAddress);

	//Cron attributes
	void setCronExpression(String cronExpression);
	String getCronExpression();

	/**
	 * User permission level
	 */
	void setAccessLevel(String accessLevel);
	String getAccessLevel();
	
	/**
	 * User's group
	 */
	void setUserGroup(String userGroup);
	String getUserGroup();
	
	/**
	 * User's theme
	 */
	void setTheme(String theme);
	String getTheme();
	
	/**
	 * User's information indicator fields
	 */
	void setWhoFields(WhoField[] whoFields);
	/**
	 * Field.toStringArray turns these arrays into field names. It returns null, not an empty
	 * array, when given none.
	 */
	WhoField[] getWhoFields();
	
	void setWhatFields(WhatField[] whatFields);
	WhatField[] getWhatFields();
	
	void setWhereFields(WhereField[] whereFields);
	WhereField[] getWhereFields();
	
	void setWhenFields(WhenField[] whenFields);
	WhenField[] getWhenFields();
	
	void setTitleFields(TitleField[] titleFields);
	TitleField[] getTitleFields();
	
	void setSummaryFields(SummaryField[] summaryFields);
	SummaryField[] getSummaryFields();
	
	/**
	 * SchedulerFactory for the Quartz Scheduler
	 * @param schedulerFactory
	 */
	void setSchedulerFactory(SchedulerFactory schedulerFactory);
	SchedulerFactory getSchedulerFactory();
	
	/**
	 * A reference to the logs that belong to this task.
	 */
	void setTaskLogs(Set<TaskLog> taskLogs);
	Set<TaskLog> getTaskLogs();
	
	/**
	 * Chained Task reference
	 * 
	 * @param nextTask
	 */
	void setNextTask(Task nextTask);
	/**
	 * ArchiverLoader runs this task right after archiving and calls it without a null check, so it
	 * must be set there.
	 */
	Task getNextTask();
	
	/**
	 * Time the last time this task was run
	 * 
	 * @param lastRunTime
	 */
	public void setLastRunTime(Date lastRunTime);
	public Date getLastRunTime();
	
	/**
	 * Indicator of the last run status
	 * 
	 * @param lastRunStatus
	 */
	public void setLastRunStatus(String lastRunStatus);
	public String getLastRunStatus();
	
	/**
	 * Status of this Task
	 * 
	 * @param status
	 */
	public void setStatus(String status);
	public String getStatus();
	
}
