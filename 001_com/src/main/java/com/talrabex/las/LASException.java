/*
 * Defines the unchecked exception for the archive server's expected failures, whose messages the
 * class comment says clients can show to end users, along with a flat catalogue of string keys,
 * one per kind of failure. The keys are plain constants that the exception never reads itself.
 * Code can pass one as the message or attach one with setErrorCode after construction, because no
 * constructor sets a code. A catch block then reads it back with getErrorCode, which returns null
 * when nothing was attached. Because the class extends RuntimeException, no method on the throwing
 * path has to declare it in a throws clause.
 */
package com.talrabex.las;

/**
 * Root-level exception for all exceptions thrown by LunaArchiveServer that are what I like to call "properly handled." That is, invoking clients should be
 * able to display the exception message to end users without informing them that something really bad happened.
 *
 */

public class LASException extends RuntimeException {

    /**
     * Every key has the form error.words, in lowercase and mostly joined by hyphens. This first
     * run covers login and server address, then the fields an archive description must carry
     * before it can be built. Any lookup must use the string value exactly, since clients compare
     * values and not constant names.
     */
    public static final String ERROR_USER_SERVER_LOGIN    = "error.user-server-login";
    public static final String ERROR_USER_SERVER_ADDRESS_REQUIRED = "error.user-server-address-required";
    public static final String ERROR_VC_ID_REQUIRED       = "error.vc-id-required";
    public static final String ERROR_THEME_REQUIRED       = "error.theme-required";
    public static final String ERROR_HEADER_GRAPHIC_URL_REQUIRED   = "error.header-graphic-url-required";
    public static final String ERROR_WHO_FIELD_REQUIRED    = "error.who-field-required";
    public static final String ERROR_WHAT_FILED_REQUIRED   = "error.what-field-required";
    public static final String ERROR_WHERE_FIELD_REQUIRED  = "error.where-field-required";
    public static final String ERROR_WHEN_FIELD_REQUIERD   = "error.when-field-required";
    public static final String ERROR_TITLE_FIELD_REQUIRED  = "error.title-field-required";
    public static final String ERROR_SUMMARY_FIELD_REQUIRED = "error.summary-field-required";
    public static final String ERROR_USER_GROUP_REQUIRED   = "error.user-group-required";
    public static final String ERROR_ACCESS_LEVEL_REQUIRED = "error.access-level-requied";
    /**
     * These keys concern where output goes and how files are named, covering a missing directory
     * path, a malformed server address, a destination directory that could not be created and an
     * invalid file name.
     */
    public static final String ERROR_DIRECTORY_PATH_REQUIRED = "error.directory-path-required";
    public static final String ERROR_CANONICAL_SERVER_ADDRESS_FORMAT = "error.canonical-server-address-format";
    public static final String ERROR_COULD_NOT_CREATE_DEST_DIR = "error.could-not-create-dest-dir";
    public static final String ERROR_INVALID_FILE_NAME        = "error.invalid-file-name";

    /**
     * These keys cover writing output: a missing output name, a zip file that could not be opened,
     * a failure part-way through writing, and a zip entry with no file name.
     */
    public static final String ERROR_NO_OUTPUT_FILE_NAME      = "error.no-output-file-name";
    public static final String ERROR_CANNOT_INIT_OUTPUT_ZIP_FILE        = "error.init-output-zip-file";
    public static final String ERROR_OUTPUT                   = "error.while-writing";
    public static final String ERROR_FILE_NAME_REQUIRED_FOR_ZIP = "error.file-name-required-for-zip";

    /**
     * These keys cover reading input and choosing a collection, keeping an invalid choice apart
     * from no choice at all.
     */
    public static final String ERROR_INPUT = "error.input";
    public static final String ERROR_INVALID_COLLECTION_SELECTED = "error.invalid-collection-selected";
    public static final String ERROR_NO_COLLECTION_SELECTED      = "error.no-collection-selected";
    public static final String ERROR_ACCESS_ENTITY               = "error.access-entity";

    /**
     * These keys cover archive building, keeping input and output failures apart from failures
     * while filling in the template.
     */
    public static final String ERROR_ARCHIVE_IO_ERROR = "error.archive-io-error";
    public static final String ERROR_ARCHIVE_BUILDING_TEMPLATE = "error.archive-building-template";

