package com.talrabex.las.quartz;

import com.talrabex.las.LASException;
import com.talrabex.las.task.Task;
import com.talrabex.las.task.TaskLog;
import com.talrabex.las.task.field.Field;
import com.talrabex.las.task.field.SummaryField;
import com.talrabex.las.task.field.TitleField;
import com.talrabex.las.task.field.WhatField;
import com.talrabex.las.task.field.WhenField;
import com.talrabex.las.task.field.WhereField;
import com.talrabex.las.task.field.WhoField;
import com.talrabex.las.util.ExceptionUtil;
import com.talrabex.las.util.db.DBUtil;
import com.talrabex.las.util.quartz.QuartzDataMapper;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * This Job class calls execute() method with the proper task type while
 * executing the job and catches any errors that may occur during the task
 * execution.
 * <p>
 */

public abstract class AbstractLASQuartzJob implements LASQuartzJob
{
  /**
   * Set by loadTask; subclasses read it right after calling super.loadTask.
   */
  protected Task task = null;
  protected final Log logger = LogFactory.getLog(getClass());

  public AbstractLASQuartzJob()
  {}

  /**
   * Used only when no persisted task with the data map's name exists.
   */
  public abstract Task createTask();


  /**
   * Loads the task with the name given in the data map, or creates a new one,
   * and sets its basic fields from the data map.
   * @return true if a new task was created.
   */
  @SuppressWarnings("unchecked")
  public boolean loadTask(Session session, JobDataMap dataMap) throws HibernateException
  {
  	boolean isNewTask = false;
	  printDataMap(dataMap);
    logger.debug("dataMap.getString(SchedulerInformation.NAME): " + dataMap.getString("TASK_NAME"));
    // getClassName() is used as the HQL entity name, so it must match a mapped class. uniqueResult
    // throws if two tasks share the name.
    task =
      (Task) session.createQuery("from " +
                                 this.getClassName() + " where name = :name").
      setParameter("name", dataMap.getString("TASK_NAME")).
      uniqueResult();

    if (task == null) {
    	isNewTask = true;
      task = createTask();
    } else {
      logger.debug("user manager address: " + task.getUserServerAddress());
    }

    // set the basic fields
    task.setName(dataMap.getString("TASK_NAME"));
    task.setDescription(dataMap.getString("DESCRIPTION"));
    task.setInstitutionId(dataMap.getString("INSTITUTION_ID"));
    task.setUserServerAddress(dataMap.getString("USER_MANAGER_ADDRESS"));
    task.setUserName(dataMap.getString("USER_NAME"));
    task.setPassword(dataMap.getString("PASSWORD"));
    // COLLECTION_ID must parse as a long; a null or non-numeric value throws
    // NumberFormatException.
    task.setCollectionId(Long.parseLong(dataMap.getString("COLLECTION_ID")));
    task.setVcId(dataMap.getString("VC_ID"));
    task.setDirectoryPath(dataMap.getString("DIRECTORY_PATH"));
    task.setAccessLevel(dataMap.getString("ACCESS_LEVEL"));
    task.setUserGroup(dataMap.getString("USER_GROUP"));
    task.setTheme(dataMap.getString("THEME"));
    task.setCronExpression(dataMap.getString("CRON_EXPRESSION"));

    return isNewTask;
  }

  /**
   * Each field kind is replaced only when saveOrUpdate is true and the data map names at least one
   * field; otherwise the task keeps its current fields.
   */
  protected void loadTaskFields(JobDataMap dataMap, Session session, boolean saveOrUpdate) throws LASException
  {
    // set the what field
    WhatField[] whatFields = task.getWhatFields();
    String[] fieldNames = QuartzDataMapper.constructFieldArray(dataMap,
      "WHAT_FILED");
    if (saveOrUpdate && fieldNames != null && fieldNames.length > 0)
    {
      WhatField[] newFields = new WhatField[fieldNames.length];
      renewFields(WhatField.class, whatFields, newFields, fieldNames, session);
      task.setWhatFields(newFields);
    }

    // set the when field
    WhenField[] whenFields = task.getWhenFields();
    fieldNames = QuartzDataMapper.constructFieldArray(dataMap, "WHEN_FIELD");
    if (saveOrUpdate && fieldNames != null && fieldNames.length > 0)
    {
      WhenField[] newFields = new WhenField[fieldNames.length];
      renewFields(WhenField.class, whenFields, newFields, fieldNames, session);
      task.setWhenFields(newFields);
    }
    // set the where field
    WhereField[] whereFields = task.getWhereFields();
    fieldNames = QuartzDataMapper.constructFieldArray(dataMap, "WHERE_FIELD");
    if (saveOrUpdate && fieldNames != null && fieldNames.length > 0)
    {
      WhereField[] newFields = new WhereField[fieldNames.length];
      renewFields(WhereField.class, whereFields, newFields, fieldNames, session);
      task.setWhereFields(newFields);
    }
    // set the who field
    WhoField[] whoFields = task.getWhoFields();
    fieldNames = QuartzDataMapper.constructFieldArray(dataMap, "WHO_FIELD");
    if (saveOrUpdate && fieldNames != null && fieldNames.length > 0)
    {
      WhoField[] newFields = new WhoField[fieldNames.length];
      renewFields(WhoField.class, whoFields, newFields, fieldNames, session);
      task.setWhoFields(newFields);
    }
    // set the title field
    TitleField[] titleFields = task.getTitleFields();
    fieldNames = QuartzDataMapper.constructFieldArray(dataMap, "TITLE_FIELD");
    if (saveOrUpdate && fieldNames != null && fieldNames.length > 0)
    {
      TitleField[] newFields = new TitleField[fieldNames.length];
      renewFields(TitleField.class, titleFields, newFields, fieldNames, session);
      task.setTitleFields(newFields);
    }
    // set the summary field
    SummaryField[] summaryFields = task.getSummaryFields();
    fieldNames = QuartzDataMapper.constructFieldArray(dataMap,
      "SUMMARY_FIELD");
    if (saveOrUpdate && fieldNames != null && fieldNames.length > 0)
    {
      SummaryField[] newFields = new SummaryField[fieldNames.length];
      renewFields(SummaryField.class, summaryFields, newFields, fieldNames, session);
      task.setSummaryFields(newFields);
    }
  }

