/*
 * Schedules, reschedules and deletes recurring tasks on a Quartz scheduler, with the job class
 * chosen by task type. Every scheduling entry point leads into schedule. It derives a job name,
 * builds a CronTrigger and a JobDetail that carries the task's settings, and registers both. It
 * then records the outcome through a fresh instance of the job class and may also start the task
 * at once on its own thread. Job group, trigger and trigger group names are all built from the one
 * job name, so deleteSchedule can find a job again from the task name alone. The scheduler, cron
 * service and query service start null and must be injected through the setters before any
 * scheduling or deletion call.
 */
package com.talrabex.las.quartz;

import com.talrabex.las.LASException;
import com.talrabex.las.command.SchedulerInformation;
import com.talrabex.las.service.CronService;
import com.talrabex.las.service.QueryService;
import com.talrabex.las.service.SchedulerService;
import com.talrabex.las.task.AbstractTask;
import com.talrabex.las.util.ExceptionUtil;
import com.talrabex.las.util.quartz.QuartzDataMapper;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.CronExpression;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;

public class LASQuartzSchedulerService implements SchedulerService {

    protected final Log logger = LogFactory.getLog(getClass());

    protected Scheduler scheduler = null;
    protected CronService cronService = null;
    protected QueryService queryService = null;

    /**
     * Public deletion passes reschedule=false, so the deletion is recorded and the task's lock is
     * released.
     */
    public boolean deleteSchedule(SchedulerInformation sInfo)
        throws LASException
    {
        return deleteSchedule(sInfo, false);
    }

    /**
     * Removes the job named after the task and returns the result of Quartz's deleteJob. An unset
     * task name is looked up by task ID and written back into sInfo. With reschedule true, as when
     * schedule calls this, nothing is recorded and the lock is kept, because the same task is
     * added again right away. A job missing from the scheduler raises a LASException rather than
     * returning false.
     */
    protected boolean deleteSchedule(SchedulerInformation sInfo, boolean reschedule)
        throws LASException
    {
        boolean isDeleted = false;
        Date startTime = new Date();
        String jobName = sInfo.getTaskName();

        if (jobName == null) {
            jobName = this.queryService.getTaskName(sInfo.getTaskId());
            sInfo.setTaskName(jobName);
        }

        // Must match the group name built in schedule, or getJobDetail finds nothing.
        String groupName = "jobGroup-"+jobName;
        try {
            JobDetail scheduledJobDetail = scheduler.getJobDetail(jobName, groupName);
            if (scheduledJobDetail != null) {
                isDeleted = scheduler.deleteJob(jobName, groupName);
                LASQuartzJob lasQuartzJob = null;
                if (isDeleted && !reschedule) {
                        // record task deletion
                        lasQuartzJob = (LASQuartzJob)scheduledJobDetail.getJobClass().newInstance();
                        lasQuartzJob.record(scheduledJobDetail.getJobDataMap(), "deleted", "deleted", startTime, new Date());

                        // remove task ID from the locking list
                        int endIndex = jobName.lastIndexOf('-');
                        // The lock key is the job name up to its last hyphen. For a name built by
                        // schedule this strips the millisecond suffix: '7-42-3-1000' gives
                        // '7-42-3'. A name with no hyphen makes substring throw, and that is
                        // reported as error.delete-scheduled-job.
                        String lock = jobName.substring(0, endIndex);
                        AbstractTask.removeTaskLock(lock);
                }

            } else {
                ExceptionUtil.throwLASException("error.specified-job-does-not-exist-for-delete");
            }
        } catch (LASException le) {
            // Rethrown as is, so the does-not-exist error is not rewrapped by the generic handler
            // below.
            throw le;
        } catch (SchedulerException se) {
            // Quartz failures and any other exception, such as one from newInstance or from the
            // lock-key substring, are reported under the same message key.
            se.printStackTrace();

            ExceptionUtil.throwLASException("error.delete-scheduled-job", se.getMessage());
        } catch (Exception e) {
            e.printStackTrace();

            ExceptionUtil.throwLASException("error.delete-scheduled-job", e.getMessage());
        }

        return isDeleted;
    }

