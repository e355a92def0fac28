/*
 * Reads task records and task logs from the database through Hibernate, and joins them with job
 * details held by a Quartz scheduler. The overloaded task-list methods all end in one protected
 * query that runs a DAO transaction under the shared DBUtil lock. Single-task lookups take the
 * first element of that list. Scheduler information is found by turning a task ID into its name,
 * which serves as both the Quartz job name and group, and then copying that job's data map into an
 * IiifSchedulerInfo. Database and scheduler errors are passed to ExceptionUtil.throwLASException
 * with a message key.
 */
package com.selmevia.publisher.distribution.quartz;

import com.talrabex.las.LASException;
import com.talrabex.las.command.TaskLogQuery;
import com.talrabex.las.command.TaskQuery;
import com.talrabex.las.util.ExceptionUtil;
import com.selmevia.publisher.common.util.db.DBUtil;
import com.selmevia.publisher.distribution.IiifSchedulerInfo;
import com.selmevia.publisher.distribution.dao.HibernateIiifTaskDAO;
import com.selmevia.publisher.distribution.task.IiifTask;
import com.selmevia.publisher.distribution.task.IiifTaskLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.persistence.PersistenceException;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.query.Query;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;

public class IiifQuartzQueryService {
	protected final Log logger = LogFactory.getLog(getClass());
	/**
	 * Stays null until setScheduler is called, so it must be set before any method that asks the
	 * scheduler for jobs.
	 */
	protected Scheduler scheduler = null;
	
	/**
	 * A null query gives null, not an empty list. Only paging, the active flag and the sort
	 * settings are taken from the query; its task ID and name are not used as filters here.
	 */
	public List<IiifTask> getScheduledTaskList(TaskQuery taskQuery) throws LASException {
		List<IiifTask> taskList = null;

		if (taskQuery != null) {
			taskList = getScheduledTaskList(taskQuery.getFirstResult(), taskQuery.getMaxResult(),
			    taskQuery.isOnlyActive(), taskQuery.getSortProperty(), taskQuery.isAscendingOrder());
		}
		
		return taskList;
	}
	
	/**
	 * Filters by both the query's task ID and its name, sorted by ascending id. Paging from the
	 * query is applied before the first element is taken, so a firstResult past the matches gives
	 * null.
	 */
	public IiifTask getScheduledTask(TaskQuery taskQuery) throws Exception {
		IiifTask task = null;
		List<IiifTask> taskList = null;

		if (taskQuery != null) {
			taskList = getScheduledTaskList(taskQuery.getFirstResult(), taskQuery.getMaxResult(),
			    taskQuery.getTaskId(), taskQuery.getTaskName(),
			    taskQuery.isOnlyActive());
	
			if (taskList != null && taskList.size() > 0) {
				task = taskList.get(0);
				
			}
		}
		
		return task;
	}

	/**
	 * @param taskId
	 * @return IiifTask with the provided task ID or null if none is found
	 * @throws LASException
	 */
	public IiifTask getScheduledTask(Long taskId) throws LASException {
		IiifTask task = null;
		
		// No paging, and the active flag is false, so inactive tasks are found as well.
		List<IiifTask> taskList = getScheduledTaskList(null, null, taskId, null, false);
				
		if (taskList != null && taskList.size() > 0) {
			task = taskList.get(0);			
		}
		
		return task;
	}

	/**
	 * Returns only the first task found with the provided name.
	 * 
	 * @param taskName
	 * @return IiifTask with the provided task name
	 * @throws LASException
	 */
	public IiifTask getScheduledTask(String taskName) throws LASException {
		IiifTask task = null;
		
		// Sorted by ascending id, so when several tasks share a name, the one with the lowest id
		// is returned.
		List<IiifTask> taskList = getScheduledTaskList(null, null, null, taskName, false);
				
		if (taskList != null && taskList.size() > 0) {
			task = taskList.get(0);			
		}
		
		return task;
	}
	
