/*
 * JPA entity for the transcription of one book page, with one row for each collection, media and
 * page index as the unique constraint requires. The text is a large object; source and status are
 * free strings. Callers set the publication and review times, while Hibernate stamps the update
 * time.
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

import org.hibernate.annotations.UpdateTimestamp;

/** The transcription of one page of a book media: its text, where it came from and whether it is published. */
@Entity
@Table(name = "book_page_transcription",
        uniqueConstraints = @UniqueConstraint(columnNames = {"collection_id", "media_id", "page_index"}))
public class BookPageTranscription {

    // Database-generated identity key with no setter, so it is known only after insert.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "collection_id", nullable = false)
    private String collectionId;

    @Column(name = "media_id", nullable = false)
    private String mediaId;

    // A primitive int, so a page whose index is never set is stored as 0. It then collides under
    // the unique constraint with any other row at index 0 for the same collection and media.
    @Column(name = "page_index", nullable = false)
    private int pageIndex;

    // Optional display label, separate from the numeric index that identifies the page in the
    // unique key.
    @Column(name = "page_label")
    private String pageLabel;

    @Lob
    @Column(name = "transcription")
    private String transcription;

    /** manual, ai or ocr */
    @Column(name = "source")
    private String source;

    /** draft, saved or published */
    @Column(name = "status")
    private String status;

    // Nullable user id, so a page may have no recorded creator.
    @Column(name = "created_by")
    private Integer createdBy;

    // Allows up to 2000 characters for the canvas URI.
    @Column(name = "canvas_uri", length = 2000)
    private String canvasUri;

    // Not stamped automatically, like reviewedAt below: both stay null until a caller sets them,
    // unlike updatedAt.
    @Column(name = "published_at")
    private Timestamp publishedAt;

    @Column(name = "reviewed_at")
    private Timestamp reviewedAt;

    // Hibernate sets this on each insert and update; it has no setter.
    @UpdateTimestamp
    @Column(name = "updated_at")
    private Timestamp updatedAt;

    public Long getId() { return id; }
    public String getCollectionId() { return collectionId; }
    public void setCollectionId(String collectionId) { this.collectionId = collectionId; }
    public String getMediaId() { return mediaId; }
    public void setMediaId(String mediaId) { this.mediaId = mediaId; }
    public int getPageIndex() { return pageIndex; }
    public void setPageIndex(int pageIndex) { this.pageIndex = pageIndex; }
    public String getPageLabel() { return pageLabel; }
    public void setPageLabel(String pageLabel) { this.pageLabel = pageLabel; }
    public String getTranscription() { return transcription; }
    public void setTranscription(String transcription) { this.transcription = transcription; }
    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public Integer getCreatedBy() { return createdBy; }
    public void setCreatedBy(Integer createdBy) { this.createdBy = createdBy; }
    public String getCanvasUri() { return canvasUri; }
    public void setCanvasUri(String canvasUri) { this.canvasUri = canvasUri; }
    public Timestamp getPublishedAt() { return publishedAt; }
    public void setPublishedAt(Timestamp publishedAt) { this.publishedAt = publishedAt; }
    public Timestamp getReviewedAt() { return reviewedAt; }
    public void setReviewedAt(Timestamp reviewedAt) { this.reviewedAt = reviewedAt; }
    public Timestamp getUpdatedAt() { return updatedAt; }
}