    /**
     * The job keys are split by operation, so that a missing job during reschedule, delete or
     * rearchive each gets its own key and a client can say which action failed.
     */
    public static final String ERROR_SCHEDULE = "error.schedule";
    public static final String ERROR_RESCHEDULE = "error.reschedule";
    public static final String ERROR_SPECIFIED_JOB_DOES_NOT_EXIST_FOR_RESCHEDULE = "error.specified-job-does-not-exist-for-reschedule";
    public static final String ERROR_SPECIFIED_JOB_DOES_NOT_EXIST_FOR_DELETE      = "error.specified-job-does-not-exist-for-delete";
    public static final String ERROR_DELETE_SCHEDULED_JOB = "error.delete-scheduled-job";
    public static final String ERROR_CRON_EXPRESSION = "error.cron-expression";
    /**
     * These keys cover authentication, with a separate key for logins that come from the studio
     * and one that tells the client to log in again.
     */
    public static final String ERROR_USER_AUTHENTICATION = "error.user-authentication";
    public static final String ERROR_INVALID_LOGIN = "error.invalid-login";
    public static final String ERROR_INVALID_LOGIN_FROM_STUDIO = "error.invalid-login-from-studio";
    public static final String ERROR_RELOGIN_REQUIRED = "error.relogin-required";
    public static final String ERROR_USER_DOES_NOT_HAVE_PERMISSION = "error.user-does-not-have-permission";

    public static final String ERROR_SPECIFIED_JOB_DOES_NOT_EXIST_FOR_REARCHIVE = "error.specified-job-does-not-exist-for-rearchive";
    public static final String ERROR_REARCHIVE_SCHEDULED_JOB                                          = "error.rearchive-scheduled-job";

    public static final String ERROR_NOT_ARCHIVE_TASK = "error.not-archive-task";

    /**
     * These keys cover URL and connection checks and the identifiers a task request must carry,
     * plus a length limit on collection names.
     */
    public static final String ERROR_INVALID_PROTOCOL = "error.invalid-protocol";
    public static final String ERROR_INVALID_URL      = "error.invalid-url";
    public static final String ERROR_URL_CONNECTION   = "error.url-connection";
    public static final String ERROR_USER_NAME_REQUIRED = "error.user-name-required";
    public static final String ERROR_PASSWORD_REQUIRED = "error.password-required";
    public static final String ERROR_INSTITUTION_ID_REQUIRED = "error.institution-id-required";
    public static final String ERROR_COLLECTION_ID_REQUIRED  = "error.collection-id-required";
    public static final String ERROR_COLLECTION_NAME_TOO_LONG   = "error.collection-name-too-long";

    public static final String ERROR_TARGET_URL_REQUIRED = "error.target-url-required";

    /**
     * These keys cover database work on tasks and their logs, keeping counting, listing and
     * single-log queries apart.
     */
    public static final String ERROR_DB_RECORDING_TASK_AND_OR_TASK_LOG = "error.db-recording-task-and-or-task-log";
    public static final String ERROR_QUERY_NUMBER_OF_SCHEDULED_TASKS  = "error.query-number-of-scheduled-tasks";
    public static final String ERROR_QUERY_SCHEDULED_TASK_LIST        = "error.query-scheduled-task-list";
    public static final String ERROR_QUERY_TASK_LOG                   = "error.query-task-log";
    public static final String ERROR_QUERY_TASK_LOG_LIST              = "error.query-task-log-list";

    /**
     * These two values use underscores where the other keys use hyphens, so code that builds or
     * matches keys by pattern has to handle them as they are.
     */
    public static final String ERROR_QUERY_TASK_NAME        = "error.query_task_name";
    public static final String ERROR_QUERY_TASK_ID          = "error.query_task_id";

    /**
     * The schedule time fields each come with a pair of keys, one for a value out of bound and one
     * for an invalid value. This holds for day of week, day of month, seconds, minutes, hours and
     * month, so a client can tell the two conditions apart for any field.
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

    /**
     * These keys name the fields that a weekly schedule and a monthly schedule each require.
     */
    public static final String ERROR_DAY_OF_WEEK_REQUIRED_FOR_WEEKLY = "error.day-of-week-requierd-for-weekly";
    public static final String ERROR_MONTH_REQUIRED_FOR_MONTHLY = "error.month-requierd-for-monthly";
    public static final String ERROR_DAY_OF_MONTH_REQUIRED_FOR_MONTHLY = "error.day-of-month-required-for-monthly";

