/*
 * A checked exception that carries an optional string error code beside the usual message and
 * cause. The public constants list the codes as dotted keys that start with "error.". No
 * constructor sets a code, so the thrower builds the exception and then calls setErrorCode before
 * throwing. The catcher reads the code with getErrorCode, which returns null when no code was set.
 */
package com.talrabex.las;

public class LASException extends Exception {

    // Error codes
    public static final String ERROR_USER_SERVER_LOGIN = "error.user-server-login";
    /**
     * Codes for inputs that must be present. A value does not always repeat its constant's name:
     * ERROR_COLLECTION_ID_REQUIRED holds "error.collection-required" and ERROR_OUTPUT holds
     * "error.while-writing". Refer to codes by constant rather than retyping the string.
     */
    public static final String ERROR_USER_SERVER_ADDRESS_REQUIRED = "error.user-server-address-required";
    public static final String ERROR_VC_ID_REQUIRED = "error.vc-id-required";
    public static final String ERROR_THEME_REQUIRED = "error.theme-required";
    public static final String ERROR_WHO_FIELD_REQUIRED = "error.who-field-required";
    public static final String ERROR_WHAT_FILED_REQUIRED = "error.what-field-required";
    public static final String ERROR_WHERE_FIELD_REQUIRED = "error.where-field-required";
    public static final String ERROR_WHEN_FIELD_REQUIERD = "error.when-field-required";
    public static final String ERROR_TITLE_FIELD_REQUIRED = "error.title-field-required";
    public static final String ERROR_SUMMARY_FIELD_REQUIRED = "error.summary-field-required";
    public static final String ERROR_USER_GROUP_REQUIRED = "error.user-group-required";
    public static final String ERROR_ACCESS_LEVEL_REQUIRED = "error.access-level-requied";
    public static final String ERROR_DIRECTORY_PATH_REQUIRED = "error.directory-path-required";
    public static final String ERROR_COULD_NOT_CREATE_DEST_DIR = "error.could-not-create-dest-dir";
    public static final String ERROR_INVALID_FILE_NAME = "error.invalid-file-name";
    public static final String ERROR_NO_OUTPUT_FILE_NAME = "error.no-output-file-name";
    public static final String ERROR_CANNOT_INIT_OUTPUT_ZIP_FILE = "error.init-output-zip-file";
    public static final String ERROR_OUTPUT = "error.while-writing";
    public static final String ERROR_FILE_NAME_REQUIRED_FOR_ZIP = "error.file-name-required-for-zip";
    public static final String ERROR_INPUT = "error.input";
    public static final String ERROR_INVALID_COLLECTION_SELECTED = "error.invalid-collection-selected";
    public static final String ERROR_NO_COLLECTION_SELECTED = "error.no-collection-selected";
    public static final String ERROR_ACCESS_ENTITY = "error.access-entity";
    public static final String ERROR_ARCHIVE_IO_ERROR = "error.archive-io-error";
    public static final String ERROR_ARCHIVE_BUILDING_TEMPLATE = "error.archive-building-template";
    /**
     * Codes for scheduling, rescheduling and deleting jobs, and for a cron expression that is
     * rejected.
     */
    public static final String ERROR_SCHEDULE = "error.schedule";
    public static final String ERROR_RESCHEDULE = "error.reschedule";
    public static final String ERROR_SPECIFIED_JOB_DOES_NOT_EXIST_FOR_RESCHEDULE = "error.specified-job-does-not-exist-for-reschedule";
    public static final String ERROR_SPECIFIED_JOB_DOES_NOT_EXIST_FOR_DELETE = "error.specified-job-does-not-exist-for-delete";
    public static final String ERROR_DELETE_SCHEDULED_JOB = "error.delete-scheduled-job";
    public static final String ERROR_CRON_EXPRESSION = "error.cron-expression";
    /**
     * Codes for login, permission and URL connection failures, and for missing user name,
     * password, institution or collection.
     */
    public static final String ERROR_USER_AUTHENTICATION = "error.user-authentication";
    public static final String ERROR_INVALID_LOGIN = "error.invalid-login";
    public static final String ERROR_INVALID_LOGIN_FROM_STUDIO = "error.invalid-login-from-studio";
    public static final String ERROR_RELOGIN_REQUIRED = "error.relogin-required";
    public static final String ERROR_USER_DOES_NOT_PERMISSION = "error.user-does-not-have-permission";
    public static final String ERROR_INVALID_PROTOCOL = "error.invalid-protocol";
    public static final String ERROR_INVALID_URL = "error.invalid-url";
    public static final String ERROR_URL_CONNECTION = "error.url-connection";
    public static final String ERROR_USER_NAME_REQUIRED = "error.user-name-required";
    public static final String ERROR_PASSWORD_REQUIRED = "error.password-required";
    public static final String ERROR_INSTITUTION_ID_REQUIRED = "error.institution-id-required";
    public static final String ERROR_COLLECTION_ID_REQUIRED = "error.collection-required";
    /**
     * Codes for failures when storing or querying tasks and task logs.
     */
    public static final String ERROR_DB_RECORDING_TASK_AND_OR_TASK_LOG = "error.db-recording-task-and-or-task-log";
    public static final String ERROR_QUERY_NUMBER_OF_SCHEDULED_TASKS = "error.query-number-of-scheduled-tasks";
    public static final String ERROR_QUERY_SCHEDULED_TASK_LIST = "error.query-scheduled-task-list";
    public static final String ERROR_QUERY_TASK_LOG = "error.query-task-log";
    public static final String ERROR_QUERY_TASK_LOG_LIST = "error.query-task-log-list";
    public static final String ERROR_QUERY_TASK_NAME = "error.query_task_name";
    public static final String ERROR_QUERY_TASK_ID = "error.query_task_id";
    /**
     * Codes for time-of-schedule values that are invalid, out of range or missing for a weekly or
     * monthly run, plus immediate-run and general scheduler failures.
     */
    public static final String ERROR_DAY_OF_WEEK_OUT_OF_BOUND = "error.day-of-week-out-of-bound";
    public static final String ERROR_DAY_OF_MONTH_OUT_OF_BOUND = "error.day-of-month-out-of-bound";
    public static final String ERROR_INVALID_VALUE_FOR_DAY_OF_WEEK = "error.invalid-value-for-day-of-week";
    public static final String ERROR_INVALID_VALUE_FOR_DAY_OF_MONTH = "error.invalid-value-for-day-of-month";
    public static final String ERROR_INVALID_VALUE_FOR_SECONDS = "error.invalid-value-for-seconds";
    public static final String ERROR_SECONDS_OUT_OF_BOUND = "error.seconds-out-of-bound";
    public static final String ERROR_MINUTES_OUT_OF_BOUND = "error.minutes-out-of-bound";
    public static final String ERROR_INVALID_VALUE_FOR_MINUTES = "error.invalid-value-for-minutes";
    public static final String ERROR_HOURS_OUT_OF_BOUND = "error.hours-out-of-bound";
    public static final String ERROR_INVALID_VALUE_FOR_HOURS = "error.invalid-value-for-hours";
    public static final String ERROR_INVALID_VALUE_FOR_MONTH = "error.invalid-value-for-month";
    public static final String ERROR_MONTH_OUT_OF_BOUND = "error.month-out-of-bound";
    public static final String ERROR_DAY_OF_WEEK_REQUIRED_FOR_WEEKLY = "error.day-of-week-requierd-for-weekly";
    public static final String ERROR_MONTH_REQUIRED_FOR_MONTHLY = "error.month-requierd-for-monthly";
    public static final String ERROR_DAY_OF_MONTH_REQUIRED_FOR_MONTHLY = "error.day-of-month-required-for-monthly";
    public static final String ERROR_RUN_IMMEDIATELY_FAILED = "error.run-immedidately-failed";
    public static final String ERROR_SCHEDULER = "error.scheduler";
    /**
     * Codes for field-length configuration, field selection counts and single-collection index
     * creation.
     */
    public static final String ERROR_CONFIG_MIN_MAX_FIELD_LENGTHS = "error.config-min-max-field-lengths";
    public static final String ERROR_FIELD_MIN_SELECTION = "error.field-min-selection";
    public static final String ERROR_FIELD_MAX_SELECTION = "error.field-max-selection";
    public static final String ERROR_SINGLE_COLLECTION_INDEX_CREATION = "error.single_collection_index_creation";


