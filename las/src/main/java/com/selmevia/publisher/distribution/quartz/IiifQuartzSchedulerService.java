/*
 * Turns an IiifSchedulerInfo into a Quartz job and cron trigger, and records each scheduled,
 * rescheduled or deleted event through a fresh instance of the job class. It can also start the
 * task at once on a separate thread. Failures surface as LASException codes: error.cron-expression
 * for a missing or unparsable expression, and error.schedule or error.delete-scheduled-job for the
 * rest.
 */
package com.selmevia.publisher.distribution.quartz;

import com.talrabex.las.LASException;
import com.talrabex.las.util.ExceptionUtil;
import com.selmevia.publisher.distribution.IiifSchedulerInfo;
import com.selmevia.publisher.distribution.task.AbstractIiifTask;
import com.selmevia.publisher.distribution.task.IiifCollectionImport;
import com.selmevia.publisher.distribution.task.ResourceDiscovery;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.CronExpression;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;

/**
 * Schedules, reschedules and deletes IIIF tasks in Quartz. A task's job and trigger are keyed by
 * the task name, which is both their name and their group (as IiifQuartzQueryService looks them
 * up); the job class follows the task type.
 */
public class IiifQuartzSchedulerService {

	protected final Log logger = LogFactory.getLog(getClass());

	protected Scheduler scheduler = null;
	protected IiifQuartzQueryService queryService = null;

	public String schedule(IiifSchedulerInfo sInfo) throws LASException {
		return schedule(sInfo, false);
	}

	public String reschedule(IiifSchedulerInfo sInfo) throws LASException {
		return schedule(sInfo, true);
	}

	public boolean deleteSchedule(IiifSchedulerInfo sInfo) throws LASException {
		return deleteSchedule(sInfo, false);
	}

	/**
	 * Only the two known task types map to job classes; any other type raises error.schedule
	 * before a trigger is built.
	 */
	protected Class<? extends AbstractIiifQuartzJob> getJobClass(String taskType) throws LASException {
		if (ResourceDiscovery.taskType.equals(taskType)) {
			return ResourceDiscoveryJob.class;
		} else if (IiifCollectionImport.taskType.equals(taskType)) {
			return IiifCollectionImportJob.class;
		}
		ExceptionUtil.throwLASException("error.schedule", "unknown task type " + taskType);
		return null;
	}

	/**
	 * When sInfo carries no name, the name is looked up by task id and stored back, so the
	 * deleteSchedule call inside a reschedule reuses it.
	 */
	protected String getJobName(IiifSchedulerInfo sInfo) throws LASException {
		String jobName = sInfo.getTaskName();
		if (jobName == null) {
			jobName = queryService.getTaskName(sInfo.getTaskId());
			sInfo.setTaskName(jobName);
		}
		return jobName;
	}

	/**
	 * The trigger, its expression and the job detail are all built before any existing job is
	 * removed, so an unparsable expression leaves the current schedule untouched.
	 */
	protected String schedule(IiifSchedulerInfo sInfo, boolean reschedule) throws LASException {
		Date startTime = new Date();
		String jobName = getJobName(sInfo);
		try {
			Class<? extends AbstractIiifQuartzJob> jobClass = getJobClass(sInfo.getTaskType());
			if (sInfo.getCronExpression() == null) {
				ExceptionUtil.throwLASException("error.cron-expression");
			}
			CronTrigger cronTrigger = new CronTrigger(jobName, jobName, jobName, jobName);
			cronTrigger.setCronExpression(new CronExpression(sInfo.getCronExpression()));

			JobDetail jobDetail = new JobDetail(jobName, jobName, jobClass);
			populateDataMap(jobDetail.getJobDataMap(), jobName, sInfo);

			// A reschedule removes the old job with reschedule set to true, which skips its
			// deleted record and keeps the task lock; when there is no old job, it acts as a first
			// schedule. A plain schedule of an existing name fails in scheduleJob and comes out as
			// error.schedule.
			if (reschedule && scheduler.getJobDetail(jobName, jobName) != null) {
				deleteSchedule(sInfo, true);
			}
			scheduler.scheduleJob(jobDetail, cronTrigger);

			// A separate instance of the job class writes the scheduled or rescheduled record from
			// the job's own data map.
			AbstractIiifQuartzJob job = jobClass.newInstance();
			job.record(jobDetail.getJobDataMap(), sInfo.getStatus(), reschedule ? "rescheduled" : "scheduled",
			        startTime, new Date());

			// The first schedule also starts the scheduler.
			if (!scheduler.isStarted()) {
				scheduler.start();
			}
			if (sInfo.isRunScheduledTaskImmediately()) {
				runTaskImmediately(jobClass.newInstance(), jobDetail.getJobDataMap());
			}
		} catch (LASException le) {
			throw le;
		} catch (java.text.ParseException pe) {
			ExceptionUtil.throwLASException("error.cron-expression", pe.getMessage());
		} catch (Exception e) {
			logger.error("schedule(..)", e);
			ExceptionUtil.throwLASException("error.schedule", e.getMessage());
		}
		return jobName;
	}