    /**
     * These keys cover scheduler operations, status selection, and the configured minimum and
     * maximum field lengths.
     */
    public static final String ERROR_RUN_IMMEDIATELY_FAILED = "error.run-immedidately-failed";
    public static final String ERROR_SCHEDULER = "error.scheduler";
    public static final String ERROR_STATUS_SELECTION = "error.status-selection";
    public static final String ERROR_CONFIG_MIN_MAX_FIELD_LENGTHS = "error.config-min-max-field-lengths";
    public static final String ERROR_FIELD_MIN_SELECTION = "error.field-min-selection";
    public static final String ERROR_FIELD_MAX_SELECTION = "error.field-max-selection";

    /**
     * These keys cover index creation, recovering a field, and failures while a task runs, keeping
     * database errors apart from other errors.
     */
    public static final String ERROR_SINGLE_COLLECTION_INDEX_CREATION = "error.single-collection-index-creation";
    public static final String ERROR_CANNOT_RECOVER_FIELD = "error.cannot-recover-field";

    public static final String ERROR_DB_AT_TASK_EXECUTION = "error.db-at-task-execution";
    public static final String ERROR_TASK_EXECUTION = "error.task-execution";

    /**
     * These keys cover index paths, exporting, group lookup, and attempts to change, delete or
     * rearchive a task while it is running.
     */
    public static final String ERROR_MEDIA_SEARCH_INDEX_DIRECTORY_PATH_NOT_SPECIFIED = "error.media-search-index-directory-path-not-specified";
    public static final String ERROR_EXPORT_TO_LUNA_SERVER = "error.export-to-luna-server";
    public static final String ERROR_COULD_NOT_OBTAIN_GROUP_INFO = "error.could-not-obtain-group-info";
    public static final String ERROR_CANNOT_RESCHEDULE_OR_DELTE_TASK_WHILE_EXECUTING = "error.cannot-reschedule-or-delete-task-while-executing";
    public static final String ERROR_CANNOT_DELETE_TASK_WHILE_EXECUTING = "error.cannot-delete-task-while-executing";
    public static final String ERROR_CANNOT_REARCHIVE_WHILE_EXECUTING = "error.cannot-rearchive-while-executing";
    public static final String ERROR_UNABLE_TO_DELETE_TASK = "error.unable-to-delete-task";
    public static final String ERROR_WHILE_ADJUSTING_TASK_STATUS = "error.while-adjusting-task-status";

    /**
     * These keys cover uploads, index merging, account permissions and the maintenance command,
     * which has one key for a command that is not set and another for a failed run.
     */
    public static final String ERROR_INSIGHT_USER_LOGIN = "error.insight-user-login";
    public static final String ERROR_FILE_UPLOAD_FAILED = "error.file-upload-failed";
    public static final String ERROR_INDEX_MERGE = "error.index-merge";

    public static final String ERROR_NEED_USER_ACCOUNT_MANAGE_PERMISSION = "error.need-user-account-manage-permission";
    public static final String ERROR_FILE_UPLOAD_OUTPUT = "error.file-upload-output";
    public static final String ERROR_LUNA_MAINTENANCE_COMMAND_NOT_SET = "error.luna-maintanance-command-not-set";
    public static final String ERROR_LUNA_MAINTENANCE_COMMAND_EXECUTION = "error.luna-maintenance-command-execution";

    /**
     * These keys cover file and directory operations on the server side: remove, rename, an empty
     * upload and bad directory names.
     */
    public static final String ERROR_REMOVE_FILE = "error.remove-file";
    public static final String ERROR_RENAME_FILE = "error.rename-file";
    public static final String ERROR_NO_FILE_TO_UPLOAD = "error.no-file-to-upload";
    public static final String ERROR_INVALID_DIRECTORY_NAME = "error.invalid-directory-name";

    /**
     * Each kind of task gets its own key for an invalid URL when rescheduling: loader, URL
     * requester and all others. The validation that throws can therefore report which rule was
     * broken.
     */
    public static final String  ERROR_INVALID_URL_FOR_LOADER_RESCHEDULE = "error.invalid-url-for-loader-reschedule";
    public static final String  ERROR_INVALID_URL_FOR_URL_REQUESTER_RESCHEDULE = "error.invalid-url-for-url-requester-reschedule";
    public static final String ERROR_INVALID_URL_FOR_NON_LOADER_RESCHEDULE = "error.invalid-url-for-non-loader-reschedule";
    public static final String ERROR_UNIQUE_COLLECTION_ID_NOT_AVAILABLE = "error.unique-collection-id-not-available";
    public static final String ERROR_COLLECTION_INFO_NOT_AVAILABLE = "error.collection-info-not-available";

