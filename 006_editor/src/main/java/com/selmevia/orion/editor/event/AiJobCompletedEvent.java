/*
 * Spring application event that carries the outcome of an AI job for one media item: which group
 * and job ran, who asked for it, the collection, the raw result JSON and status, and options for
 * writing the result back. Every field is final and set once through a chain of three
 * constructors, each shorter form filling in a default and handing on to the next, so listeners
 * only read values through the getters.
 */
package com.selmevia.orion.editor.event;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;

import org.springframework.context.ApplicationEvent;

public class AiJobCompletedEvent extends ApplicationEvent {

    private final String groupId;
    private final String jobId;
    private final String mediaId;
    private final User   user;
    /**
     * Whether the requesting user acted as a super admin; false unless the thirteen-argument
     * constructor is used.
     */
    private final boolean superAdmin;
    private final LunaCollectionId lunaCollectionId;
    /**
     * Raw job output as a string; it is stored as given and not parsed here.
     */
    private final String resultJson;
    private final String status;
    /** Editor field name that the generated summary should be written to. */
    private final String summaryFieldName;
    /**
     * Boxed so that null can be kept apart from an explicit false; the value is passed through
     * unchanged.
     */
    private final Boolean overwrite;
    /**
     * Boxed flag that also drives the default generation type in the eleven-argument constructor,
     * where only Boolean.TRUE counts as a page transcription request.
     */
    private final Boolean pageTranscriptionRequest;
    /** Generation type; defaults to {@code page_transcription} for page transcription requests. */
    private final String pageGenerationType;

    /**
     * Shortest form, which derives the generation type from the request flag: TRUE gives
     * "page_transcription", while false or null gives a null type. It then delegates to the
     * twelve-argument form.
     */
    public AiJobCompletedEvent(Object source,
                                String groupId,
                                String jobId,
                                String mediaId,
                                String resultJson,
                                User user,
                                LunaCollectionId lunaCollectionId,
                                String status,
                                String summaryFieldName,
                                Boolean overwrite,
                                Boolean pageTranscriptionRequest) {
        // Boolean.TRUE.equals is used so that a null flag falls into the null-type branch instead
        // of failing on unboxing.
        this(
                source,
                groupId,
                jobId,
                mediaId,
                resultJson,
                user,
                lunaCollectionId,
                status,
                summaryFieldName,
                overwrite,
                pageTranscriptionRequest,
                Boolean.TRUE.equals(pageTranscriptionRequest) ? "page_transcription" : null);
    }

    /**
     * Takes an explicit generation type, which may differ from the page transcription default, and
     * delegates with superAdmin set to false.
     */
    public AiJobCompletedEvent(Object source,
                                String groupId,
                                String jobId,
                                String mediaId,
                                String resultJson,
                                User user,
                                LunaCollectionId lunaCollectionId,
                                String status,
                                String summaryFieldName,
                                Boolean overwrite,
                                Boolean pageTranscriptionRequest,
                                String pageGenerationType) {
        this(
                source,
                groupId,
                jobId,
                mediaId,
                resultJson,
                user,
                lunaCollectionId,
                status,
                summaryFieldName,
                overwrite,
                pageTranscriptionRequest,
                pageGenerationType,
                false);
    }

    /**
     * Full constructor to which both shorter forms delegate. It assigns each value as given and
     * applies no checks or defaults of its own.
     */
    public AiJobCompletedEvent(Object source,
                                String groupId,
                                String jobId,
                                String mediaId,
                                String resultJson,
                                User user,
                                LunaCollectionId lunaCollectionId,
                                String status,
                                String summaryFieldName,
                                Boolean overwrite,
                                Boolean pageTranscriptionRequest,
                                String pageGenerationType,
                                boolean isSuperAdmin) {
        // The source object is handed to Spring's ApplicationEvent, which exposes it through
        // getSource.
        super(source);
        this.groupId    = groupId;
        this.jobId      = jobId;
        this.mediaId    = mediaId;
        this.user       = user;
        this.superAdmin = isSuperAdmin;
        this.lunaCollectionId  = lunaCollectionId;
        this.resultJson = resultJson;
        this.status     = status;
        this.summaryFieldName = summaryFieldName;
        this.overwrite = overwrite;
        this.pageTranscriptionRequest = pageTranscriptionRequest;
        this.pageGenerationType = pageGenerationType;
    }

    public String getGroupId()    { return groupId; }
    public String getJobId()      { return jobId; }
    public String getMediaId()    { return mediaId; }
    public User   getUser()       { return user; }
    public boolean isSuperAdmin() { return superAdmin; }
    public LunaCollectionId getLunaCollectionId() { return lunaCollectionId; }
    public String getResultJson() { return resultJson; }
    public String getStatus()     { return status; }
    public String getSummaryFieldName() { return summaryFieldName; }
    public Boolean getOverwrite() { return overwrite; }
    public Boolean getPageTranscriptionRequest() { return pageTranscriptionRequest; }
    public String getPageGenerationType() { return pageGenerationType; }
}
