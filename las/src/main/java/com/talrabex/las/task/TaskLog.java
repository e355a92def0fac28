package com.talrabex.las.task;

import java.io.Serializable;
import java.util.Date;

/**
 * One run (or schedule change) of a task and its result, e.g. "completed", "scheduled",
 * "deleted" or the error code of a failed run.
 */
public class TaskLog implements Serializable {
	public static final long serialVersionUID = 1L;
	protected Long id = null;
	protected Task parent = null;
	protected Date startTime = null;
	protected Date endTime = null;
	protected String result = null;

	public TaskLog() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long theId) {
		id = theId;
	}

	public Task getParent() {
		return parent;
	}

	public void setParent(Task task) {
		parent = task;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date time) {
		startTime = time;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date time) {
		endTime = time;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String theResult) {
		result = theResult;
	}
}