    public Scheduler getScheduler() {

        return this.scheduler;
    }

    /**
     * Dispatches on task type to the matching schedule method with reschedule true. A type that
     * matches none of the three returns false without touching the scheduler.
     */
    public boolean reschedule(SchedulerInformation sInfo) throws LASException {
        boolean rescheduled = false;

        SchedulerInformation.TaskType taskType = sInfo.getTaskType();
        if (SchedulerInformation.TaskType.ARCHIVER_LOADER.equals(taskType)) {
            rescheduled = scheduleArchiverLoader(sInfo, true) != null;
        } else if (SchedulerInformation.TaskType.ARCHIVER.equals(taskType)) {
            rescheduled = scheduleArchiver(sInfo, true) != null;
        } else if (SchedulerInformation.TaskType.LOADER.equals(taskType)) {
            rescheduled = scheduleLoader(sInfo, true) != null;
        }

        return rescheduled;
    }

    /**
     * Copies the task's connection, collection, metadata-field and schedule settings into the job
     * data map under fixed keys, which the job classes and the recording step read back.
     * Collection ID and the two boolean flags are stored as strings.
     */
    protected JobDetail createJobDetail(String jobDetailStr, String jobGroupStr, SchedulerInformation sInfo,
                                        Class<?> lasQuartzJobClass)
    {
        JobDetail jobDetail = new JobDetail(jobDetailStr, jobGroupStr, lasQuartzJobClass);
        JobDataMap dataMap = jobDetail.getJobDataMap();

        // add all basic task properties
        dataMap.put("TASK_NAME", jobDetailStr);
        dataMap.put("DESCRIPTION", sInfo.getDescription());
        dataMap.put("DIRECTORY_PATH", sInfo.getDirectoryPath());
        dataMap.put("USER_MANAGER_ADDRESS", sInfo.getUserServerAddress());
        dataMap.put("USER_NAME", sInfo.getUserName());
        dataMap.put("PASSWORD", sInfo.getPassword());
        dataMap.put("INSTITUTION_ID", sInfo.getInstitutionId());
        dataMap.put("COLLECTION_ID", Long.toString(sInfo.getCollectionId()));
        dataMap.put("VC_ID", sInfo.getVcId());
        dataMap.put("THEME", sInfo.getTheme());
        dataMap.put("ACCESS_LEVEL", sInfo.getAccessLevel());
        dataMap.put("USER_GROUP", sInfo.getUserGroup());

        // add where field names array as a collection
        QuartzDataMapper.populateArrayField(dataMap, "WHERE_FIELD",
                                            sInfo.getWhereFields());

        // add what field as a collection
        QuartzDataMapper.populateArrayField(dataMap, "WHAT_FILED",
                                            sInfo.getWhatFields());

        // add when field as a collection
        QuartzDataMapper.populateArrayField(dataMap, "WHEN_FIELD",
                                            sInfo.getWhenFields());

        // add who field as a collection
        QuartzDataMapper.populateArrayField(dataMap, "WHO_FIELD",
                                            sInfo.getWhoFields());

        // add summary field as a collection
        QuartzDataMapper.populateArrayField(dataMap, "SUMMARY_FIELD",
                                            sInfo.getSummaryFields());

        // add title field as a collection
        QuartzDataMapper.populateArrayField(dataMap, "TITLE_FIELD",
                                            sInfo.getTitleFields());

        // add schedule options
        dataMap.put("SECONDS", sInfo.getSeconds());
        dataMap.put("MINUTES", sInfo.getMinutes());
        dataMap.put("HOURS", sInfo.getHours());
        dataMap.put("WEEK", Boolean.toString(sInfo.isWeekly()));
        dataMap.put("MONTH", sInfo.getMonth());
        dataMap.put("DAY_OF_MONTH", sInfo.getDayOfMonth());
        dataMap.put("DAY_OF_WEEK", sInfo.getDayOfWeek());
        dataMap.put("CRON_EXPRESSION", sInfo.getCronExpression());
        dataMap.put("RUN_SCHEDULED_TASK_IMMEDIATELY",
                    Boolean.toString(sInfo.isRunScheduledTaskImmediately()));

        return jobDetail;
    }

