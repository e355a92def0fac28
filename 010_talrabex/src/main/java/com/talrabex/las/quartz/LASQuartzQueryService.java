/*
 * Answers read-only questions about scheduled tasks and their run logs by joining Hibernate
 * queries on Task and TaskLog with live state read from a Quartz Scheduler. The public overloads
 * turn query objects, ids or names into arguments and pass them to a few protected workers. Each
 * worker opens a transaction through DBUtil, builds a Criteria with optional paging, filters and
 * sort order, and then commits, or rolls back and reports the error to ExceptionUtil under a
 * message key. Task lists also get a last-run status: a task whose name matches a running Quartz
 * job is marked in-progress, and any other task takes its status from its newest TaskLog.
 * Scheduler details come from the JobDetail stored under the task's name, so setScheduler must be
 * called before the methods that use the scheduler.
 */
package com.talrabex.las.quartz;

import com.talrabex.las.LASException;
import com.talrabex.las.command.SchedulerInformation;
import com.talrabex.las.command.TaskLogQuery;
import com.talrabex.las.command.TaskQuery;
import com.talrabex.las.service.QueryService;
import com.talrabex.las.task.Task;
import com.talrabex.las.task.TaskLog;
import com.talrabex.las.util.ExceptionUtil;
import com.talrabex.las.util.db.DBUtil;
import com.talrabex.las.util.quartz.QuartzDataMapper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;

/**
 * Has no state beyond the logger and the injected scheduler, so each query starts from the
 * database's current contents.
 */
