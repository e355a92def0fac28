package com.talrabex.las.service;

import com.talrabex.las.LASException;
import com.talrabex.las.command.Schedule;

/**
 * Builds the cron expression of a schedule from its time fields.
 */
public interface CronService {
	/** Sets the schedule's cron expression; an invalid or missing time field throws. */
	public void populateCronExpression(Schedule schedule) throws LASException;
}
