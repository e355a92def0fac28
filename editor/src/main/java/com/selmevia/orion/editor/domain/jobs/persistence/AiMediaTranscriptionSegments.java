/*
 * JPA entity that stores one media's transcription segments as JSON, together with the SHA-256 of
 * the transcript and the id of the job that produced them. The unique pair of collection id and
 * media id allows one row per media of a collection. An optimistic-lock version guards against
 * concurrent writers, and Hibernate stamps the update time.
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
import javax.persistence.UniqueConstraint;
import javax.persistence.Version;

import org.hibernate.annotations.UpdateTimestamp;

/** The timed segments of a media's AI transcription, with the hash of the transcript they belong to. */
@Entity
@Table(name = "ai_media_transcription_segments",
        uniqueConstraints = @UniqueConstraint(columnNames = {"collection_id", "media_id"}))
public class AiMediaTranscriptionSegments {

    // Assigned by the database; there is no setter, so a new row's id is read after persisting.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "collection_id", nullable = false)
    private String collectionId;

    @Column(name = "media_id", nullable = false)
    private String mediaId;

    @Lob
    @Column(name = "segments_json")
    private String segmentsJson;

    // Sixty-four characters fit a SHA-256 digest written as hexadecimal: 32 bytes at two
    // characters each.
    @Column(name = "transcript_sha256", length = 64)
    private String transcriptSha256;

    @Column(name = "source_job_id")
    private String sourceJobId;

    // Optimistic locking: JPA raises this on each update and rejects an update whose version is
    // stale, so two writers of the same row cannot both save. There is no setter because only the
    // provider changes it.
    @Version
    @Column(name = "version")
    private Integer version;

    // Hibernate sets this on every insert and update.
    @UpdateTimestamp
    @Column(name = "updated_at")
    private Timestamp updatedAt;

    public Long getId() { return id; }
    public String getCollectionId() { return collectionId; }
    public void setCollectionId(String collectionId) { this.collectionId = collectionId; }
    public String getMediaId() { return mediaId; }
    public void setMediaId(String mediaId) { this.mediaId = mediaId; }
    public String getSegmentsJson() { return segmentsJson; }
    public void setSegmentsJson(String segmentsJson) { this.segmentsJson = segmentsJson; }
    public String getTranscriptSha256() { return transcriptSha256; }
    public void setTranscriptSha256(String transcriptSha256) { this.transcriptSha256 = transcriptSha256; }
    public String getSourceJobId() { return sourceJobId; }
    public void setSourceJobId(String sourceJobId) { this.sourceJobId = sourceJobId; }
    public Integer getVersion() { return version; }
    public Timestamp getUpdatedAt() { return updatedAt; }
}
