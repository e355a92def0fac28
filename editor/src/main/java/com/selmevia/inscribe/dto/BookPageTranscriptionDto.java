/*
 * Holds one book page's transcription as plain mutable properties, with a getter and a setter for
 * each field so a JSON mapper can read and write it by property name. It has no logic: values pass
 * through unchanged and nothing is checked.
 */
package com.selmevia.inscribe.dto;

/** A page transcription of a book as the editor's book transcription screens get it (JSON). */
public class BookPageTranscriptionDto {

    /**
     * id is boxed and may be null, while pageIndex, width and height are primitives and read 0
     * when never set.
     */
    private Long id;
    private int pageIndex;
    private String pageLabel;
    private int width;
    private int height;
    /**
     * Two image addresses are carried side by side, and nothing here chooses between the IIIF
     * service address and the fallback one.
     */
    private String iiifImageServiceUrl;
    private String fallbackImageUrl;
    private String transcription;
    /**
     * source and status are free strings; no set of allowed values is enforced here.
     */
    private String source;
    private String status;
    /**
     * The three timestamps stay strings and are never parsed here, so their format is whatever the
     * sender wrote.
     */
    private String updatedAt;
    private String publishedAt;
    private String reviewedAt;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public int getPageIndex() { return pageIndex; }
    public void setPageIndex(int pageIndex) { this.pageIndex = pageIndex; }
    public String getPageLabel() { return pageLabel; }
    public void setPageLabel(String pageLabel) { this.pageLabel = pageLabel; }
    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
    public String getIiifImageServiceUrl() { return iiifImageServiceUrl; }
    public void setIiifImageServiceUrl(String iiifImageServiceUrl) { this.iiifImageServiceUrl = iiifImageServiceUrl; }
    public String getFallbackImageUrl() { return fallbackImageUrl; }
    public void setFallbackImageUrl(String fallbackImageUrl) { this.fallbackImageUrl = fallbackImageUrl; }
    public String getTranscription() { return transcription; }
    public void setTranscription(String transcription) { this.transcription = transcription; }
    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(String updatedAt) { this.updatedAt = updatedAt; }
    public String getPublishedAt() { return publishedAt; }
    public void setPublishedAt(String publishedAt) { this.publishedAt = publishedAt; }
    public String getReviewedAt() { return reviewedAt; }
    public void setReviewedAt(String reviewedAt) { this.reviewedAt = reviewedAt; }
}
