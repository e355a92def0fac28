/*
 * Holds the state that scheduled tasks share: user-store credentials, the institution, collection
 * and VC being worked on, output location, reader and writer, descriptive metadata fields,
 * chaining and run status. Execution itself is left to subclasses. Subclasses have these fields
 * filled through the setters and then use createXMLZipFile for output and getTaskLock to serialize
 * their work. Per-collection locks live in one static map, so every task in the JVM that targets
 * the same institution, collection and VC id gets the same lock object. setStatus walks the
 * nextTask chain, so one call updates every later task in a chain.
 */
package com.talrabex.las.task;

import com.talrabex.las.LASException;
import com.talrabex.las.task.field.SummaryField;
import com.talrabex.las.task.field.TitleField;
import com.talrabex.las.task.field.WhatField;
import com.talrabex.las.task.field.WhenField;
import com.talrabex.las.task.field.WhereField;
import com.talrabex.las.task.field.WhoField;
import com.talrabex.las.util.io.FileHelper;
import com.talrabex.las.util.io.InsightReader;
import com.talrabex.las.util.io.InsightWriter;

import java.io.File;
import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.quartz.SchedulerFactory;

/**
 * Abstract implementation of a Base Task Object.
 */

public abstract class AbstractTask implements Task, Serializable {

    protected Long id = null;
    protected String name = null;
    protected String description = null;
    protected String institutionId = null;
    /**
     * -1 marks that no collection has been chosen; Archiver rejects any value of zero or below.
     */
    protected long collectionId = -1;
    protected String vcId = null;
    protected int lunaPermissionLevel = 100;
    protected String targetedServerAddress = null;
    /**
     * Stays -1 until setTargetedServerPort is called; getTargettedServerPort returns it.
     */
    protected int targetedSererPort = -1;

    protected String directoryPath = null;
    /**
     * Passed with directoryPath and the three ids to FileHelper.createXMLZipFile when the output
     * file is made.
     */
    protected String prefix = "las-";


    protected InsightReader insightReader = null;
    protected InsightWriter insightWriter = null;

    protected String userName = null;
    protected String password = null;
    protected String userServerAddress = null;

    protected String cronExpression = null;

    protected String accessLevel = null;
    protected String userGroup = null;
    protected String theme = null;
    protected WhoField[] whoFields = null;
    protected WhatField[] whatFields = null;
    protected WhereField[] whereFields = null;
    protected WhenField[] whenFields = null;
    protected TitleField[] titleFields = null;
    protected SummaryField[] summaryFields = null;

    protected SchedulerFactory schedulerFactory = null;
    /**
     * Starts as an empty set, so getTaskLogs returns a usable set unless setTaskLogs is given
     * null.
     */
    protected Set<TaskLog> taskLogs = new HashSet<TaskLog>();
    /**
     * The following task in a chain; setStatus forwards to it.
     */
    protected Task nextTask = null;
    /**
     * New tasks start in the "active" status.
     */
    protected String status = "active";
    protected Date lastRunTime = null;
    protected String lastRunStatus = null;

    /**
     * Static and wrapped by Collections.synchronizedMap, so it is shared by every task subclass;
     * being static, it is not part of a serialized task.
     */
    protected static Map<String, Object> taskLockMap = Collections.synchronizedMap(new HashMap<>());

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setDescription(String desc) {
        description = desc;
    }

    @Override
    public String getDescription() {
        return description;
    }

    protected File createXMLZipFile() throws LASException {
        // The file is derived from directoryPath, prefix and the three ids, and all five are read
        // at call time, so they have to be set before a subclass calls this.
        return FileHelper.createXMLZipFile(directoryPath, prefix, institutionId, collectionId, vcId);
    }

    /**
     * Runs the task.
     * @throws LASException
     */
    public abstract void execute() throws LASException;

    public long getCollectionId() {
        return collectionId;
    }

    public String getDirectoryPath() {
        return directoryPath;
    }

    public InsightReader getInsightReader() {
        return insightReader;
    }

    public InsightWriter getInsightWriter() {
        return insightWriter;
    }

    public String getInstitutionId() {
        return institutionId;
    }

    public int getLunaPermissionLevel() {
        return lunaPermissionLevel;
    }

    public String getTargetedServerAddress() {
        return targetedServerAddress;
    }

    public int getTargettedServerPort() {
        return targetedSererPort;
    }

    public String getVcId() {
        return vcId;
    }

    public void setCollectionId(long id) {
        collectionId = id;
    }

    public void setDirectoryPath(String path) {
        directoryPath = path;
    }

    public void setInsightReader(InsightReader reader) {
        insightReader = reader;
    }

    public void setInsightWriter(InsightWriter writer) {
        insightWriter = writer;
    }

