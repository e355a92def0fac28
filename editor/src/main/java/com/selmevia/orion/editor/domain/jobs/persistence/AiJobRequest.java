/*
 * JPA entity that records one user's AI generation request in the ai_job_request table. Each row
 * has a database-assigned id and a group job id that must be present and unique. It stores the
 * chosen media, prompts and summary field as separate columns and keeps the whole request as JSON.
 * The status is a free string set through setStatus, with no fixed values in this code, and
 * Hibernate stamps the creation time.
 */
package com.selmevia.orion.editor.domain.jobs.persistence;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.CreationTimestamp;

/** One AI generation request of a user (a group of jobs on several media), as it was asked and how far it got. */
@Entity
@Table(name = "ai_job_request")
public class AiJobRequest {

    /**
     * The database assigns the key on insert as an identity column, so it stays null on a new
     * instance until the entity is persisted and flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique and not null, so saving a second request with the same group job id, or one without
     * it, fails at the database.
     */
    @Column(name = "group_job_id", unique = true, nullable = false)
    private String groupJobId;

    @Column(name = "collection_id", nullable = false)
    private String collectionId;

    @Column(name = "record_id")
    private String recordId;

    /**
     * A large object holding the media ids as a single string; its layout is up to the code that
     * writes it.
     */
    @Lob
    @Column(name = "media_ids")
    private String mediaIds;

    @Column(name = "user_id")
    private Integer userId;

    /**
     * The column holds at most 1000 characters, as does prompt_types below.
     */
    @Column(name = "generation_type", length = 1000)
    private String generationType;

    @Column(name = "prompt_types", length = 1000)
    private String promptTypes;

    @Lob
    @Column(name = "custom_prompt")
    private String customPrompt;

    @Column(name = "summary_field")
    private String summaryField;

    @Lob
    @Column(name = "request_json")
    private String requestJson;

    @Column(name = "status")
    private String status;

    /**
     * Hibernate fills this when the row is first inserted, and updatable=false keeps later updates
     * from rewriting it. A call to setCreatedAt after the insert therefore does not change the
     * stored value.
     */
    @CreationTimestamp
    @Column(name = "created_at", updatable = false)
    private Timestamp createdAt;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getGroupJobId() { return groupJobId; }
    public void setGroupJobId(String groupJobId) { this.groupJobId = groupJobId; }
    public String getCollectionId() { return collectionId; }
    public void setCollectionId(String collectionId) { this.collectionId = collectionId; }
    public String getRecordId() { return recordId; }
    public void setRecordId(String recordId) { this.recordId = recordId; }
    public String getMediaIds() { return mediaIds; }
    public void setMediaIds(String mediaIds) { this.mediaIds = mediaIds; }
    public Integer getUserId() { return userId; }
    public void setUserId(Integer userId) { this.userId = userId; }
    public String getGenerationType() { return generationType; }
    public void setGenerationType(String generationType) { this.generationType = generationType; }
    public String getPromptTypes() { return promptTypes; }
    public void setPromptTypes(String promptTypes) { this.promptTypes = promptTypes; }
    public String getCustomPrompt() { return customPrompt; }
    public void setCustomPrompt(String customPrompt) { this.customPrompt = customPrompt; }
    public String getSummaryField() { return summaryField; }
    public void setSummaryField(String summaryField) { this.summaryField = summaryField; }
    public String getRequestJson() { return requestJson; }
    public void setRequestJson(String requestJson) { this.requestJson = requestJson; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public Timestamp getCreatedAt() { return createdAt; }
    public void setCreatedAt(Timestamp createdAt) { this.createdAt = createdAt; }
}