	/**
	 * Everything the job reads back at run time goes into its data map, and the boolean values are
	 * stored as the strings true or false.
	 */
	protected void populateDataMap(JobDataMap dataMap, String jobName, IiifSchedulerInfo sInfo) {
		dataMap.put(IiifSchedulerInfo.TASK_NAME, jobName);
		dataMap.put(IiifSchedulerInfo.TASK_TYPE, sInfo.getTaskType());
		dataMap.put(IiifSchedulerInfo.DESCRIPTION, sInfo.getDescription());
		dataMap.put(IiifSchedulerInfo.URI, sInfo.getUri());
		dataMap.put(IiifSchedulerInfo.COLLECTION_ID, sInfo.getCollectionId());
		dataMap.put(IiifSchedulerInfo.COLLECTION_NAME, sInfo.getCollectionName());
		dataMap.put(IiifSchedulerInfo.INSTITUTION_NAME, sInfo.getInstitutionName());
		dataMap.put(IiifSchedulerInfo.COLLECTION_TYPE, sInfo.getCollectionType());
		dataMap.put(IiifSchedulerInfo.STATUS, sInfo.getStatus());
		dataMap.put(IiifSchedulerInfo.CRON_EXPRESSION, sInfo.getCronExpression());
		dataMap.put("SECONDS", sInfo.getSeconds());
		dataMap.put("MINUTES", sInfo.getMinutes());
		dataMap.put("HOURS", sInfo.getHours());
		dataMap.put("WEEK", Boolean.toString(sInfo.isWeekly()));
		dataMap.put("MONTH", sInfo.getMonth());
		dataMap.put("DAY_OF_MONTH", sInfo.getDayOfMonth());
		dataMap.put("DAY_OF_WEEK", sInfo.getDayOfWeek());
		dataMap.put(IiifSchedulerInfo.RUN_SCHEDULED_TASK_IMMEDIATELY,
		        Boolean.toString(sInfo.isRunScheduledTaskImmediately()));
	}

	/**
	 * A missing job is reported as error.specified-job-does-not-exist-for-delete. Only a plain
	 * delete writes the deleted record and removes the task lock; the reschedule path keeps both
	 * for the job that replaces it.
	 */
	protected boolean deleteSchedule(IiifSchedulerInfo sInfo, boolean reschedule) throws LASException {
		boolean isDeleted = false;
		Date startTime = new Date();
		String jobName = getJobName(sInfo);
		try {
			JobDetail scheduledJobDetail = scheduler.getJobDetail(jobName, jobName);
			if (scheduledJobDetail == null) {
				ExceptionUtil.throwLASException("error.specified-job-does-not-exist-for-delete");
			}
			isDeleted = scheduler.deleteJob(jobName, jobName);
			if (isDeleted && !reschedule) {
				// The job class is taken from the stored detail, so the record is written by the
				// job's own type.
				IiifQuartzJob job = (IiifQuartzJob) scheduledJobDetail.getJobClass().newInstance();
				job.record(scheduledJobDetail.getJobDataMap(), "deleted", "deleted", startTime, new Date());
				AbstractIiifTask.removeTaskLock(jobName);
			}
		} catch (LASException le) {
			throw le;
		} catch (Exception e) {
			logger.error("deleteSchedule(..)", e);
			ExceptionUtil.throwLASException("error.delete-scheduled-job", e.getMessage());
		}
		return isDeleted;
	}

	/** Runs the task now on its own thread; its outcome goes to the task log. */
	protected void runTaskImmediately(final IiifQuartzJob job, final JobDataMap dataMap) {
		// Runs apart from the Quartz trigger and the caller's thread. Any failure is only logged,
		// and the thread is named after the task so its log lines can be traced.
		new Thread(new Runnable() {
			public void run() {
				try {
					job.execute(dataMap, "run-immediately-completed", true);
				} catch (Exception e) {
					logger.error("run-immediately", e);
				}
			}
		}, "iiif-run-" + dataMap.getString(IiifSchedulerInfo.TASK_NAME)).start();
	}

	public Scheduler getScheduler() { return scheduler; }
	public void setScheduler(Scheduler scheduler) { this.scheduler = scheduler; }
	public IiifQuartzQueryService getQueryService() { return queryService; }
	public void setQueryService(IiifQuartzQueryService queryService) { this.queryService = queryService; }
}
