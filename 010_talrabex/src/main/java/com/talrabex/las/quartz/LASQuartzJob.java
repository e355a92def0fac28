package com.talrabex.las.quartz;

import com.talrabex.las.LASException;
import com.talrabex.las.task.Task;

import java.util.Date;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionException;

/**
 * A Quartz job that executes an LAS task and records its history.
 */

public interface LASQuartzJob extends Job
{
  /**
   * Runs the current task; getTask must not be null, so a task has to be loaded or set first.
   */
  public void execute() throws LASException;
  /**
   * Loads or creates the task named in the data map, runs it, and logs the run with successCode as
   * its result.
   */
  public void execute(JobDataMap dataMap, String successCode) throws JobExecutionException;
  public Task getTask();
  public void setTask(Task theTask);
  /**
   * Used as the entity name in the HQL lookup by task name.
   */
  public String getClassName();

  /**
   * record a task history whether or not the given task fails or succeeds.
   * If the given taskStatus is "active", the task fields are
   * reloaded from the data map as well.
   *
   * @param dataMap       the JobDataMap in which the task object is contained
   * @param taskStatus    the task status
   * @param taskResult    the status of execution
   * @param startTime     the beginning time of execution
   * @param endTime       the ending time of execution
   * @throws LASException if the task or task log cannot be recorded
   */
  public void record(JobDataMap dataMap,
                     String taskStatus,
                     String taskResult,
                     Date startTime,
                     Date endTime)
  throws LASException;
}
