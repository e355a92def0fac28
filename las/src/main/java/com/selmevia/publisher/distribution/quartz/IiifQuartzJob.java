/*
 * Adds three things to the Quartz Job: an entry that runs from a data map directly, record calls
 * that store a run's status and times, and access to the task.
 */
package com.selmevia.publisher.distribution.quartz;

import com.selmevia.publisher.distribution.IiifException;
import com.selmevia.publisher.distribution.task.IiifTask;

import java.util.Date;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionException;

/** A Quartz job that runs an IIIF task and records its runs. */
public interface IiifQuartzJob extends Job {

	/**
	 * IiifQuartzSchedulerService calls this for its immediate runs, passing runForced as true and
	 * the success code run-immediately-completed.
	 */
	void execute(JobDataMap dataMap, String successCode, boolean runForced) throws JobExecutionException;

	void record(JobDataMap dataMap, String taskStatus, String taskResult, Date startTime, Date endTime,
	        String notes) throws IiifException;

	void record(JobDataMap dataMap, String taskStatus, String taskResult, Date startTime, Date endTime)
	        throws IiifException;

	IiifTask getTask();

	void setTask(IiifTask task);

	String getClassName();
}
