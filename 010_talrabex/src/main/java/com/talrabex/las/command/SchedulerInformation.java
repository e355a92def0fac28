/*
 * A mutable bean that holds the settings of one scheduled task. These cover the task's id, name
 * and type, the server login and credentials, the institution and collection, the output
 * directory, and the arrays of field names for who, what, where, when, title and summary. It also
 * holds access level, user group and theme, and the run times given either as separate time arrays
 * or as a cron expression. Setters store what they receive with no checks, and getters return the
 * same references, so arrays are shared with the caller. Nothing in the class keeps cronExpression
 * and the time arrays in step.
 */
package com.talrabex.las.command;

public class SchedulerInformation implements Schedule {

    /**
     * Key names for the settings; each key's value is the same text as its constant name.
     */
    public static final String TASK_NAME = "TASK_NAME";
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final String USER_MANAGER_ADDRESS = "USER_MANAGER_ADDRESS";
    public static final String USER_NAME = "USER_NAME";
    public static final String PASSWORD = "PASSWORD";
    public static final String INSTITUTION_ID = "INSTITUTION_ID";
    public static final String COLLECTION_ID = "COLLECTION_ID";
    public static final String VC_ID = "VC_ID";
    public static final String DIRECTORY_PATH = "DIRECTORY_PATH";

    public static final String WHO_FIELD = "WHO_FIELD";
    public static final String WHAT_FILED = "WHAT_FILED";
    public static final String WHERE_FIELD = "WHERE_FIELD";
    public static final String WHEN_FIELD = "WHEN_FIELD";
    public static final String TITLE_FIELD = "TITLE_FIELD";
    public static final String SUMMARY_FIELD = "SUMMARY_FIELD";

    public static final String ACCESS_LEVEL = "ACCESS_LEVEL";
    public static final String USER_GROUP = "USER_GROUP";
    /**
     * The two access-level values defined here. They are lower-case, unlike the keys above, and
     * setAccessLevel does not limit input to them.
     */
    public static final String PUBLIC = "public";
    public static final String PRIVATE = "private";

    public static final String THEME = "THEME";

    public static final String CRON_EXPRESSION = "CRON_EXPRESSION";
    public static final String WEEK = "WEEK";
    public static final String SECONDS = "SECONDS";
    public static final String MINUTES = "MINUTES";
    public static final String HOURS = "HOURS";
    public static final String MONTH = "MONTH";
    public static final String DAY_OF_MONTH = "DAY_OF_MONTH";
    public static final String DAY_OF_WEEK = "DAY_OF_WEEK";

    public static final String RUN_SCHEDULED_TASK_IMMEDIATELY = "RUN_SCHEDULED_TASK_IMMEDIATELY";

    /**
     * Describes the kind of work a task does; new instances start as ARCHIVER_LOADER.
     */
    public static enum TaskType {ARCHIVER, LOADER, ARCHIVER_LOADER };

    /**
     * A boxed Long, so null means no id has been assigned yet.
     */
    protected Long taskId = null;
    protected String taskName = null;
    protected String description = null;
    protected String userServerAddress = null;
    protected String userName = null;
    protected String password = null;
    protected String institutionId = null;
    /**
     * A primitive long, so it cannot be null the way taskId can; it reads 0 until setCollectionId
     * is called.
     */
    protected long collectionId = 0;
    protected String vcId = null;
    protected TaskType taskType = TaskType.ARCHIVER_LOADER;

    /**
     * The default output directory is the Windows path C:\temp\las; the doubled backslashes are
     * Java string escapes. Callers on other systems need to replace it with setDirectoryPath.
     */
    protected String directoryPath = "C:\\temp\\las";

    /**
     * Each field-name array is null until set, so readers must expect null as well as an empty
     * array.
     */
    protected String[] whoFields = null;
    protected String[] whatFields = null;
    protected String[] whereFields = null;
    protected String[] whenFields = null;
    protected String[] titleFields = null;
    protected String[] summaryFields = null;
    
    /**
     * Access starts as PRIVATE; a task becomes public only through an explicit
     * setAccessLevel(PUBLIC).
     */
    protected String accessLevel = PRIVATE;
    protected String userGroup = null;
    protected String theme = null;

    //time schedule values
    protected String[] hours = null;
    /**
     * The time arrays are null until set, and no value is checked for range here.
     */
    protected String[] minutes = null;
    protected String[] seconds = null;
    /**
     * Starts true. Changing it leaves dayOfWeek, dayOfMonth and month untouched, so the arrays for
     * both modes can be set at the same time.
     */
    protected boolean weekly = true;
    protected String[] dayOfWeek = null;
    protected String[] dayOfMonth = null;
    protected String[] month = null;

