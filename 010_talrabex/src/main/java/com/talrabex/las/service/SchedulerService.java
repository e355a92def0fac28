package com.talrabex.las.service;

import com.talrabex.las.LASException;
import com.talrabex.las.command.SchedulerInformation;

import org.quartz.Scheduler;

/**
 * Creates, changes and deletes Quartz schedules for tasks, each described by a
 * SchedulerInformation; failures are reported as LASException.
 */
public interface SchedulerService {

    /**
     * Schedules an ArchiverLoader.
     * @param schedulerInformation
     * @throws com.talrabex.las.LASException
     */
    public String scheduleArchiverLoader(SchedulerInformation schedulerInformation) throws LASException;

    /**
     * Schedules an Archiver.
     * @param schedulerInformation
     * @throws com.talrabex.las.LASException
     */
    public String scheduleArchiver(SchedulerInformation schedulerInformation) throws LASException;

    /**
     * Schedules a Loader.
     * @param schedulerInformation
     * @throws com.talrabex.las.LASException
     */
    public String scheduleLoader(SchedulerInformation schedulerInformation) throws LASException;

    /**
     * Reschedules a task.
     * @param schedulerInformation
     * @return a boolean value which is True when it successfully reschedules a task
     * @throws com.talrabex.las.LASException
     */
    public boolean reschedule(SchedulerInformation schedulerInformation) throws LASException;

    /**
     * Deletes a schedule.
     * @return a boolean value which is True when it successfully deletes a schedule
     * @throws com.talrabex.las.LASException
     */
    public boolean deleteSchedule(SchedulerInformation schedulerInformation) throws LASException;

    /**
     * The Quartz Scheduler on which schedules are created, changed and deleted.
     */
    public void setScheduler(Scheduler scheduler);

    public Scheduler getScheduler();

}