    /**
     * Builds a trigger bound to the given job name and group. If sInfo has no cron expression yet,
     * the cron service fills one in on sInfo from its schedule fields. Because schedule calls this
     * before createJobDetail, the filled-in expression also lands in CRON_EXPRESSION of the data
     * map.
     */
    protected CronTrigger createCronTrigger(String cronTriggerStr, String triggerGroupStr, String jobDetailStr,
                                            String jobGroupStr, SchedulerInformation sInfo)
        throws LASException
    {
        CronTrigger cronTrigger = new CronTrigger(cronTriggerStr, triggerGroupStr, jobDetailStr, jobGroupStr);
        try {
            if (sInfo.getCronExpression() == null) {
                this.cronService.populateCronExpression(sInfo);
            }

            // A malformed expression throws ParseException here, which is logged and turned into a
            // LASException.
            CronExpression cexp = new CronExpression(sInfo.getCronExpression());
            cronTrigger.setCronExpression(cexp);
        } catch (ParseException e) {
            logger.error("e.getMessage: "+e.getMessage());
            logger.error("e.localizedmsg: "+e.getLocalizedMessage());
            logger.error("e.cause: "+e.getCause());

            ExceptionUtil.throwLASException("error.cron-expression", e.getMessage());
        }

        return cronTrigger;
    }

    /**
     * A reschedule keeps the existing name, taken from sInfo or looked up by task ID, so the old
     * job can be found and replaced. A new task gets institution-collection-vc plus the current
     * millis, for example '7-42-3' and 1000 give '7-42-3-1000'.
     */
    protected String getJobName(boolean reschedule, SchedulerInformation sInfo, String tciStr, long timeMillis)
        throws LASException
    {
        String jobName = null;
        if (reschedule) {
            jobName = sInfo.getTaskName();
            if (jobName == null) {
                jobName = this.queryService.getTaskName(sInfo.getTaskId());
            }
        } else {
            // this is a new scheduler task, generate a new name
            jobName = tciStr + "-" + timeMillis;
        }

        return jobName;
    }

