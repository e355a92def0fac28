/*
 * Forms the JSON body sent to the AI generation service. Each property name becomes a JSON key. It
 * can name a single media by id and also list media items, image URLs, generation types and book
 * settings. Object-typed fields are null until they are set. Undeclared keys are ignored when an
 * answer in this shape is read back.
 */
package com.selmevia.inscribe.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;

/** The request body sent to the AI generation service (POST /api/ai/generate, /generate/async); its property names are the JSON the service reads. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AiRequestBody {

    /**
     * A single media id as a string, separate from the media item list below. This class does not
     * fill one from the other.
     */
    private String mediaId;
    private String lunaCollectionId;
    private String summaryFieldName;
    /**
     * Field values travel as one string, not as a map, so whoever sets this decides how it is
     * encoded.
     */
    private String fieldValues;
    private List<String> generationType;
    private List<Integer> pageIndices;
    /**
     * Boxed Boolean, so if it is never set it stays null and is sent as null or left out,
     * depending on the ObjectMapper's settings.
     */
    private Boolean overwrite;
    /**
     * Items with their own per-media settings. The same setting names also appear at the top level
     * of this body.
     */
    private List<AiMediaItem> media;
    private List<String> selectedOptions;
    private String customPrompt;
    /**
     * Plain URL strings, separate from the media items above.
     */
    private List<String> imageUrls;
    private String bookMode;
    /**
     * This and maxPages are independent nullable limits. Neither is derived from the other here.
     */
    private Integer bookMaxPages;
    private Integer maxPages;

    public String getMediaId() { return mediaId; }
    public void setMediaId(String mediaId) { this.mediaId = mediaId; }
    public String getLunaCollectionId() { return lunaCollectionId; }
    public void setLunaCollectionId(String lunaCollectionId) { this.lunaCollectionId = lunaCollectionId; }
    public String getSummaryFieldName() { return summaryFieldName; }
    public void setSummaryFieldName(String summaryFieldName) { this.summaryFieldName = summaryFieldName; }
    public String getFieldValues() { return fieldValues; }
    public void setFieldValues(String fieldValues) { this.fieldValues = fieldValues; }
    public List<String> getGenerationType() { return generationType; }
    public void setGenerationType(List<String> generationType) { this.generationType = generationType; }
    public List<Integer> getPageIndices() { return pageIndices; }
    public void setPageIndices(List<Integer> pageIndices) { this.pageIndices = pageIndices; }
    public Boolean getOverwrite() { return overwrite; }
    public void setOverwrite(Boolean overwrite) { this.overwrite = overwrite; }
    public List<AiMediaItem> getMedia() { return media; }
    public void setMedia(List<AiMediaItem> media) { this.media = media; }
    public List<String> getSelectedOptions() { return selectedOptions; }
    public void setSelectedOptions(List<String> selectedOptions) { this.selectedOptions = selectedOptions; }
    public String getCustomPrompt() { return customPrompt; }
    public void setCustomPrompt(String customPrompt) { this.customPrompt = customPrompt; }
    public List<String> getImageUrls() { return imageUrls; }
    public void setImageUrls(List<String> imageUrls) { this.imageUrls = imageUrls; }
    public String getBookMode() { return bookMode; }
    public void setBookMode(String bookMode) { this.bookMode = bookMode; }
    public Integer getBookMaxPages() { return bookMaxPages; }
    public void setBookMaxPages(Integer bookMaxPages) { this.bookMaxPages = bookMaxPages; }
    public Integer getMaxPages() { return maxPages; }
    public void setMaxPages(Integer maxPages) { this.maxPages = maxPages; }
}
