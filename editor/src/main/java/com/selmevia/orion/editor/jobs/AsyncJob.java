package com.selmevia.orion.editor.jobs;

import java.util.List;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * The Quartz job of Editor.registerEvent(name, jobs): runs the tasks of its "JOBS" entry one after
 * the other, each writing to the job's log <java.io.tmpdir>/editor-jobs/<name>-<id>.log.
 */
public class AsyncJob implements Job {

    @SuppressWarnings("unchecked")
    public void execute(JobExecutionContext context) throws JobExecutionException {
        LogObject logObj = new LogObject(System.getProperty("java.io.tmpdir") + "/editor-jobs", context.getJobDetail().getName(), false);
        for (GenericTask task : (List<GenericTask>) context.getJobDetail().getJobDataMap().get("JOBS")) {
            try {
                task.execute(logObj);
            } catch (Exception e) {
                logObj.log("failed: " + e);
                throw new JobExecutionException(e);
            }
        }
    }
}