    /**
     * Stored separately from the time arrays: setting it does not fill hours, minutes or the other
     * arrays, and setting those does not change it.
     */
    protected String cronExpression = null;
    
    /**
     * Starts false, so a task runs immediately only when this is turned on.
     */
    protected boolean runScheduledTaskImmediately = false;

    /**
     * Leaves every field at its declared default.
     */
    public SchedulerInformation() {
    }

    public void setTaskId(Long theTaskId) {
        taskId = theTaskId;
    }

    public Long getTaskId() {
        return taskId;
    }
    
    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String theTaskName) {
        taskName = theTaskName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String theDescription) {
        description = theDescription;
    }

    public String getUserServerAddress() {
        return userServerAddress;
    }

    public void setUserServerAddress(String theUserServerAddress) {
        userServerAddress = theUserServerAddress;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String theUserName) {
        userName = theUserName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String thePassword) {
        password = thePassword;
    }

    public String getInstitutionId() {
        return institutionId;
    }

    public void setInstitutionId(String theInstitutionId) {
        institutionId = theInstitutionId;
    }

    public long getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(long theCollectionId) {
        collectionId = theCollectionId;
    }

    public String getVcId() {
        return vcId;
    }

    public void setVcId(String theVcId) {
        vcId = theVcId;
    }

    public String getDirectoryPath() {
        return directoryPath;
    }

    public void setDirectoryPath(String theDirectoryPath) {
        directoryPath = theDirectoryPath;
    }

    public String[] getWhoFields() {
        return whoFields;
    }

    public void setWhoFields(String[] theWhoFields) {
        // Stores the caller's array itself rather than a copy, so later edits to that array show
        // through getWhoFields. The other array setters work the same way.
        whoFields = theWhoFields;
    }

    public String[] getWhatFields() {
        return whatFields;
    }

    public void setWhatFields(String[] theWhatFields) {
        whatFields = theWhatFields;
    }

    public String[] getWhereFields() {
        return whereFields;
    }

    public void setWhereFields(String[] theWhereFields) {
        whereFields = theWhereFields;
    }

    public String[] getWhenFields() {
        return whenFields;
    }

    public void setWhenFields(String[] theWhenFields) {
        whenFields = theWhenFields;
    }

    public String[] getTitleFields() {
        return titleFields;
    }

    public void setTitleFields(String[] theTitleFields) {
        titleFields = theTitleFields;
    }

    public String[] getSummaryFields() {
        return summaryFields;
    }

    public void setSummaryFields(String[] theSummaryFields) {
        summaryFields = theSummaryFields;
    }

    public String getAccessLevel() {
        return accessLevel;
    }

    public void setAccessLevel(String theAccessLevel) {
        accessLevel = theAccessLevel;
    }

    public String getUserGroup() {
        return userGroup;
    }

    public void setUserGroup(String theUserGroup) {
        userGroup = theUserGroup;
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theTheme) {
        theme = theTheme;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    public void setCronExpression(String theCronExpression) {
        cronExpression = theCronExpression;
    }

    public void setHours(String[] theHours) {
        // Holds the hours as strings, not numbers, so any parsing or range check happens wherever
        // these values are read.
        hours = theHours;
    }

    public String[] getHours() {
        return hours;
    }

    public void setMinutes(String[] theMinutes) {
        minutes = theMinutes;
    }

    public String[] getMinutes() {
        return minutes;
    }

    public void setSeconds(String[] theSeconds) {
        seconds = theSeconds;
    }

    public String[] getSeconds() {
        return seconds;
    }

    public void setWeekly(boolean weekly) {
        this.weekly = weekly;
    }

    public boolean isWeekly() {
        return weekly;
    }

    public void setDayOfWeek(String[] theDayOfWeek) {
        dayOfWeek = theDayOfWeek;
    }

    public String[] getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfMonth(String[] theDayOfMonth) {
        dayOfMonth = theDayOfMonth;
    }

    public String[] getDayOfMonth() {
        return dayOfMonth;
    }

    public void setMonth(String[] theMonth) {
        month = theMonth;
    }

    public String[] getMonth() {
        return month;
    }

    public void setRunScheduledTaskImmediately(boolean runScheduledTaskImmediately) {
        this.runScheduledTaskImmediately = runScheduledTaskImmediately;
    }

    public boolean isRunScheduledTaskImmediately() {
        return runScheduledTaskImmediately;
    }

    public void setTaskType(TaskType taskType) {
        // Accepts null, which replaces the ARCHIVER_LOADER default.
        this.taskType = taskType;
    }

    public TaskType getTaskType() {
        return taskType;
    }
}