    public void setInstitutionId(String id) {
        institutionId = id;
    }

    public void setLunaPermissionLevel(int level) {
        lunaPermissionLevel = level;
    }

    public void setTargetedServerAddress(String address) {
        targetedServerAddress = address;
    }

    public void setTargetedServerPort(int port) {
        targetedSererPort = port;
    }

    public void setVcId(String id) {
        vcId = id;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public void setUserName(String s) {
        userName = s;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public void setPassword(String p) {
        password = p;
    }

    @Override
    public String getUserServerAddress() {
        return userServerAddress;
    }

    @Override
    public void setUserServerAddress(String address) {
        userServerAddress = address;
    }

    @Override
    public String getCronExpression() {
        return cronExpression;
    }

    @Override
    public void setCronExpression(String c) {
        cronExpression = c;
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
    public void setTaskLogs(Set<TaskLog> logs) {
        taskLogs = logs;
    }

    @Override
    public Set<TaskLog> getTaskLogs() {
        return taskLogs;
    }

    @Override
    public void setNextTask(Task theTask) {
        nextTask = theTask;
    }

    @Override
    public Task getNextTask() {
        return nextTask;
    }


    @Override
    public void setAccessLevel(String level) {
        accessLevel = level;
    }

    @Override
    public String getAccessLevel() {
        return accessLevel;
    }

    @Override
    public void setUserGroup(String u) {
        userGroup = u;
    }

    @Override
    public String getUserGroup() {
        return userGroup;
    }

    @Override
    public void setTheme(String t) {
        theme = t;
    }

    @Override
    public String getTheme() {
        return theme;
    }

    @Override
    public void setWhoFields(WhoField[] who) {
        whoFields = who;
    }

    @Override
    public WhoField[] getWhoFields() {
        return whoFields;
    }

    @Override
    public void setWhatFields(WhatField[] what) {
        whatFields = what;
    }

    @Override
    public WhatField[] getWhatFields() {
        return whatFields;
    }

    @Override
    public void setWhereFields(WhereField[] where)  {
        whereFields = where;
    }

    @Override
    public WhereField[] getWhereFields() {
        return whereFields;
    }

    @Override
    public void setWhenFields(WhenField[] when) {
        whenFields = when;
    }

    @Override
    public WhenField[] getWhenFields() {
        return whenFields;
    }

    @Override
    public void setTitleFields(TitleField[] title) {
        titleFields = title;
    }

    @Override
    public TitleField[] getTitleFields() {
        return titleFields;
    }

    @Override
    public void setSummaryFields(SummaryField[] summary) {
        summaryFields = summary;
    }

    @Override
    public SummaryField[] getSummaryFields() {
        return summaryFields;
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

        // the status is also set on all subsequent tasks in the chain
        if (nextTask != null) {
            // The call recurses, so for a chain A to B to C, setting A's status sets all three,
            // while setting B's status leaves A unchanged.
            nextTask.setStatus(s);
        }
    }

    @Override
    public String getStatus() {
        return status;
    }

    /**
     * This is needed to block all threads on the same collection and vcId
     * @return Object
     */
    protected Object getTaskLock() {
        Object lock = null;
        // Holding the map's own monitor across both get and put makes look-up-or-create atomic.
        // synchronizedMap locks each call only on its own, so without this two threads could each
        // create a different lock for the same key.
        synchronized (taskLockMap) {
            // For institution "inst1", collection 42 and VC "vc7" the key is "inst1-42-vc7"; a
            // null id turns into the text "null" inside the key.
            String key = institutionId + "-" + collectionId + "-" + vcId;
            lock = taskLockMap.get(key);
            if (lock == null) {
                lock = new Object();
                taskLockMap.put(key, lock);
            }
        }

        return lock;
    }

    /**
     * Removes the lock for this task's institution, collection and vcId.
     * @return boolean
     */
    protected boolean removeTaskLock() {
        boolean isTaskLockRemoved = false;
        synchronized (taskLockMap) {
            String key = institutionId + "-" + collectionId + "-" + vcId;
            // Once the entry is gone, the next getTaskLock for this key creates a new object,
            // which does not share a monitor with the removed one.
            Object lock = taskLockMap.remove(key);
            if (lock != null) {
                isTaskLockRemoved = true;
            }
        }
        return isTaskLockRemoved;
    }

    /**
     * Takes a key the caller has already built, which must follow the institution-collection-VC
     * format of getTaskLock to match an entry; returns true only when an entry was there to
     * remove.
     */
    public static boolean removeTaskLock(String key) {
        boolean isTaskLockRemoved = false;
        synchronized (taskLockMap) {
            Object lock = taskLockMap.remove(key);
            if (lock != null) {
                isTaskLockRemoved = true;
            }
        }
        return isTaskLockRemoved;
    }

}
