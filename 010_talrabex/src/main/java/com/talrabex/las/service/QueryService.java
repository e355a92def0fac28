package com.talrabex.las.service;

import com.talrabex.las.LASException;
import com.talrabex.las.command.SchedulerInformation;
import com.talrabex.las.command.TaskLogQuery;
import com.talrabex.las.command.TaskQuery;
import com.talrabex.las.task.Task;
import com.talrabex.las.task.TaskLog;

import java.util.List;

import org.quartz.Scheduler;

/**
 * Lookups of scheduled Tasks and their TaskLogs, by query object, by ID, by name, or as pages of
 * results; every method reports failure as LASException.
 */
public interface QueryService {

    /**
     * Gets a Task.
     */
    public Task getScheduledTask(TaskQuery criteria) throws LASException;

    /**
     * Gets a list of Tasks matching the criteria.
     * @param criteria
     * @return a list of Tasks matching the criteria
     */
    public List<Task> getScheduledTaskList(TaskQuery criteria) throws LASException;

    /**
     * Gets a Task.
     * @param taskId
     * @return a Task
     * @throws com.talrabex.las.LASException
     */
    public Task getScheduledTask(Long taskId) throws LASException;

    /**
     * Gets the SchedulerInformation for the task.
     * @param taskName
     * @return the SchedulerInformation for the task
     * @throws com.talrabex.las.LASException
     */
    public SchedulerInformation getTaskSchedulerInformation(String taskName) throws LASException;

    /**
     * Gets the SchedulerInformation for the Task.
     * @param taskId
     * @return the SchedulerInformation for the task
     * @throws com.talrabex.las.LASException
     */
    public SchedulerInformation getTaskSchedulerInformation(Long taskId) throws LASException;

    /**
     * Gets the list of Tasks.
     * @param firstResult
     * @param maxResults
     * @param includeHistory
     * @return the list of Tasks
     * @throws com.talrabex.las.LASException
     */
    public List<Task> getScheduledTaskList(Integer firstResult,
    									   Integer maxResults,
    									   boolean includeHistory) throws LASException;

    /**
     * Gets a sorted list of Tasks.
     * @param firstResult
     * @param maxResults
     * @param includeHistory
     * @param sortColumn
     * @param isAscending
     * @return a sorted list of Tasks
     */
    public List<Task> getScheduledTaskList(Integer firstResult,
                                           Integer maxResults,
                                           boolean includeHistory,
                                           String sortColumn,
                                           boolean isAscending) throws LASException;
    
    /**
     * Counts scheduled tasks; includeHistory is passed the same way as in the paged
     * getScheduledTaskList overloads.
     */
    public int getNumberScheduledTasks(boolean includeHistory) throws LASException;

    /**
     * Gets a TaskLog.
     * @param criteria
     * @return a Task Log
     * @throws com.talrabex.las.LASException
     */
    public TaskLog getTaskLog(TaskLogQuery criteria) throws LASException;

    /**
     * Gets a TaskLog by its ID.
     */
    public TaskLog getTaskLog(Long taskLogId) throws LASException;

    /**
     * Gets a simple List of TaskLogs matching the criteria
     * @param criteria
     * @return a simple List of TaskLogs matching the criteria
     * @throws com.talrabex.las.LASException
     */
    public List<TaskLog> getTaskLogList(TaskLogQuery criteria) throws LASException;

    /**
     * Gets a List of TaskLogs.
     * @param firstResult
     * @param maxResults
     * @param taskId
     * @param collectionId
     * @return a List of TaskLogs
     * @throws com.talrabex.las.LASException
     */
    public List<TaskLog> getTaskLogList(Integer firstResult,
                                        Integer maxResults,
                                        Long taskId,
                                        Long collectionId) throws LASException;

    /**
     * Gets a List of TaskLogs using sorting.
     * @param firstResult
     * @param maxResults
     * @param taskId
     * @param collectionId
     * @param sortColumn
     * @param isAscending
     * @return a List of TaskLogs using sorting
     * @throws com.talrabex.las.LASException
     */
    public List<TaskLog> getTaskLogList(Integer firstResult,
                                        Integer maxResults,
                                        Long taskId,
                                        Long collectionId,
                                        String sortColumn,
                                        boolean isAscending) throws LASException;

    /**
     * Gets a task name for the task ID passed in.
     * @param taskId
     * @return a task name for the task ID passed in
     * @throws com.talrabex.las.LASException
     */
    public String getTaskName(Long taskId) throws LASException;

    /**
     * Gets a task ID for the passed in task name.
     * @param taskName
     * @return a task ID for the passed in task name
     * @throws com.talrabex.las.LASException
     */
    public Long getTaskId(String taskName) throws LASException;

    /**
     * The Quartz Scheduler this service queries.
     */
    public void setScheduler(Scheduler scheduler);

    /**
     * Returns the Quartz Scheduler set by setScheduler.
     */
    public Scheduler getScheduler();

}
