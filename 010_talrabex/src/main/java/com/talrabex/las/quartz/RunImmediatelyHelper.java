/*
 * Adapts one LASQuartzJob to Runnable so its execute runs once with a data map and result code on
 * the running thread. The setters must be called before the thread starts.
 */
package com.talrabex.las.quartz;

import org.quartz.JobDataMap;

public class RunImmediatelyHelper implements Runnable {

    protected LASQuartzJob lasQuartzJob = null;
    /**
     * Both stay null until set; run passes them to execute as they are.
     */
    protected JobDataMap jobDataMap = null;
    protected String resultCode = null;

    public RunImmediatelyHelper(LASQuartzJob theLasQuartzJob) {
        this.lasQuartzJob = theLasQuartzJob;
    }

    public void run() {
        try {
            lasQuartzJob.execute(jobDataMap, resultCode);
        } catch (Exception e) {
            // ignore the error and stop processing
        }
    }

    public void setJobDataMap(JobDataMap map) {
        this.jobDataMap = map;
    }

    public JobDataMap getJobDataMap() {
        return this.jobDataMap;
    }

    public void setResultCode(String code) {
        this.resultCode = code;
    }

    public String getResultCode() {
        return this.resultCode;
    }
}