public class LASQuartzQueryService
implements QueryService
{
	// Commons Logging instance.
	protected final Log logger = LogFactory.getLog(getClass());	
	
	/**
	 * Stays null until setScheduler is called; getTaskSchedulerInformation and
	 * createCurrentlyExecutingJobNameSet dereference it.
	 */
	protected Scheduler scheduler = null;
	
	/**
	 * A null query gives null, not an empty list; paging, active flag and sort are passed on,
	 * while the query's task id is not used.
	 */
	public List<Task> getScheduledTaskList(TaskQuery taskQuery)
		throws LASException
	{
		List<Task> taskList = null;
		
		if(taskQuery != null)
		{
			taskList = getScheduledTaskList(taskQuery.getFirstResult(), 					
					taskQuery.getMaxResult(), 					
					taskQuery.isOnlyActive(),
					taskQuery.getSortProperty(), taskQuery.isAscendingOrder());							
		}		

		return taskList;
	}
	
	/**
	 * Uses the query's task id, paging and active flag but not its sort settings, so the worker
	 * sorts by ascending id and the first row, or null, is returned.
	 */
	public Task getScheduledTask(TaskQuery taskQuery)
		throws LASException
	{
		Task task = null;
		if(taskQuery != null)
		{
			List<Task> taskList = getScheduledTaskList(taskQuery.getFirstResult(), 
					taskQuery.getMaxResult(),
			        taskQuery.getTaskId(),
			        taskQuery.isOnlyActive());

			if(taskList != null && taskList.size() > 0)
			{
				task = taskList.get(0);
			}	
		}	
		return task;
	}
	
	public Task getScheduledTask(Long taskId) 
		throws LASException
	{
		Task task = null;
		// No paging and inactive tasks included, so a task is found whatever its status.
		List<Task> taskList = getScheduledTaskList(null, null, taskId, false);

		if(taskList != null && taskList.size() > 0)
		{
			task = taskList.get(0);
		}		
		
		return task;
	}
	
	public SchedulerInformation getTaskSchedulerInformation(String jobName)
		throws LASException
	{
		// The name is turned into an id through the Task table, then the id overload does the
		// scheduler lookup.
		Long taskId = getTaskId(jobName);
		return getTaskSchedulerInformation(taskId);		
	}
	
	public SchedulerInformation getTaskSchedulerInformation(Long taskId)
		throws LASException
	{
		SchedulerInformation sInfo = null;
		
		String jobName = getTaskName(taskId);
		
		// With no task row there is no job name to look up, so the scheduler is never queried.
		if(jobName == null) return sInfo;
		
		// The group is derived from the name, so a task named "nightly" is looked up as job
		// "nightly" in group "jobGroup-nightly"; this must match the naming used when the job was
		// stored.
		String jobGroupStr = "jobGroup-" + jobName;
		
		try {
			JobDetail scheduledJobDetail = scheduler.getJobDetail(jobName, jobGroupStr);
			// A task that exists in the database but has no stored Quartz job yields null.
			if(scheduledJobDetail != null)
			{
				logger.debug("getTaskSchedulerInformation(...)");
				sInfo = new SchedulerInformation();
				sInfo.setTaskId(taskId);
				
				JobDataMap dataMap = scheduledJobDetail.getJobDataMap();
				populateSchedulerInformation(sInfo, dataMap);						
				// The job class tells the task type, which a reschedule keeps.
				Class<?> jobClass = scheduledJobDetail.getJobClass();
				// Any job class other than the two named here is reported as ARCHIVER.
				sInfo.setTaskType(LASQuartzArchiverLoaderJob.class.equals(jobClass) ? SchedulerInformation.TaskType.ARCHIVER_LOADER
					: LASQuartzLoaderJob.class.equals(jobClass) ? SchedulerInformation.TaskType.LOADER : SchedulerInformation.TaskType.ARCHIVER);
			}
		} catch(SchedulerException e) {
			e.printStackTrace();
			ExceptionUtil.throwLASException("error.reschedule", e.getMessage());
		} catch(Exception e) {
			e.printStackTrace();
			// The generic catch also covers failures inside populateSchedulerInformation, such as
			// a ClassCastException from a data map value of the wrong type or a
			// NumberFormatException from COLLECTION_ID.
			ExceptionUtil.throwLASException("error.reschedule", e.getMessage());
		} 	
		
		return sInfo;
	}		
	
	public List<Task> getScheduledTaskList(Integer firstResult, Integer maxResult, boolean isOnlyActive)
		throws LASException
	{
		return getScheduledTaskList(firstResult, maxResult, null, isOnlyActive);
	}	
	
	public List<Task> getScheduledTaskList(Integer firstResult, Integer maxResult, boolean isOnlyActive,
			String sortProperty, boolean isAscendingOrder)
		throws LASException
	{
		return getScheduledTaskList(firstResult, maxResult, null, isOnlyActive, sortProperty, isAscendingOrder);
	}	
		
	/**
	 * Counts by loading the id and status of each matching row and taking the list size, rather
	 * than running a count query.
	 */
	public int getNumberScheduledTasks(boolean isOnlyActive)
		throws LASException
	{
		int totalNumber = 0;		
		
		Session session = null;
		
		try
		{
			session = DBUtil.getCurrentSession();		
			DBUtil.beginTransaction();	            
			
			String query = "select t.id, t.status from Task t";
			if(isOnlyActive)
			{
				// The literal 'active' must match the status value the worker filters on, or the
				// count and the list disagree.
				query += " where t.status = 'active'";
			}
			
			List list = session.createQuery(query)
					.list();	
			
			totalNumber = list.size();
			DBUtil.commitTransaction();
			
		}
        catch ( HibernateException e ) {
            DBUtil.rollback();
            ExceptionUtil
                    .throwLASException(
                            "error.query-number-of-scheduled-tasks",
                            e.getMessage());		
        }
		
		return totalNumber;
	}
	
	/**
	 * Worker behind all task list overloads: null paging values mean no offset or limit, a null
	 * taskId means no id filter, and the rows are enriched with last-run data before commit.
	 */
	@SuppressWarnings("unchecked")
	protected List<Task> getScheduledTaskList(Integer firstResult, Integer maxResult, Long taskId, boolean isOnlyActive,
			String sortProperty, boolean isAscendingOrder)
		throws LASException
	{
		List<Task> taskList = null;

		Session session = null;
		
		try
		{
			session = DBUtil.getCurrentSession();		
			DBUtil.beginTransaction();	            
			
			Criteria crit = session.createCriteria(Task.class);
			if(firstResult != null)
			{
				crit.setFirstResult(firstResult);
			}
			if(maxResult != null)
			{
				crit.setMaxResults(maxResult);
			}			
			if(taskId != null)
			{
				crit.add(Restrictions.eq("id", taskId));
			}
			if(isOnlyActive)
			{
				crit.add(Restrictions.eq("status", "active"));
			}
			// set default id sort property
			if(sortProperty == null)
			{
				sortProperty = "id";
			}				
			// The sort is a Criteria property name, so an unknown property fails inside Hibernate
			// and is reported as error.query-scheduled-task-list.
			if(isAscendingOrder)
			{
				taskList = crit.addOrder(Order.asc(sortProperty)).list();	
			}
			else
			{
				taskList = crit.addOrder(Order.desc(sortProperty)).list();	
			}
			
			// find last run status and time
			Set<String> currentlyExecutingJobNameMap = createCurrentlyExecutingJobNameSet();
			
			// The running job names are read once per call and matched against task names, so a
			// Quartz job counts as a task's run only when its job name equals the task name.
			for(Task t : taskList)
			{
				if(currentlyExecutingJobNameMap.contains(t.getName()) == true)
				{
					t.setLastRunStatus("in-progress");
					logger.debug("task id: " + t.getId() + " executing.");					
				}
				else
				{
					// One extra query per task that is not running: logs whose parent id is the
					// task's id, newest endTime first, limited to one row.
					crit = session.createCriteria(TaskLog.class);
					List<TaskLog> logs = crit.add(Restrictions.eq("parent.id", t.getId()))
					   .setMaxResults(1)
					   .addOrder(Order.desc("endTime"))
					   .list();							
					
					// A task with no logs keeps whatever last-run fields it was loaded with.
					if(logs != null && logs.size() > 0)
					{
						TaskLog log = logs.get(0);
						t.setLastRunStatus(log.getResult());
						t.setLastRunTime(log.getEndTime());
						logger.debug("task id: " + t.getId() + " logs.endTime: " + log.getEndTime());						
						logger.debug("task id: " + t.getId() + " logs.result: " + log.getResult());						
					}
				}
			}
			
			DBUtil.commitTransaction();
			
		}
		catch(LASException le)
		{
			// A scheduler error raised while collecting running jobs arrives here, so the open
			// transaction is rolled back before the exception is rethrown unchanged.
			DBUtil.rollback();
			throw le;
		}
        catch ( HibernateException e ) 
        {
            DBUtil.rollback();
            ExceptionUtil
                    .throwLASException(
                            "error.query-scheduled-task-list",
                            e.getMessage());		
        }
         
		return taskList;
	}	
	
	protected List<Task> getScheduledTaskList(Integer firstResult, Integer maxResult, Long taskId, boolean isOnlyActive)
		throws LASException
	{
		// Fixes the order to ascending id for callers that do not choose a sort.
		return getScheduledTaskList(firstResult, maxResult, taskId, isOnlyActive, "id", true);
	}
	
	public TaskLog getTaskLog(TaskLogQuery taskLogQuery)
		throws LASException
	{
		TaskLog taskLog = null;
		
		if(taskLogQuery != null)
		{
			// Only the log id is used; a null query gives null.
			taskLog = getTaskLog(taskLogQuery.getTaskLogId());
		}	
		
		return taskLog;
	}
	
	public TaskLog getTaskLog(Long taskLogId) 
		throws LASException
	{
		TaskLog taskLog = null;
		
		Session session = null;
		
		try
		{
			session = DBUtil.getCurrentSession();		
			DBUtil.beginTransaction();	            
			
			Criteria crit = session.createCriteria(TaskLog.class);
			// uniqueResult returns null when no log has the id.
			taskLog = (TaskLog)crit
                    .add( Restrictions.eq( "id", taskLogId ) )
                    .uniqueResult();
			
			DBUtil.commitTransaction();
			
		}
        catch ( HibernateException e ) 
        {
            DBUtil.rollback();
            ExceptionUtil
                    .throwLASException(
                            "error.query-task-log",
                            e.getMessage());		
        }		
		
		return taskLog;
	}		
	
	public List<TaskLog> getTaskLogList( TaskLogQuery taskLogQuery )
		throws LASException
	{
		List<TaskLog> taskLogList = null;
		
		if(taskLogQuery != null)
		{
			// All paging, filter and sort settings of the query are passed through; a null query
			// gives null.
			taskLogList = getTaskLogList(taskLogQuery.getFirstResult(), taskLogQuery.getMaxResult(),
					taskLogQuery.getTaskLogId(), taskLogQuery.getTaskId(),
					taskLogQuery.getSortProperty(), taskLogQuery.isAscendingOrder());									
		}	
		
		return taskLogList;
	}
	
	protected List<TaskLog> getTaskLogList(Integer firstResult, Integer maxResult)
		throws LASException
	{
		// Without filters this pages over the logs of all tasks in ascending id order.
		return getTaskLogList(firstResult, maxResult, null, null);
	}		
	
	public List<TaskLog> getTaskLogList(Integer firstResult, Integer maxResult, Long taskLogId, Long taskId) 
		throws LASException
	{
		return getTaskLogList(firstResult, maxResult, taskLogId, taskId, "id", true);
	}
	
	/**
	 * Same Criteria pattern as the task worker. Both ids are optional and combine with AND, so
	 * passing both returns that log only if it belongs to that task, and passing neither returns
	 * every log.
	 */
	@SuppressWarnings("unchecked")
	public List<TaskLog> getTaskLogList(Integer firstResult, Integer maxResult, Long taskLogId, Long taskId,
			String sortProperty, boolean isAscendingOrder) 
		throws LASException
	{
		List<TaskLog> taskLogList = null;
		
		Session session = null;
		
		try
		{
			session = DBUtil.getCurrentSession();		
			DBUtil.beginTransaction();	            
			
			Criteria crit = session.createCriteria(TaskLog.class);
			if(firstResult != null)
			{
				crit.setFirstResult(firstResult);
			}
			if(maxResult != null)
			{
				crit.setMaxResults(maxResult);
			}				
			
			if(taskLogId != null)
			{
				crit.add(Restrictions.eq("id", taskLogId));
			}	
			if(taskId != null)
			{
				crit.add(Restrictions.eq("parent.id", taskId));
			}			
			// set default id sort property
			if(sortProperty == null)
			{
				sortProperty = "id";
			}				
			if(isAscendingOrder)
			{
				taskLogList = crit.addOrder(Order.asc(sortProperty)).list();	
			}
			else
			{
				taskLogList = crit.addOrder(Order.desc(sortProperty)).list();	
			}			
			DBUtil.commitTransaction();
			
		}
        catch ( HibernateException e ) 
        {
            DBUtil.rollback();
            ExceptionUtil
                    .throwLASException(
                            "error.query-task-log-list",
                            e.getMessage());		
        }			
		
		return taskLogList;
	}
	
	public Scheduler getScheduler() {
		return scheduler;
	}
	
	/**
	 * Must be set before any scheduler-based lookup; list queries with no running-job check still
	 * need it, because every task list call reads the running jobs.
	 */
	public void setScheduler(Scheduler theScheduler) {
		this.scheduler = theScheduler;
	}	
	
	/**
	 * Gives a set, not a list, so a job running several times at once appears once. With nothing
	 * running the set is empty, and every task then falls back to its log.
	 */
	protected Set<String> createCurrentlyExecutingJobNameSet()
		throws LASException
	{
		Set<String> set = new HashSet<String>();

		try {
			@SuppressWarnings("unchecked")
			List<JobExecutionContext> jobExecutionContextList = scheduler.getCurrentlyExecutingJobs();
			for(JobExecutionContext ctx : jobExecutionContextList)
			{
				JobDetail jobDetail = ctx.getJobDetail();
				String jobName = jobDetail.getName();
				logger.debug("jobName: " + jobName);				
				set.add(jobName);
			}
		}
		catch(SchedulerException e)
		{
			ExceptionUtil
			.throwLASException(
					"error.scheduler",
					e.getMessage());				
		}
		
		return set;
	}
	
	/**
	 * Looks up the task by primary key and returns its name, or null when no row has that id.
	 */
	public String getTaskName(Long taskId) 
		throws LASException
	{	
		String taskName = null;
		Session session = null;
		
        try {        	
        	session = DBUtil.getCurrentSession();
        	session.beginTransaction();
        	
        	session.createQuery(
			"from Task where id = :id")
			.setParameter("id", taskId).list();
        	
        	Task task = null;
			task = (Task)session.createQuery(
			"from Task where id = :id")
			.setParameter("id", taskId)
			.uniqueResult();
        	DBUtil.commitTransaction();
        	
        	// The transaction is already committed here; only the loaded entity's name is read.
        	if(task != null)
        	{        		
        		taskName = task.getName();
        	}
        } catch ( HibernateException e ) {
        	DBUtil.rollback();
        	ExceptionUtil.throwLASException("error.query_task_name", e.getMessage());
        }

        return taskName;		
	}
	
	/**
	 * Reverse of getTaskName: if several tasks share the name, uniqueResult raises a
	 * HibernateException, which is reported as error.query_task_id.
	 */
	public Long getTaskId(String taskName) 
		throws LASException
	{
		Long taskId = null;
		Session session = null;
		
        try {        	
        	session = DBUtil.getCurrentSession();
        	session.beginTransaction();
        	
			Task task = null;
			task = (Task)session.createQuery(
			"from Task where name = :name")
			.setParameter("name", taskName)
			.uniqueResult();
        	DBUtil.commitTransaction();
        	
        	if(task != null)
        	{        		
        		// Returns null when no task has the name, which getTaskSchedulerInformation then
        		// passes on to getTaskName.
        		taskId = task.getId();
        	}
        } catch ( HibernateException e ) {
        	DBUtil.rollback();
        	ExceptionUtil.throwLASException("error.query_task_id", e.getMessage());
        }

        return taskId;		
	}	
	
	/**
	 * Copies job data entries into sInfo by fixed key. A missing key gives null, or the stated
	 * default for the two boolean flags, and a value of an unexpected type raises a
	 * ClassCastException.
	 */
	protected void populateSchedulerInformation(SchedulerInformation sInfo, JobDataMap dataMap)
	{

		Object obj = null;
		
		sInfo.setTaskName( (obj = dataMap.get("TASK_NAME")) 
				!= null ? (String)obj : null);		
		sInfo.setDescription( (obj = dataMap.get("DESCRIPTION")) 
				!= null ? (String)obj : null);
		sInfo.setDirectoryPath( (obj = dataMap.get("DIRECTORY_PATH")) 
				!= null ? (String)obj : null);
		sInfo.setUserServerAddress( (obj = dataMap.get("USER_MANAGER_ADDRESS")) 
				!= null ? (String)obj : null);
		sInfo.setUserName( (obj = dataMap.get("USER_NAME")) 
				!= null ? (String)obj : null);
		sInfo.setPassword( (obj = dataMap.get("PASSWORD")) 
				!= null ? (String)obj : null);
		sInfo.setInstitutionId( (obj = dataMap.get("INSTITUTION_ID")) 
				!= null ? (String)obj : null);
		
		// Stored as a string and parsed, so "42" becomes 42L; a non-numeric value throws
		// NumberFormatException.
		sInfo.setCollectionId( (obj = dataMap.get("COLLECTION_ID")) 
				!= null ? Long.parseLong((String)obj) : null);
		
		sInfo.setVcId( (obj = dataMap.get("VC_ID")) 
				!= null ? (String)obj : null);
		
		sInfo.setTheme( (obj = dataMap.get("THEME")) 
				!= null ? (String)obj : null);
		
		sInfo.setAccessLevel( (obj = dataMap.get("ACCESS_LEVEL")) 
				!= null ? (String)obj : null);
		sInfo.setUserGroup( (obj = dataMap.get("USER_GROUP")) 
				!= null ? (String)obj : null);
	
		
		String[] fields = null;
		
		// Field lists are rebuilt by QuartzDataMapper from entries under each key name, so these
		// names must match those used when the job data was written.
		fields = QuartzDataMapper.constructFieldArray(dataMap, "WHERE_FIELD");
		sInfo.setWhereFields(fields);
		
		fields = QuartzDataMapper.constructFieldArray(dataMap, "WHAT_FILED");
		sInfo.setWhatFields(fields);
		
		fields = QuartzDataMapper.constructFieldArray(dataMap, "WHEN_FIELD");
		sInfo.setWhenFields(fields);	

		fields = QuartzDataMapper.constructFieldArray(dataMap, "WHO_FIELD");
		sInfo.setWhoFields(fields);	

		fields = QuartzDataMapper.constructFieldArray(dataMap, "SUMMARY_FIELD");
		sInfo.setSummaryFields(fields);				

		fields = QuartzDataMapper.constructFieldArray(dataMap, "TITLE_FIELD");
		sInfo.setTitleFields(fields);	
		
		// set scheduling information
		sInfo.setSeconds( (obj = dataMap.get("SECONDS")) 
				!= null ? (String[])obj : null);
		
		sInfo.setMinutes( (obj = dataMap.get("MINUTES")) 
				!= null ? (String[])obj : null);	
		
		sInfo.setHours( (obj = dataMap.get("HOURS")) 
				!= null ? (String[])obj : null);		
		
		// Defaults to true when absent; when present, Boolean.parseBoolean gives true only for
		// "true" in any letter case, so "yes" becomes false.
		sInfo.setWeekly( (obj = dataMap.get("WEEK")) 
				!= null ? Boolean.parseBoolean((String)obj) : true);		
		
		sInfo.setMonth( (obj = dataMap.get("MONTH")) 
				!= null ? (String[])obj : null);		
		
		sInfo.setDayOfMonth( (obj = dataMap.get("DAY_OF_MONTH")) 
				!= null ? (String[])obj : null);				
		
		sInfo.setDayOfWeek( (obj = dataMap.get("DAY_OF_WEEK")) 
				!= null ? (String[])obj : null);						
		
		sInfo.setCronExpression( (obj = dataMap.get("CRON_EXPRESSION")) 
				!= null ? (String)obj : null);			
		
		// Defaults to false when absent, and parses like the weekly flag when present.
		sInfo.setRunScheduledTaskImmediately( (obj = dataMap.get("RUN_SCHEDULED_TASK_IMMEDIATELY")) 
				!= null ? Boolean.parseBoolean((String)obj) : false);	
	}
}