    /**
     * Holds whichever code was last given to setErrorCode, and stays null until then. Any string,
     * including null, is accepted; nothing checks it against the constants above.
     */
    protected String errorCode = null;


	/**
	 * Fixes the serialization identity of this exception class. Changing the number makes
	 * instances serialized under the old value fail to deserialize.
	 */
	static final long serialVersionUID = 1114112L;

	/**
     * create LASException with no message
     */
    public LASException() {
        // Message and cause are both left null, and errorCode also stays null.
        super();
    }

    /**
     * create LASException with the specified detail message
     * @param message the detail message
     */
    public LASException(String message) {
        // Only the message is set; the cause stays null until initCause is called.
        super(message);
    }

    public LASException(Throwable cause) {
        // Throwable builds the detail message from the cause: wrapping an IOException("disk full")
        // gives the message "java.io.IOException: disk full", and a null cause gives a null
        // message.
        super(cause);
    }

    public LASException(String message, Throwable cause) {
        // Keeps the given message as is instead of deriving it from the cause, so both a custom
        // text and the underlying exception remain available.
        super(message, cause);
    }

    public void setErrorCode(String theErrorCode) {
        // Overwrites any earlier code. The method returns void, so it must be called on its own
        // line between construction and the throw.
        errorCode = theErrorCode;
    }

    public String getErrorCode() {
        // Returns null when the exception was thrown without a code, so callers must handle that
        // case before using the value.
        return errorCode;
    }
}