  // deletes the current fields and saves new ones named by fieldNames
  protected void renewFields(
    Class<? extends Field> fieldClass,
    Field[] currentFields,
    Field[] newFields,
    String[] fieldNames,
    Session session) throws LASException
{
    // Old fields are deleted in the same session before the new ones are saved, so the task never
    // ends up with both sets.
    if (currentFields != null) {
      for (Field f : currentFields) {
        session.delete(f);
      }
    }

    try {
      int length = 0;
      if (fieldNames != null && (length = fieldNames.length) >0) {
        for (int i = 0; i < length; i++) {
          // fieldClass must have an accessible no-argument constructor.
          newFields[i] = fieldClass.newInstance();
          newFields[i].setFieldName(fieldNames[i]);
          // Each new field points back to the current task, so the task must already be saved or
          // loaded in this session.
          newFields[i].setParent(task);
          session.save(newFields[i]);
          logger.debug("renewFields(...): Field: " + newFields[i].toString() + " fieldName: " + fieldNames[i]);
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      ExceptionUtil.throwLASException("error.db-recording-task-and-or-task-log", e.getMessage());
    }
  }

  /** {@inheritDoc} */
  public void execute(JobExecutionContext context)
    throws JobExecutionException
  {
    // Scheduled runs always record "completed" as their success result.
    JobDataMap dataMap = context.getJobDetail().getJobDataMap();
    execute(dataMap, "completed");
  }


  /** {@inheritDoc} */
	public void execute(JobDataMap dataMap, String successCode)
    throws JobExecutionException
  {
		Session session = null;
    try {

		  session = DBUtil.getCurrentSession();
		  DBUtil.beginTransaction();

      // retrieve a task based on the task name
      // if task is null, then this is a new execution,
	    // creates a new task object
		  boolean newTask = loadTask(session, dataMap);

      TaskLog taskLog = new TaskLog();
      taskLog.setStartTime(new Date());

      try {
        // execute a task
        execute();
        taskLog.setResult(successCode);
        taskLog.setEndTime(new Date());

        // A new task is saved before its fields, because the fields reference it as their parent.
        if (newTask) {
          // save a new task object
          session.save(task);
        }

        // Passing newTask means fields are only built on the first run; later runs keep the stored
        // fields.
        loadTaskFields(dataMap, session, newTask);

        // save a new task log
        taskLog.setParent(task);
        session.save(taskLog);
        // do this to make this task and taskLog sync'ed
        task.getTaskLogs().add(taskLog);

        DBUtil.commitTransaction();

      }
      catch (LASException e)
      {
				// Only LASException triggers a rollback here; other runtime exceptions propagate
				// to Quartz.
				DBUtil.rollback();
        taskLog.setResult(e.getErrorCode());
        // The failed run is logged in a transaction of its own.
        record(dataMap, task.getStatus(), e.getErrorCode(), taskLog.getStartTime(), new Date());
      }

    }
    catch (HibernateException e) {
      // Hibernate errors roll back the transaction and are passed to Quartz as a
      // JobExecutionException.
      e.printStackTrace();
      DBUtil.rollback();
      throw new JobExecutionException(e);
    }
  }

  /** {@inheritDoc} */
	public void execute() throws LASException
  {
    task.execute();
  }

  /** {@inheritDoc} */
	public Task getTask() {
    return task;
  }

  /** {@inheritDoc} */
	public void setTask(Task theTask) {
    this.task = theTask;
  }

  /** {@inheritDoc} */
	public void record(JobDataMap dataMap, String taskStatus,
                     String taskResult, Date startTime, Date endTime)
  throws LASException
  {
    Session session = null;

    try
    {
      session = DBUtil.getCurrentSession();
      DBUtil.beginTransaction();

      TaskLog taskLog = new TaskLog();
      taskLog.setStartTime(startTime);
      taskLog.setEndTime(endTime);
      taskLog.setResult(taskResult);

      loadTask(session, dataMap);
      task.setStatus(taskStatus);
      // Fields are reloaded from the data map only for the "active" status.
      boolean saveOrUpdate = "active".equals(taskStatus);

      if (saveOrUpdate) {
        loadTaskFields(dataMap, session, saveOrUpdate);
      }

      taskLog.setParent(task);
      session.save(taskLog);
      // do this to make this task and taskLog sync'ed
      task.getTaskLogs().add(taskLog);
      // save is called for both new and loaded tasks.
      session.save(task);

      DBUtil.commitTransaction();
    }
    catch (Exception ex)
    {
      // Any failure rolls back the whole record and is rethrown as an LASException under the
      // db-recording error key.
      DBUtil.rollback();
      ex.printStackTrace();

      ExceptionUtil.throwLASException("error.db-recording-task-and-or-task-log", ex.getMessage());
    }
  }

  /**
   * Logs only the values, not the keys, at debug level.
   */
  public void printDataMap(JobDataMap dataMap) {
    Map<String, JobDataMap> wmap = dataMap.getWrappedMap();
    Set<String> keys = wmap.keySet();
    for (String k : keys) {
      logger.debug("value: " + wmap.get(k));
    }
  }

  public abstract String getClassName();

}
