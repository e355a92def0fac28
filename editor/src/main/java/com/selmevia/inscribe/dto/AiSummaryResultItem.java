/*
 * Receives one per-media result object from the AI service. Jackson reads it and drops any key not
 * declared here. It carries the media id, a status string, the generated summary or an error text,
 * the media type and the source URL.
 */
package com.selmevia.inscribe.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** One result object of the AI service for a media; unknown keys of the service's answer are ignored. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AiSummaryResultItem {

    private String mediaId;
    /**
     * Free text from the service. This class neither checks it nor turns it into an enum.
     */
    private String status;
    /**
     * summary and error are independent, so this class does not prevent both from being set or
     * both from being null.
     */
    private String summary;
    private String error;
    /**
     * Read through AiMediaType.fromValue, so an unfamiliar type name becomes UNSUPPORTED instead
     * of failing the read.
     */
    private AiMediaType mediaType;
    private String sourceUrl;

    public String getMediaId() { return mediaId; }
    public void setMediaId(String mediaId) { this.mediaId = mediaId; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getSummary() { return summary; }
    public void setSummary(String summary) { this.summary = summary; }
    public String getError() { return error; }
    public void setError(String error) { this.error = error; }
    public AiMediaType getMediaType() { return mediaType; }
    public void setMediaType(AiMediaType mediaType) { this.mediaType = mediaType; }
    public String getSourceUrl() { return sourceUrl; }
    public void setSourceUrl(String sourceUrl) { this.sourceUrl = sourceUrl; }
}
