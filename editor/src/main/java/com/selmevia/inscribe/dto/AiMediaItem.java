/*
 * Describes one media in an AI request: where its content comes from, what kind it is, its
 * metadata, and its book settings, including an optional ready-made page package. Jackson reads
 * and writes it as JSON and skips undeclared keys on reading. Every field is read or replaced
 * through a getter and setter pair.
 */
package com.selmevia.inscribe.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;
import java.util.Map;

/** One media of an AI request that is not a plain image: its source URL, type, metadata and book settings. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AiMediaItem {

    private String id;
    private String sourceUrl;
    /**
     * Read from JSON through AiMediaType.fromValue. Any unknown or misspelled name therefore
     * becomes UNSUPPORTED rather than failing the read, and an absent key leaves the field null.
     */
    private AiMediaType mediaType;
    private String mimeType;
    /**
     * A text form of the metadata, kept apart from the metadata map below. This class does not
     * derive one from the other.
     */
    private String metadataText;
    /**
     * The values are plain Objects, so each value keeps whatever JSON type it had: a string, a
     * number, a list or a nested map.
     */
    private Map<String, Object> metadata;
    private List<String> generationType;
    /**
     * Page indices as boxed integers. The list is null when absent, not empty.
     */
    private List<Integer> pageIndices;
    private String bookMode;
    private Integer bookMaxPages;
    /**
     * bookMaxPages and maxPages are independent nullable limits. A missing key leaves the value
     * null rather than 0.
     */
    private Integer maxPages;
    private String manifestUrl;
    private String summarySource;
    /**
     * Null unless the package is supplied. Its nested pages are read with AiBookPackage's own
     * rules.
     */
    private AiBookPackage bookPackage;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getSourceUrl() { return sourceUrl; }
    public void setSourceUrl(String sourceUrl) { this.sourceUrl = sourceUrl; }
    public AiMediaType getMediaType() { return mediaType; }
    public void setMediaType(AiMediaType mediaType) { this.mediaType = mediaType; }
    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
    public String getMetadataText() { return metadataText; }
    public void setMetadataText(String metadataText) { this.metadataText = metadataText; }
    public Map<String, Object> getMetadata() { return metadata; }
    public void setMetadata(Map<String, Object> metadata) { this.metadata = metadata; }
    public List<String> getGenerationType() { return generationType; }
    public void setGenerationType(List<String> generationType) { this.generationType = generationType; }
    public List<Integer> getPageIndices() { return pageIndices; }
    public void setPageIndices(List<Integer> pageIndices) { this.pageIndices = pageIndices; }
    public String getBookMode() { return bookMode; }
    public void setBookMode(String bookMode) { this.bookMode = bookMode; }
    public Integer getBookMaxPages() { return bookMaxPages; }
    public void setBookMaxPages(Integer bookMaxPages) { this.bookMaxPages = bookMaxPages; }
    public Integer getMaxPages() { return maxPages; }
    public void setMaxPages(Integer maxPages) { this.maxPages = maxPages; }
    public String getManifestUrl() { return manifestUrl; }
    public void setManifestUrl(String manifestUrl) { this.manifestUrl = manifestUrl; }
    public String getSummarySource() { return summarySource; }
    public void setSummarySource(String summarySource) { this.summarySource = summarySource; }
    public AiBookPackage getBookPackage() { return bookPackage; }
    public void setBookPackage(AiBookPackage bookPackage) { this.bookPackage = bookPackage; }
}