    /**
     * Creates or replaces the Quartz job for sInfo and returns its job name, which is also stored
     * in sInfo. The trigger is built first, so a bad cron expression fails before anything is
     * deleted or added.
     */
    protected String schedule(SchedulerInformation sInfo, Class<?> lasQuartzJobClass, boolean reschedule)
        throws LASException
    {
        Date startTime = new Date();
        String tciStr = sInfo.getInstitutionId()
                        + "-"
                        + sInfo.getCollectionId()
                        + "-"
                        + sInfo.getVcId();
        // The millisecond timestamp keeps the names of new tasks for the same institution,
        // collection and VC apart.
        long timeMillis = System.currentTimeMillis();

        // get Job name
        String jobName = getJobName(reschedule, sInfo, tciStr, timeMillis);
        sInfo.setTaskName(jobName);

        // generate job group name
        String jobGroupStr = "jobGroup-"+jobName;

        // generate cron trigger name
        String cronTriggerStr = "cronTrigger-"+jobName;

        // generate trigger group
        String triggerGroupStr = "triggerGroup-"+jobName;

        try {
            // check if the specified job is already in the scheduler
            JobDetail scheduledJobDetail = scheduler.getJobDetail(jobName, jobGroupStr);

            CronTrigger cronTrigger = createCronTrigger(cronTriggerStr, triggerGroupStr, jobName, jobGroupStr, sInfo);

            JobDetail jobDetail = null;
            LASQuartzJob lasQuartzJob = null;
            // When a job of this name already exists and this is not a reschedule, nothing is
            // added or recorded.
            if ((scheduledJobDetail == null) || reschedule) {
                jobDetail = createJobDetail(jobName, jobGroupStr, sInfo, lasQuartzJobClass);

                if (reschedule) {
                    // this is to reschedule an existing task to run
                    // delete the old task
                    deleteSchedule(sInfo, true);
                }

                // Scheduling comes after the deletion so the new job can reuse the same name and
                // group without a clash.
                scheduler.scheduleJob(jobDetail, cronTrigger);

                String taskResult = reschedule? "rescheduled" : "scheduled";

                // record this add job entry
                lasQuartzJob = (LASQuartzJob)jobDetail.getJobClass().newInstance();
                // Status 'active' with result 'scheduled' or 'rescheduled' is written through this
                // instance, which is also the one handed to runTaskImmediately.
                lasQuartzJob.record(jobDetail.getJobDataMap(), "active", taskResult, startTime, new Date());
            }

            // The scheduler is started on first use; later calls leave an already started
            // scheduler as it is.
            if (!scheduler.isStarted()) {
                scheduler.start();
            }

            // The immediate run is extra to the cron firings and runs on its own thread, so it
            // does not delay the return.
            if (sInfo.isRunScheduledTaskImmediately()) {
                runTaskImmediately(lasQuartzJob, jobDetail.getJobDataMap(), "run-immediately-completed");
            }
        } catch (LASException le) {
            throw le;
        } catch (SchedulerException se) {
            se.printStackTrace();

            ExceptionUtil.throwLASException("error.schedule", se.getMessage());
        } catch (Exception e) {
            e.printStackTrace();

            ExceptionUtil.throwLASException("error.schedule", e.getMessage());
        }

        // Waiting a millisecond makes it unlikely that a following call on this thread reads the
        // same currentTimeMillis for its job name.
        try {
            // brief pause before returning
            Thread.sleep(1);
        } catch (InterruptedException ie) {
            // do nothing
        }

        return jobName;
    }

    /**
     * The single-argument overloads schedule a new task; reschedule uses the boolean overloads.
     */
    public String scheduleArchiver(SchedulerInformation sInfo)
        throws LASException
    {
        return scheduleArchiver(sInfo, false);
    }

    public String scheduleArchiver(SchedulerInformation sInfo, boolean reschedule)
        throws LASException
    {
        return schedule(sInfo, LASQuartzArchiverJob.class, reschedule);
    }

    public String scheduleArchiverLoader(SchedulerInformation sInfo)
        throws LASException
    {
        return scheduleArchiverLoader(sInfo, false);
    }

    public String scheduleArchiverLoader(SchedulerInformation sInfo, boolean reschedule)
        throws LASException
    {
        return schedule(sInfo, LASQuartzArchiverLoaderJob.class, reschedule);
    }

    public String scheduleLoader(SchedulerInformation sInfo)
        throws LASException
    {
        return scheduleLoader(sInfo, false);
    }

    public String scheduleLoader(SchedulerInformation sInfo, boolean reschedule)
        throws LASException
    {
        return schedule(sInfo, LASQuartzLoaderJob.class, reschedule);
    }

    /**
     * These setters are the only way the collaborators get set.
     */
    public void setScheduler(Scheduler theScheduler) {
        this.scheduler = theScheduler;
    }

    public QueryService getQueryService() {
        return queryService;
    }

    public void setQueryService(QueryService queryService) {
        this.queryService = queryService;
    }

    public void setCronService(CronService theCronService) {
        this.cronService = theCronService;
    }

    public CronService getCronService() {
        return this.cronService;
    }

    /**
     * Run this newly created task immediately when it is created
     */
    protected void runTaskImmediately(LASQuartzJob lasQuartzJob, JobDataMap jobDataMap, String resultCode) {
        // The job runs once on a new thread outside Quartz's thread pool, with the given result
        // code and the job's data map. The helper drops any exception it throws.
        RunImmediatelyHelper helper = new RunImmediatelyHelper(lasQuartzJob);
        helper.setJobDataMap(jobDataMap);
        helper.setResultCode(resultCode);

        Thread thread = new Thread(helper);
        thread.start();
    }
}
