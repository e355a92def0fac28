/*
 * Defines the persistent base for scheduled IIIF tasks: all subclasses share the IIIF_TASKS table,
 * and the task_type column picks which subclass a row loads as. Name, collection id, cron
 * expression and status are stored. The scheduler factory, the chained next task and last-run data
 * live only in memory. Static state is built once per class load and shared by every task: a
 * Spring context that subclasses use to look up their DAOs, one lock that subclasses hold around
 * their DAO work, and a map of per-name lock objects.
 */
package com.selmevia.publisher.distribution.task;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import net.redhogs.cronparser.CronExpressionDescriptor;

import org.quartz.SchedulerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * abstract task base class
 */
@Entity
@Table(name = "IIIF_TASKS")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "task_type", discriminatorType = DiscriminatorType.STRING)
public abstract class AbstractIiifTask
implements IiifTask, Serializable {

	private static final long serialVersionUID = -5125977972875882852L;
	
	/**
	 * Filled in by the database identity column on insert, so it stays null until the task is
	 * first persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name="task_id")
	protected Long id = null;
	
	protected String collectionId = null;
	
	protected String name = null;
	
	protected String cronExpression = null;

	@Transient
	protected SchedulerFactory schedulerFactory = null;
	
	/**
	 * Chained task that subclass execute methods run after their own work and that setStatus
	 * passes status on to; being transient, the chain is lost when a task is reloaded.
	 */
	@Transient
	protected IiifTask nextTask = null;

	/**
	 * Inverse side of IiifTaskLog.parent. The cascade saves or deletes a task's logs with the
	 * task, and lazy fetch loads the set only when it is first read.
	 */
	@OneToMany(mappedBy="parent", cascade=CascadeType.ALL, fetch=FetchType.LAZY)
	protected Set<IiifTaskLog> taskLogs = null;
	
	// Task status, "active" by default
	protected String status = "active";

	@Transient
	protected Date lastRunTime = null;
	
	@Transient
	protected String lastRunStatus = null;
	
	// Locks keyed by task name
	@Transient
	protected static Map<String, Object> taskLockMap = Collections.synchronizedMap(new HashMap<String, Object>());

	/**
	 * Static, so JPA does not map it; subclass field initializers read it to fetch DAO beans.
	 */
	protected static ApplicationContext applicationContext = null;
	
	// Single shared lock guarding the task DAO calls
	@Transient
	protected static Object lunaApiLock = null;
	
	static {
		// Runs once when the class is loaded, before any subclass instance exists. A failure to
		// load iiif-task.xml fails class initialization, so no task type can be created.
		applicationContext = new ClassPathXmlApplicationContext("iiif-task.xml");
		lunaApiLock = new Object();
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public Long getId() {
		return id;
	}
	
	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public abstract void execute();

	@Override
	public String getCollectionId() {
		return collectionId;
	}

	@Override
	public void setCollectionId(String id) {
		collectionId = id;
	}

	@Override
	public String getCronExpression() {
		return cronExpression;
	}

	@Override
	public void setCronExpression(String c) {
		cronExpression = c;
	}

	public String getHrCron() {
		try {
			// Turns the cron expression into readable text; on a ParseException the trace is
			// printed and null is returned.
			return CronExpressionDescriptor.getDescription(cronExpression);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public void setSchedulerFactory(SchedulerFactory theSchedulerFactory) {
		schedulerFactory = theSchedulerFactory;
	}
	
	@Override
	public SchedulerFactory getSchedulerFactory() {
		return schedulerFactory;
	}

	@Override
	public void setLastRunTime(Date d) {
		lastRunTime = d;
	}

	@Override
	public Date getLastRunTime() {
		return lastRunTime;
	}

	@Override
	public void setLastRunStatus(String s) {
		lastRunStatus = s;
	}
	
	@Override
	public String getLastRunStatus() {
		return lastRunStatus;
	}

	@Override
	public void setStatus(String s) {
		status = s;
		// Status flows down the whole chain: setting A to "inactive" with A->B->C calls
		// B.setStatus, which calls C.setStatus.
		if (nextTask != null) {
			nextTask.setStatus(s);
		}
	}
	
	@Override
	public String getStatus() {
		return status;
	}
	
	public static Object getTaskLock(IiifTask task) {
		return getTaskLock(task.getName());
	}

	/**
	 * The lookup and insert happen under one monitor, so two threads asking for "nightly" at once
	 * get the same object. A synchronized map alone would not make get-then-put atomic. Callers
	 * synchronize on the returned object.
	 */
	public static Object getTaskLock(String taskName) {
		Object lock = null;

		synchronized(taskLockMap) {
			lock = taskLockMap.get(taskName);
			if (lock == null) {
				lock = new Object();
				taskLockMap.put(taskName, lock);
			}
		}

		return lock;
	}
	
	public static boolean isTaskLockUsed(IiifTask task) {
		return isTaskLockUsed(task.getName());
	}

	/**
	 * True only means an entry exists for the name, not that any thread currently holds it.
	 */
	public static boolean isTaskLockUsed(String taskName) {
		boolean isUsed = false;

		synchronized(taskLockMap) {
			Object obj = taskLockMap.get(taskName);
			if (obj != null) {
				isUsed = true;
			}
		}

		return isUsed;
	}
	
	public static boolean removeTaskLock(IiifTask task) {
		return removeTaskLock(task.getName());
	}
	
	/**
	 * Returns true when an entry was removed. A later getTaskLock for that name creates a new
	 * object, which threads still synchronized on the old one do not share.
	 */
	public static boolean removeTaskLock(String taskName) {
		boolean isTaskLockRemoved = false;
		synchronized(taskLockMap) {
			Object lock = taskLockMap.remove(taskName);
			if (lock != null) {
				isTaskLockRemoved = true;
			}
		}

		return isTaskLockRemoved;
	}
	
	/**
	 * The same object for every task of every subclass, created in the static block.
	 */
	public static Object getLunaApiLock() {
		return lunaApiLock;
	}
	
	/**
	 * Relies on each subclass overriding toString to return its discriminator string.
	 */
	public String getTaskType() {
		return this.toString();
	}

	@Override
	public Set<IiifTaskLog> getTaskLogs() {
		return taskLogs;
	}

	@Override
	public void setTaskLogs(Set<IiifTaskLog> taskLogs) {
		this.taskLogs = taskLogs;
	}
}
