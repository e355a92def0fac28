/*
 * Records one task run as a row in IIIF_TASK_LOGS. Each row holds start and end timestamps, a
 * result string and notes, and it links to its task through the task_id column. The result
 * constants name the run outcomes in one place so callers can share the same strings.
 */
package com.selmevia.publisher.distribution.task;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

@Entity
@Table(name = "IIIF_TASK_LOGS")
public class IiifTaskLog
implements Serializable {

	private static final long serialVersionUID = -7023790133332954282L;

	public static final String COMPLETED = "completed";
	public static final String RUN_IMMEDIATELY_COMPLETED = "run-immediately-completed";
	public static final String SCHEDULED = "scheduled";
	public static final String DELETED = "deleted";
	public static final String RESCHEDULED = "rescheduled";

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name="task_log_id")
	protected Long id = null;

	@Transient
	protected int index = 0;

	/**
	 * Stored with both date and time of day.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	protected Date startTime = null;

	@Temporal(TemporalType.TIMESTAMP)
	protected Date endTime = null;
	
	/**
	 * Owning side of the task relationship, so setParent decides which task_id is written. Adding
	 * a log only to the task's taskLogs does not set the column. The column is nullable, so a log
	 * can exist without a task.
	 */
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="task_id", nullable=true)
	protected AbstractIiifTask parent;
	
	protected String result = null;
	
	protected String notes = null;
	
	public void setId(Long id) {
		this.id = id;
	}
	
	public AbstractIiifTask getParent() {
		return parent;
	}

	public Long getId() {
		return id;
	}
	
	/**
	 * Throws NullPointerException when parent is null, which the nullable join allows.
	 */
	public Long getTaskId() {
		return parent.getId();
	}
	
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}
	
	public Date getStartTime() {
		return startTime;
	}
	
	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}
	
	public Date getEndTime() {
		return endTime;
	}
	
	public void setResult(String s) {
		result = s;
	}
	
	public String getResult() {
		return result;
	}
	
	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}
	
	public void setParent(AbstractIiifTask parent) {
		this.parent = parent;
	}
}
