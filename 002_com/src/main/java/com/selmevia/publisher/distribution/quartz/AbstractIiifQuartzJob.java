/*
 * A base Quartz job that loads an IIIF task row by name from the job's data map, runs it, and
 * records the outcome as a task log. execute(JobDataMap, ...) first takes DBUtil's lock to load or
 * create the task and, if the task is active or the run is forced, marks it in-progress and
 * commits. It then runs the task outside that lock under the task's own lock. Last, record()
 * reloads the task, sets its final status and saves a new log. Subclasses supply the entity name,
 * a new task when none exists, and optional extra data. Each loadTask call replaces the shared
 * task field.
 */
package com.selmevia.publisher.distribution.quartz;

import com.talrabex.las.quartz.QuartzJob;
import com.selmevia.publisher.common.util.db.DBUtil;
import com.selmevia.publisher.distribution.IiifException;
import com.selmevia.publisher.distribution.dao.HibernateIiifTaskDAO;
import com.selmevia.publisher.distribution.dao.HibernateIiifTaskLogDAO;
import com.selmevia.publisher.distribution.dao.IiifTaskDAO;
import com.selmevia.publisher.distribution.dao.IiifTaskLogDAO;
import com.selmevia.publisher.distribution.task.AbstractIiifTask;
import com.selmevia.publisher.distribution.task.IiifTask;
import com.selmevia.publisher.distribution.task.IiifTaskLog;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public abstract class AbstractIiifQuartzJob implements IiifQuartzJob, QuartzJob {
	protected IiifTask task = null;
	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * Built once when the class loads, from iiif-task.xml on the classpath, and shared by every
	 * job instance.
	 */
	protected static ApplicationContext applicationContext = null;

	static {
		applicationContext = new ClassPathXmlApplicationContext("iiif-task.xml");
	}

	public AbstractIiifQuartzJob() {
	}

	public abstract IiifTask createTask();

	/**
	 * Finds the task by the TASK_NAME entry within the subclass's entity, or creates one when no
	 * row matches. It then copies the data map onto it and returns true for a new task.
	 * uniqueResult throws if two rows share the name.
	 */
	public boolean loadTask(Session session, JobDataMap dataMap) throws HibernateException, IiifException {
		boolean isNewTask = false;
		printDataMap(dataMap);

		logger.debug("dataMap.getString(IiifSchedulerInfo.NAME): " + dataMap.getString("TASK_NAME"));
		task = (IiifTask) session.createQuery("from " + getClassName() + " where name = :name")
		        .setParameter("name", dataMap.getString("TASK_NAME")).uniqueResult();

		if (task == null) {
			isNewTask = true;
			task = createTask();
		} else {
			logger.debug("uri: " + task.getUri());
		}

		loadProperties(dataMap);
		return isNewTask;
	}

	/**
	 * Every field is overwritten from the data map, so a missing key sets that field to null, even
	 * on a stored task.
	 */
	protected void loadProperties(JobDataMap dataMap) {
		task.setName(dataMap.getString("TASK_NAME"));
		task.setUri(dataMap.getString("URI"));
		task.setCronExpression(dataMap.getString("CRON_EXPRESSION"));
		task.setStatus(dataMap.getString("STATUS"));
		task.setCollectionName(dataMap.getString("COLLECTION_NAME"));
		task.setInstitutionName(dataMap.getString("INSTITUTION_NAME"));
		task.setCollectionType(dataMap.getString("COLLECTION_TYPE"));
	}

	/**
	 * This is the Quartz entry point. A scheduled run records "completed" on success and runs only
	 * a task that is already active.
	 */
	public void execute(JobExecutionContext context) throws JobExecutionException {
		JobDetail jobDetail = context.getJobDetail();
		if (jobDetail != null) {
			JobDataMap dataMap = context.getJobDetail().getJobDataMap();
			execute(dataMap, "completed", false);
		}
	}

	public void execute(JobDataMap dataMap, String successCode, boolean runForced)
	        throws JobExecutionException {
		IiifTaskLog taskLog = new IiifTaskLog();
		boolean taskActive = false;
		Set<IiifTaskLog> storedLogs = null;
		HibernateIiifTaskDAO taskDAO = null;
		String status = "active";
		try {
			taskDAO = new HibernateIiifTaskDAO();
			synchronized (DBUtil.getLock()) {
				taskDAO.beginTransaction();
				loadTask(DBUtil.getCurrentSession(), dataMap);
				storedLogs = task.getTaskLogs();

				// in-progress is accepted as well, so a task whose status was left at in-progress
				// still runs.
				taskActive = ("active".equals(task.getStatus()) || "in-progress".equals(task.getStatus()));

				if (taskActive || runForced) {
					task.setStatus("in-progress");
				}

				taskDAO.save(task);
				taskDAO.commitTransaction();
			}

			// The task runs outside DBUtil's lock, so other jobs can reach the database while it
			// works. taskLog gets its times only here.
			if (taskActive || runForced) {
				taskLog = new IiifTaskLog();
				taskLog.setParent((AbstractIiifTask) task);
				taskLog.setStartTime(new java.util.Date());
				execute();
				taskLog.setResult(successCode);
				taskLog.setEndTime(new java.util.Date());
			}

			synchronized (DBUtil.getLock()) {
				// Each progress log the run put on the task (in place of the stored ones) goes
				// through record(), which reloads the task and sets it "active". A failure on one is
				// printed and the rest continue.
				Set<IiifTaskLog> progressLogs = task.getTaskLogs();
				if (progressLogs != null && progressLogs != storedLogs) {
					for (IiifTaskLog l : progressLogs) {
						try {
							record(dataMap, "active", l.getResult(), l.getStartTime(), l.getEndTime(),
							        l.getNotes());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (IiifException le) {
			try {
				DBUtil.rollback();
			} catch (Exception ee) {
				logger.error("Error in database rollback", ee);
			}
			// taskLog is only filled in under this same guard. Only an IiifException sets "inactive".
			// Other failures leave "active", so the next trigger runs the task again.
			if (taskActive || runForced) {
				taskLog.setResult("error.task-execution");
				if (taskLog.getStartTime() == null) {
					taskLog.setStartTime(new java.util.Date());
				}
				taskLog.setNotes(le.getMessage());
				taskLog.setEndTime(new java.util.Date());
				status = "inactive";
			}
		} catch (HibernateException he) {
			// A database failure keeps the status "active" and records only a result code, with no
			// times or notes.
			DBUtil.rollback();
			if (taskActive || runForced) {
				taskLog.setResult("error.db-at-task-execution");
			}
			he.printStackTrace();
		} catch (Exception e) {
			try {
				DBUtil.rollback();
			} catch (Exception ee) {
				logger.error("Error in database rollback", ee);
			}
			if (taskActive || runForced) {
				taskLog.setResult("error.task-execution");
			}
			e.printStackTrace();
		} finally {
			// This runs after both success and failure, so a started task always leaves
			// in-progress through record(). A failure inside record() is only logged.
			if (taskActive || runForced) {
				try {
					record(dataMap, status, taskLog.getResult(), taskLog.getStartTime(), taskLog.getEndTime(),
					        taskLog.getNotes());
				} catch (Exception e1) {
					logger.error("Could not record log", e1);
				}
			}
		}

	}

	public void execute() throws Exception {
		// The per-task lock serialises runs of the same task. The lock is removed in finally, even
		// when execute throws; a run that waited on a lock removed meanwhile waits again on the
		// task's current one.
		Object lock = AbstractIiifTask.getTaskLock(task);
		synchronized (lock) {
			if (lock != AbstractIiifTask.getTaskLock(task)) {
				execute();
				return;
			}
			try {
				task.execute();
			} finally {
				AbstractIiifTask.removeTaskLock(task);
			}
		}
	}

	public IiifTask getTask() {
		return task;
	}

	public void setTask(IiifTask theTask) {
		this.task = theTask;
	}

	/**
	 * Saves one log row and the task's new status in a single transaction under DBUtil's lock. The
	 * task is reloaded by name first, so changes made during the run are picked up. Any failure
	 * rolls back and is rethrown as IiifException.
	 */
	public void record(JobDataMap dataMap, String taskStatus, String taskResult, java.util.Date startTime,
	        java.util.Date endTime, String notes) throws IiifException {
		IiifTaskDAO taskDAO = null;
		IiifTaskLogDAO taskLogDAO = null;
		try {
			synchronized (DBUtil.getLock()) {
				taskDAO = new HibernateIiifTaskDAO();
				taskLogDAO = new HibernateIiifTaskLogDAO();

				taskDAO.beginTransaction();

				IiifTaskLog taskLog = new IiifTaskLog();

				taskLog.setStartTime(startTime);
				taskLog.setEndTime(endTime);

				if (notes != null) {
					taskLog.setNotes(notes);
				}

				taskLog.setResult(taskResult);
				loadTask(DBUtil.getCurrentSession(), dataMap);

				task.setStatus(taskStatus);
				taskLog.setParent((AbstractIiifTask) task);

				// A subclass hook that runs after the reload and before any save, inside the same
				// transaction.
				recordAdditionalInfo(DBUtil.getCurrentSession(), dataMap, taskStatus, taskResult, startTime, endTime);

				taskLogDAO.save(taskLog);

				Set<IiifTaskLog> taskLogSet = task.getTaskLogs();
				if (taskLogSet != null) {
					taskLogSet.add(taskLog);
				} else {
					taskLogSet = new HashSet<IiifTaskLog>();
					task.setTaskLogs(taskLogSet);
				}

				// A name longer than 100 characters is cut to its first 99, so a 150-character
				// name is stored as 99. A name of exactly 100 characters is kept.
				String collectionName = task.getCollectionName() != null && task.getCollectionName().length() > 100 ? task.getCollectionName().substring(0,
				        99) : task.getCollectionName();
				task.setCollectionName(collectionName);

				taskDAO.save(task);
				taskDAO.commitTransaction();
			}
		} catch (Exception e) {
			DBUtil.rollback();
			logger.error("record()", e);
			throw new IiifException(e);
		}

	}

	/**
	 * Same as the six-argument record, with no notes.
	 */
	public void record(JobDataMap dataMap, String taskStatus, String taskResult, java.util.Date startTime,
	        java.util.Date endTime) throws IiifException {
		record(dataMap, taskStatus, taskResult, startTime, endTime, null);
	}

	/**
	 * Does nothing here. A subclass may override it to save extra data alongside the log.
	 */
	public void recordAdditionalInfo(Session session, JobDataMap dataMap, String taskStatus, String taskResult,
	        java.util.Date startTime, java.util.Date endTime) throws IiifException {
	}

	public void printDataMap(JobDataMap dataMap) {
		Map<String, Object> wmap = dataMap.getWrappedMap();
		Set<String> keys = wmap.keySet();

		for (String k : keys) {
			logger.debug("key = " + k + ", value = " + wmap.get(k));
		}
	}

	/**
	 * Adds a log to the task's stored log set and saves the task in its own transaction. The set
	 * must be non-null, because add is called on it directly.
	 */
	protected void recordTaskLog(JobDataMap dataMap, IiifTaskLog taskLog) {
		Set<IiifTaskLog> taskLogSet = null;

		// Failures are rolled back here. An IiifException is printed, not rethrown.
		synchronized (DBUtil.getLock()) {
			IiifTaskDAO taskDAO = new HibernateIiifTaskDAO();

			try {
				taskDAO.beginTransaction();

				loadTask(DBUtil.getCurrentSession(), dataMap);
				taskLogSet = task.getTaskLogs();
				taskLogSet.add(taskLog);
				taskDAO.save(task);
				taskDAO.commitTransaction();
			} catch (IiifException ie) {
				DBUtil.rollback();
				ie.printStackTrace();
			} catch (RuntimeException re) {
				DBUtil.rollback();
				throw re;
			}
		}
	}

	/**
	 * The entity name used in the from clause of loadTask's HQL.
	 */
	public abstract String getClassName();
}