    /**
     * These keys cover template writing, manager checks, archive files that hold no entity record,
     * and problems adding a collection or reaching its parent.
     */
    public static final String ERROR_CANNOT_WRITE_TEMPLAGTE = "error.cannot-write-template";
    public static final String ERROR_CHECK_USER_MANAGER_AND_COLLECTION_MANAGER_FOR_MEDE = "error.check-user-manager-and-collection-manager-for-mede";
    public static final String ERROR_NO_ENTITY_RECORD_IN_ARCHIVE_FILE = "error.no-entity-record-in-archive-file";
    public static final String ERROR_CAN_NOT_ADD_SELECTED_COLLECTION = "error.can-not-add-selected-collection";
    public static final String ERROR_CANNOT_ACCESS_PARENT_COLLECTION = "error.can-not-access-parent-collection";

    /**
     * These keys cover URL tasks, keeping an unsupported method apart from an invalid HTTP
     * protocol.
     */
    public static final String ERROR_URL_TASK = "error.url-task";
    public static final String ERROR_UNSUPPORTED_METHOD_IN_URL_TASK ="error.unsupported-method-in-url-task";
    public static final String ERROR_HTTP_PROTOCOL                  ="error.invalid-http-protocol";

    /**
     * This last key reports that the index version could not be checked. Any new key added after
     * it should keep the same error.words form.
     */
    public static final String ERROR_COULD_NOT_CHECK_INDEX_VERSION = "error.could-not-check-index-version";

    /**
     * Optional property that can be used to attach a standard (versus locale-specific) error code to an exception.
     */
    protected String errorCode = null;

    /**
     * Java Serialization Version UID.
     */
    static final long serialVersionUID = 0x0110000;

    /**
     * Default Constructor for LASException.  The LASException is defined
     * for an unknown, internal error in the Archive Server subsystem.
     *
     */
    public LASException() {
        // Both message and cause stay null here, so getMessage returns null. A client that shows
        // messages to users will need a fallback text or an error code set through setErrorCode.
        super();
    }

    /**
     * Constructor for LASException.  The LASException is defined
     * by the <code>message</code> argument and can be processed accordingly by the
     * receiving application.
     *
     * @param message Error message.
     */
    public LASException(String message) {
        // The message is stored exactly as given, and it may be one of the keys above. The cause
        // stays null and can still be attached once later through initCause.
        super(message);
    }

    /**
     * Constructor for LASException.  The LASException reports a
     * standard exception thrown up into the Archive Server subsystem.
     *
     * @param cause The root cause for a given user-land exception.
     */
    public LASException(Throwable cause) {
        // When the cause is not null, Throwable sets the message to cause.toString(). For example,
        // wrapping an IOException whose message is "disk full" yields the message
        // "java.io.IOException: disk full". That text includes the class name, so it reads
        // differently from the plain messages produced by the string constructors.
        super(cause);
    }

    /**
     * Constructor for LASException.  The LASException is defined
     * by the <code>message</code> and <code>cause</code> arguments and
     * can be processed accordingly by the receiving application.
     *
     * @param message Error message.
     * @param cause The root cause for a given user-land exception.
     */
    public LASException(String message, Throwable cause) {
        // The message is kept as given and is not derived from the cause. The cause is kept for
        // getCause and for the "Caused by" section of printed stack traces.
        super(message, cause);
    }


    /**
     * Allows a user of this LASException instance to set a particular error code that can be used by clients to determine the exact cause of the exception.
     *
     * @param theErrorCode An error code used to uniquely identify a particular exception.
     */
    public void setErrorCode(String theErrorCode) {
        // A second call replaces the previous code, and passing null clears it. Set the code
        // before throwing so that every catch block sees it. The field is an ordinary instance
        // field that is not transient, so the code travels with the exception if it is serialized.
        errorCode = theErrorCode;
    }


    /**
     * Fetches the error code attached to this LASException instance.
     *
     * @return The error code attached to this LASException instance.
     */
    public String getErrorCode() {
        // This returns null unless setErrorCode was called, because none of the four constructors
        // assigns the field.
        return errorCode;
    }


}