	/**
	 * Get the scheduler information for the task with the given name
	 * 
	 * @param jobName
	 * @return IiifSchedulerInfo with the information for the task name
	 * @throws LASException
	 */
	public IiifSchedulerInfo getTaskSchedulerInformation(String jobName) throws LASException {
		// The name is first resolved to a task ID through the database, and the scheduler is then
		// queried by that ID's task name.
		Long taskId = getTaskId(jobName);
		return getTaskSchedulerInformation(taskId);
	}

	/**
	 * Returns the scheduler information of the first task, by descending ID, that has a scheduled job.
	 * 
	 * @return IiifSchedulerInfo or null if no task has a scheduled job
	 * @throws LASException 
	 */
	public IiifSchedulerInfo getLatestPublishingSchedulerInformation(String institutionId, long collectionId, String vcId) throws LASException {
		// The parameters are not used in the body; the search covers every task in the database.
		IiifSchedulerInfo schedulerInformation = null;
		IiifTask task = null;
		List<IiifTask> taskList = null;
		int i = 0;
		
		try {
			synchronized (DBUtil.getLock()) {
				HibernateIiifTaskDAO taskDAO = new HibernateIiifTaskDAO();
				taskDAO.beginTransaction();
				// No filters and no paging, and the active flag is false, so every task is
				// fetched, sorted by id descending (last argument false).
				taskList = taskDAO.getScheduledTaskList(null, null, null, null, null, false, "id", false);
				taskDAO.commitTransaction();
			}
		} catch (HibernateException he) {
			// Only HibernateException is caught here; any other runtime error leaves this method
			// without a rollback.
			DBUtil.rollback();
			ExceptionUtil.throwLASException("error.query_task_name", he.getMessage());
		}		
		
		if (taskList != null && taskList.size() > 0) {
			// Walks the tasks from the highest id down and stops at the first one that has a
			// Quartz job. For example, with ids 9, 7 and 3 where only 7 has a job: 9 gives null, 7
			// gives info and the loop ends. Each step runs another database query plus a scheduler
			// lookup.
			for (i = 0; i < taskList.size(); i++) {
				task = taskList.get(i);
				
				if (task != null) {
					logger.debug("Task Id: " + task.getId() + " Task name: " + task.getName());
					logger.debug("Getting scheduler info with task id: " + task.getId());
					
					schedulerInformation = getTaskSchedulerInformation(task.getId());
					
					if (schedulerInformation != null) {
						break;
					}
				}
			}
		}
		
		return schedulerInformation;
	}		

	
	/**
	 * Get the scheduler information for the identified task from the scheduler/jobstore
	 * 
	 * @param taskId
	 * @return IiifSchedulerInfo with the information for the task identified
	 * @throws LASException
	 */
	public IiifSchedulerInfo getTaskSchedulerInformation(Long taskId) throws LASException {
		IiifSchedulerInfo sInfo = null;
		// A task that does not exist in the database gives null here, before the scheduler is
		// consulted.
		String jobName = getTaskName(taskId);
		if (jobName == null) {
			return sInfo;
		}
		// Jobs are looked up with the group equal to the job name, so the job must have been
		// stored under that same name and group.
		String jobGroupStr = jobName;
		JobDetail scheduledJobDetail = null;
		JobDataMap dataMap = null;
		
		try {
			scheduledJobDetail = scheduler.getJobDetail(jobName, jobGroupStr);
			
			// A task with no stored job gives null, which is what
			// getLatestPublishingSchedulerInformation uses to skip tasks.
			if (scheduledJobDetail != null) {
				logger.debug("getTaskSchedulerInformation(...)");
				sInfo = new IiifSchedulerInfo();
				sInfo.setTaskId(taskId);
				
				dataMap = scheduledJobDetail.getJobDataMap();
				
				populateSchedulerInformation(sInfo, dataMap);				
			}
				
		} catch (SchedulerException se) { 
			// Both catch branches print the stack trace and report the same "error.reschedule"
			// key. The general branch also covers runtime errors such as a null scheduler or a bad
			// cast in populateSchedulerInformation.
			se.printStackTrace();
			ExceptionUtil.throwLASException("error.reschedule", se.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionUtil.throwLASException("error.reschedule", e.getMessage());

		}
	      		
		return sInfo;
	}

	public List<IiifTask> getScheduledTaskList(Integer firstResult, Integer maxResult,
	    boolean isOnlyActive) throws LASException {
		// No ID, name or URI filter; sorted ascending by id.
		return getScheduledTaskList(firstResult, maxResult, null, null, isOnlyActive);
	}
	
	/**
	 * Generates the list of tasks from the database based on the requested conditions
	 * 
	 * @param firstResult
	 * @param maxResult
	 * @param isOnlyActive
	 * @param sortProperty - IiifTask property sort on
	 * @param isAscendingOrder
	 * @return list of scheduled tasks
	 * @throws LASException
	 */
	public List<IiifTask> getScheduledTaskList(Integer firstResult, Integer maxResult,
	    boolean isOnlyActive, String sortProperty, boolean isAscendingOrder) throws LASException {
		return getScheduledTaskList(firstResult, maxResult, null, null, null, isOnlyActive, sortProperty, isAscendingOrder);
	}
	
	/**
	 * All task-list queries pass through here. Null filter arguments are passed on to the DAO
	 * unchanged, and null paging values mean no offset or limit, as in the callers that pass null.
	 */
	protected List<IiifTask> getScheduledTaskList(Integer firstResult, Integer maxResult,
		    Long taskId, String taskName, String uri, boolean isOnlyActive, String sortProperty, boolean isAscendingOrder) throws LASException {

		List<IiifTask> taskList = null;

		try {
			// Holding the DBUtil lock keeps the begin, query and commit steps from interleaving
			// with other database work that locks on the same object.
			synchronized (DBUtil.getLock()) {
				HibernateIiifTaskDAO taskDAO = new HibernateIiifTaskDAO();

				taskDAO.beginTransaction();
				taskList = taskDAO.getScheduledTaskList(firstResult, maxResult, taskId, taskName, uri,
				  isOnlyActive, sortProperty, isAscendingOrder);
				taskDAO.commitTransaction();

			}
		} catch (Exception e) {
			DBUtil.rollback();
			e.printStackTrace();
			ExceptionUtil.throwLASException("error.query-scheduled-task-list", e.getMessage());
		}

	    return taskList;
	}
	
	protected List<IiifTask> getScheduledTaskList(Integer firstResult, Integer maxResult,
		    Long taskId, String taskName, boolean isOnlyActive) throws LASException {
			
		// Sorting defaults to ascending id here, so lookups that take the first element get the
		// lowest-id match.
		return getScheduledTaskList(firstResult, maxResult, taskId, taskName, null, isOnlyActive, "id", true);
	}
	
	public List<IiifTask> getScheduledTaskByUri(Integer firstResult, Integer maxResult, String uri, boolean isOnlyActive) throws LASException {
		return getScheduledTaskList(firstResult, maxResult, null, null, uri, isOnlyActive, "id", true);		
	}
	
	public List<IiifTask> getScheduledTaskByStatus(Integer firstResult, Integer maxResult, String status, boolean isOnlyActive) throws LASException {
		// The status filter runs in memory after paging. For example, with maxResult 10 and 3
		// matching tasks among those 10 rows, 3 are returned even if more matches lie beyond row
		// 10.
		List<IiifTask> tasks = getScheduledTaskList(firstResult, maxResult, null, null, null, isOnlyActive, "id", true);
		if (tasks!=null) {
			for (Iterator<IiifTask> it=tasks.iterator();it.hasNext();){
				IiifTask t = it.next();
				// The comparison calls equals on the task's status, so a null status argument
				// matches no task and gives an empty list.
				if (!t.getStatus().equals(status)) it.remove();
			}
		}
		return tasks;
	}
	
	/**
	 * Obtain the task log with information on the entire log
	 * 
	 * @param taskLogQuery
	 * @return IiifTaskLog log of the entire task
	 */
	public IiifTaskLog getTaskLog(TaskLogQuery taskLogQuery) throws LASException {
		IiifTaskLog taskLog = null;
		
		if (taskLogQuery != null) {
			// Only the log ID is used; the query's paging, task ID and sort fields are ignored.
			taskLog = getTaskLog(taskLogQuery.getTaskLogId());
		}
		
		return taskLog;
	}
	
	/**
	 * Obtain the task log with information on the entire log
	 * 
	 * @param taskLogId
	 * @return IiifTaskLog task log for the provided ID
	 */
	public IiifTaskLog getTaskLog(Long taskLogId) throws LASException {
		IiifTaskLog taskLog = null;
		Session session = null;

		try {
			synchronized (DBUtil.getLock()) {
				// Uses DBUtil's current session and transaction directly, not a DAO, and holds the
				// same lock as the task queries.
				session = DBUtil.getCurrentSession();
				
				DBUtil.beginTransaction();
				
				// uniqueResult gives null when no log has this id.
				taskLog = (IiifTaskLog) session.createQuery("from IiifTaskLog where id = :id")
			  	                                       .setParameter("id", taskLogId)
			  	                                       .uniqueResult();
				
				DBUtil.commitTransaction();
				
			}
		} catch (PersistenceException pe) {
			DBUtil.rollback();
			ExceptionUtil.throwLASException("error.query-task-log", pe.getMessage());
		} catch (IllegalArgumentException iae) {
			DBUtil.rollback();
			ExceptionUtil.throwLASException("error.query-task-log", iae.getMessage());
		}
		
		return taskLog;
	}
	
	/**
	 * Retrieves the desired list of task logs
	 * 
	 * @param taskLogQuery
	 * @return list of task logs
	 */
	public List<IiifTaskLog> getTaskLogList(TaskLogQuery taskLogQuery) throws LASException {
		List<IiifTaskLog> taskLogList = null;

		if (taskLogQuery != null) {
			// Passes every query field on, so a null sort property falls back to id inside the
			// called method.
			taskLogList = getTaskLogList(taskLogQuery.getFirstResult(), taskLogQuery.getMaxResult(),
			    taskLogQuery.getTaskLogId(), taskLogQuery.getTaskId(), taskLogQuery.getSortProperty(),
			    taskLogQuery.isAscendingOrder());
		}
		
		return taskLogList;
	}
	
	protected List<IiifTaskLog> getTaskLogList(Integer firstResult, Integer maxResult) throws LASException {
		// No sort property is given, so results come back in ascending id order.
		return getTaskLogList(firstResult, maxResult, null, null);
	}
	
	public List<IiifTaskLog> getTaskLogList(Integer firstResult, Integer maxResult, Long taskLogId, Long taskId)
	  throws LASException {
		return getTaskLogList(firstResult, maxResult, taskLogId, taskId, "id", true);
	}
	
	/**
	 * Generates the desired partial or full list of the task log list.
	 * 
	 * @param firstResult
	 * @param maxResult
	 * @param taskLogId
	 * @param taskId
	 * @param sortProperty
	 * @param isAscendingOrder
	 * @return IiifTaskLog - a list of task log
	 * @throws LASException
	 */
	public List<IiifTaskLog> getTaskLogList(Integer firstResult, Integer maxResult, Long taskLogId,
	    Long taskId, String sortProperty, boolean isAscendingOrder) throws LASException {
		
		List<IiifTaskLog> taskLogList = null;
		Session session = null;
		
		try {
			synchronized (DBUtil.getLock()) {
				session = DBUtil.getCurrentSession();
				
				DBUtil.beginTransaction();
		
				// Builds a criteria query whose WHERE clause has one predicate for each non-null
				// filter. With both filters null, the predicate array is empty and all logs are
				// selected.
				CriteriaBuilder cb = session.getCriteriaBuilder();
			  CriteriaQuery<IiifTaskLog> criteria = cb.createQuery(IiifTaskLog.class);
			  Root<IiifTaskLog> root = criteria.from(IiifTaskLog.class);
			  List<Predicate> filters = new ArrayList<Predicate>();
			
			  if (taskLogId != null) {
			    filters.add(cb.equal(root.get("id"), taskLogId));
			  }
			
			  if (taskId != null) {
			    // Logs are matched to a task through the id of their parent association, not
			    // through a column on the log itself.
			    filters.add(cb.equal(root.get("parent").get("id"), taskId));
			  }
			  
			  // A null sort property falls back to id. An unknown property name makes root.get
			  // throw IllegalArgumentException, which the catch below reports.
			  if (sortProperty == null) {
			  	sortProperty = "id";
			  }
			    
			  criteria.select(root).where(filters.toArray(new Predicate[0]));
			  criteria.orderBy(new Order[] { isAscendingOrder ? cb.asc(root.get(sortProperty)) : cb.desc(root.get(sortProperty)) });
			
			  Query<IiifTaskLog> query = session.createQuery(criteria);
			  
			  // Paging is optional. For example, firstResult 20 and maxResult 10 return the 21st
			  // to 30th logs in the chosen order.
			  if (firstResult != null) {
				query.setFirstResult(firstResult.intValue());
			  }
			  
			  if (maxResult != null) {
				query.setMaxResults(maxResult.intValue());
			  }
			
			  taskLogList = query.list();
			  DBUtil.commitTransaction();
			  
			}
		} catch (PersistenceException pe) {
			DBUtil.rollback();
			ExceptionUtil.throwLASException("error.query-task-log-list", pe.getMessage());
		} catch (IllegalArgumentException iae) {
			DBUtil.rollback();
			ExceptionUtil.throwLASException("error.query-task-log-list", iae.getMessage());
		}
		
		return taskLogList;
	}
	
	public Scheduler getScheduler() {
		return scheduler;
	}
	
	public void setScheduler(Scheduler theScheduler) {
		this.scheduler = theScheduler;
	}
		
	/**
	 * Collects the key names of the jobs the scheduler is running now. Jobs that share a name
	 * collapse into one entry, and an empty set means nothing is running.
	 */
	protected Set<String> createCurrentlyExecutingJobNameSet() throws LASException {
		Set<String> set = new HashSet<String>();
		
		try {
			List<JobExecutionContext> jobExecutionContextList = scheduler.getCurrentlyExecutingJobs();
			for (JobExecutionContext ctx : jobExecutionContextList) {
				JobDetail jobDetail = ctx.getJobDetail();
				String jobName = jobDetail.getKey().getName();
				logger.debug("jobName: " + jobName);
				set.add(jobName);
			}
		} catch (SchedulerException se) {
			ExceptionUtil.throwLASException("error.scheduler", se.getMessage());
		}
		
		return set;
	}
	
	/**
	 * Retrieves the name of the task with the provided ID
	 * 
	 * @param taskId
	 * @return <code>String</code> containing the task name. Otherwise null is returned if not found.
	 * @throws LASException
	 */
	public String getTaskName(Long taskId) throws LASException {
		String taskName = null;

		try {
			// A missing task gives a null name rather than an error.
			IiifTask task = getScheduledTask(taskId);
			
			if (task != null) {
				taskName = task.getName();
			}
		} catch (HibernateException he) {
			DBUtil.rollback();
			ExceptionUtil.throwLASException("error.query_task_name", he.getMessage());
		}
		
		return taskName;
  }
	
	/**
	 * Retrieves the ID of the task with the provided name
	 * 
	 * @param taskName
	 * @return the task ID, or null if not found
	 * @throws LASException
	 */
	public Long getTaskId(String taskName) throws LASException {
		Long taskId = null;

		try {
			// A name shared by several tasks gives the lowest id, because getScheduledTask(String)
			// sorts ascending.
			IiifTask task = getScheduledTask(taskName);
			
			if (task != null) {
				taskId = task.getId();
			}
		} catch (HibernateException he) {
			DBUtil.rollback();
			ExceptionUtil.throwLASException("error.query_task_id", he.getMessage());
		}
		
		return taskId;
  }
	
	/**
	 * Copies the job data map values into the scheduler information.
	 * 
	 * @param sInfo
	 * @param dataMap
	 */
	protected void populateSchedulerInformation(IiifSchedulerInfo sInfo, JobDataMap dataMap) {
		// Each entry is read once into obj and cast only when present. A missing key falls back to
		// a default: null for most fields, "active" for STATUS, true for WEEK and false for
		// RUN_SCHEDULED_TASK_IMMEDIATELY. The casts expect Strings for single values and String
		// arrays for SECONDS, MINUTES, HOURS, MONTH, DAY_OF_MONTH and DAY_OF_WEEK.
		Object obj = null;
		
		sInfo.setTaskName((obj = dataMap.get("TASK_NAME")) != null ? (String) obj : null);
		sInfo.setTaskType((obj = dataMap.get("TASK_TYPE")) != null ? (String) obj : null);
		sInfo.setDescription((obj = dataMap.get("DESCRIPTION")) != null ? (String) obj : null);
		sInfo.setCollectionName((obj = dataMap.get("COLLECTION_NAME")) != null ? (String) obj : null);
		sInfo.setStatus((obj = dataMap.get("STATUS")) != null ? (String) obj : "active");
		sInfo.setSeconds((obj = dataMap.get("SECONDS")) != null ? (String[]) obj : null);
		sInfo.setMinutes((obj = dataMap.get("MINUTES")) != null ? (String[]) obj : null);
		sInfo.setHours((obj = dataMap.get("HOURS")) != null ? (String[]) obj : null);
		// Boolean.parseBoolean is true only for "true" in any letter case. For example, a stored
		// "yes" sets weekly to false, while a missing key sets it to true.
		sInfo.setWeekly((obj = dataMap.get("WEEK")) != null ? Boolean.parseBoolean((String) obj) : true);
		sInfo.setMonth((obj = dataMap.get("MONTH")) != null ? (String[]) obj : null);
		sInfo.setDayOfMonth((obj = dataMap.get("DAY_OF_MONTH")) != null ? (String[]) obj : null);
		sInfo.setDayOfWeek((obj = dataMap.get("DAY_OF_WEEK")) != null ? (String[]) obj : null);
		sInfo.setCronExpression((obj = dataMap.get("CRON_EXPRESSION")) != null ? (String) obj : null);
		sInfo.setUri((obj = dataMap.get("URI")) != null ? (String) obj : null);
		sInfo.setCollectionId((obj = dataMap.get("COLLECTION_ID")) != null ? (String) obj : null);
		sInfo.setRunScheduledTaskImmediately((obj = dataMap.get("RUN_SCHEDULED_TASK_IMMEDIATELY")) != null ? Boolean.parseBoolean((String) obj) : false);
		sInfo.setCollectionName((obj = dataMap.get("COLLECTION_NAME")) != null ? (String) obj : null);
		sInfo.setInstitutionName((obj = dataMap.get("INSTITUTION_NAME")) != null ? (String) obj : null);
		sInfo.setCollectionType((obj = dataMap.get("COLLECTION_TYPE")) != null ? (String) obj : null);		
	}
}
