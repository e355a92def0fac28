/*
 * Holds the settings of one scheduled task as a serializable bean. It stores the task's identity
 * and description, the collection it targets (id, name, institution, type and uri), and the timing
 * itself, either as a cron expression or as per-field arrays for seconds, minutes, hours, days and
 * months. The members marked @Override meet the Schedule contract, so code that works through that
 * interface reads and writes the timing fields here. The other accessors carry task and collection
 * data. Every setter stores its argument as given and every getter returns what was stored, so
 * nothing is derived or validated in this class.
 */
package com.selmevia.publisher.distribution;

import com.talrabex.las.command.Schedule;

import java.io.Serializable;

public class IiifSchedulerInfo implements Serializable, Schedule {

    /**
     * Kept fixed so that serialized instances stay readable after compatible changes to the
     * fields; changing it makes objects serialized earlier fail to deserialize with an
     * InvalidClassException.
     */
    private static final long serialVersionUID = -3144280985575964500L;

    /**
     * The value of each key constant is the same as its own name; the class itself never reads
     * these keys.
     */
    public static final String TASK_NAME = "TASK_NAME";
    public static final String TASK_TYPE = "TASK_TYPE";
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final String ID = "ID";
    public static final String URI = "URI";
    public static final String COLLECTION_ID = "COLLECTION_ID";
    public static final String COLLECTION_NAME = "COLLECTION_NAME";
    public static final String INSTITUTION_NAME = "INSTITUTION_NAME";
    public static final String COLLECTION_TYPE = "COLLECTION_TYPE";

    public static final String CRON_EXPRESSION = "CRON_EXPRESSION";

    // For Scheduling with selected fields
    public static final String RUN_SCHEDULED_TASK_IMMEDIATELY = "RUN_SCHEDULED_TASK_IMMEDIATELY";
    /**
     * ACTIVE and INACTIVE are the expected values for the status field. The field's default
     * literal equals ACTIVE, so changing ACTIVE alone would give new tasks a status that matches
     * neither constant.
     */
    public static final String STATUS = "STATUS";
    public static final String ACTIVE = "active";
    public static final String INACTIVE = "inactive";

    protected Long taskId = null;
    protected String taskName = null;
    protected String description = null;
    protected String uri = null;
    protected String collectionId = null;
    protected String collectionName = null;
    protected String institutionName = null;
    protected String collectionType = null;
    /**
     * Unlike the other descriptive fields, taskType starts as an empty string rather than null, so
     * getTaskType returns "" for a task whose type was never set.
     */
    protected String taskType = "";

    /**
     * The timing arrays are stored by reference. A caller that changes an array after passing it
     * to a setter changes this schedule too, and each getter hands out that same array. The arrays
     * stay null until they are set.
     */
    protected String[] hours = null;

    protected String[] minutes = null;

    protected String[] seconds = null;

    /**
     * Starts true, so a newly created schedule counts as weekly until setWeekly(false) is called.
     */
    protected boolean weekly = true;

    protected String[] dayOfWeek = null;

    protected String[] dayOfMonth = null;

    protected String[] month = null;

    protected String cronExpression = null;

    protected boolean runScheduledTaskImmediately = false;

    /**
     * This flag and reload below both default to false and are read through get-prefixed accessors
     * rather than is-prefixed ones.
     */
    protected boolean sameTaskAlreadyScheduled = false;
    // default task status to "active" when creating the task
    protected String status = "active";
    protected boolean reload = false;

    /**
     * taskId is a boxed Long, so a task without an id reports null, and callers that unbox it must
     * check for null first.
     */
    public void setTaskId(Long theTaskId) {
        this.taskId = theTaskId;
    }

    public Long getTaskId() {
        return this.taskId;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String theTaskName) {
        this.taskName = theTaskName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String theDescription) {
        this.description = theDescription;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    @Override
    public String getCronExpression() {
        return cronExpression;
    }

    @Override
    public void setCronExpression(String theCronExpression) {
        this.cronExpression = theCronExpression;
    }

    @Override
    public void setHours(String[] theHours) {
        this.hours = theHours;
    }

    @Override
    public String[] getHours() {
        return hours;
    }

    @Override
    public void setMinutes(String[] theMinutes) {
        this.minutes = theMinutes;
    }

    @Override
    public String[] getMinutes() {
        return minutes;
    }

    @Override
    public void setSeconds(String[] theSeconds) {
        this.seconds = theSeconds;
    }

    @Override
    public String[] getSeconds() {
        return seconds;
    }

    @Override
    public void setWeekly(boolean weekly) {
        this.weekly = weekly;
    }

    @Override
    public boolean isWeekly() {
        return weekly;
    }

    @Override
    public void setDayOfWeek(String[] theDayOfWeek) {
        this.dayOfWeek = theDayOfWeek;
    }

    @Override
    public String[] getDayOfWeek() {
        return dayOfWeek;
    }

    @Override
    public void setDayOfMonth(String[] theDayOfMonth) {
        this.dayOfMonth = theDayOfMonth;
    }

    @Override
    public String[] getDayOfMonth() {
        return dayOfMonth;
    }

    @Override
    public void setMonth(String[] theMonth) {
        this.month = theMonth;
    }

    @Override
    public String[] getMonth() {
        return month;
    }

    // For Scheduling with selected fields
    public void setRunScheduledTaskImmediately(boolean runScheduledTaskImmediately) {
        this.runScheduledTaskImmediately = runScheduledTaskImmediately;
    }

    // For Scheduling with selected fields
    public boolean isRunScheduledTaskImmediately() {
        return runScheduledTaskImmediately;
    }

    // For Scheduling with selected fields
    public void setStatus(String status) {
        this.status = status;
    }

    // For Scheduling with selected fields
    public String getStatus() {
        return status;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    /**
     * @return Returns the taskType.
     */
    public String getTaskType() {
        return this.taskType;
    }

    public boolean getSameTaskAlreadyScheduled() {
        return this.sameTaskAlreadyScheduled;
    }

    public void setSameTaskAlreadyScheduled(boolean sameTaskAlreadyScheduled) {
        this.sameTaskAlreadyScheduled = sameTaskAlreadyScheduled;
    }

    public boolean getReload() {
        return this.reload;
    }

    public void setReload(boolean reload) {
        this.reload = reload;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(final String collectionId) {
        this.collectionId = collectionId;
    }

    public String getInstitutionName() {
        return institutionName;
    }

    public void setInstitutionName(final String institutionName) {
        this.institutionName = institutionName;
    }

    public String getCollectionType() {
        return collectionType;
    }

    public void setCollectionType(final String collectionType) {
        this.collectionType = collectionType;
    }

}
