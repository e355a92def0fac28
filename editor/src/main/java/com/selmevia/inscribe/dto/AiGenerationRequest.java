/*
 * Receives the editor's AI generation request as JSON through Jackson, with undeclared keys
 * ignored. It names the collection and record, the media ids to work on, and what to generate. It
 * also carries book settings, both as one set for the whole request and per media id. Numbers and
 * the overwrite flag are boxed types, so a key missing from the JSON stays null and can be told
 * apart from 0 or false. toString prints most fields for logging but leaves out customPrompt,
 * pageIndices and bookOptionsByMediaId.
 */
package com.selmevia.inscribe.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;
import java.util.Map;

/** The editor's AI generation request (JSON body from the media screens): which media, what to generate, and the book options per media. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AiGenerationRequest {

    private String lunaCollectionId;
    private String recordId;
    private String summaryFieldName;
    /**
     * Media ids are strings, and the list is null when the key is absent rather than empty.
     */
    private List<String> mediaIds;
    private List<String> generationType;
    private List<String> promptTypes;
    private List<String> selectedOptions;
    /**
     * Boxed Integer elements, so a JSON null inside the array becomes a null element.
     */
    private List<Integer> pageIndices;
    private String customPrompt;
    private String bookMode;
    /**
     * Boolean rather than boolean, so three states are possible: true, false, or null when the key
     * is absent.
     */
    private Boolean overwrite;
    /**
     * This and maxPages are separate nullable values, and this class sets neither from the other.
     */
    private Integer bookMaxPages;
    private Integer maxPages;
    /**
     * Keyed by media id string, so an entry applies only to the media whose id matches exactly.
     * Null when the key is absent.
     */
    private Map<String, BookRequestOptions> bookOptionsByMediaId;

    public String getLunaCollectionId() { return lunaCollectionId; }
    public void setLunaCollectionId(String lunaCollectionId) { this.lunaCollectionId = lunaCollectionId; }
    public String getRecordId() { return recordId; }
    public void setRecordId(String recordId) { this.recordId = recordId; }
    public String getSummaryFieldName() { return summaryFieldName; }
    public void setSummaryFieldName(String summaryFieldName) { this.summaryFieldName = summaryFieldName; }
    public List<String> getMediaIds() { return mediaIds; }
    public void setMediaIds(List<String> mediaIds) { this.mediaIds = mediaIds; }
    public List<String> getGenerationType() { return generationType; }
    public void setGenerationType(List<String> generationType) { this.generationType = generationType; }
    public List<String> getPromptTypes() { return promptTypes; }
    public void setPromptTypes(List<String> promptTypes) { this.promptTypes = promptTypes; }
    public List<String> getSelectedOptions() { return selectedOptions; }
    public void setSelectedOptions(List<String> selectedOptions) { this.selectedOptions = selectedOptions; }
    public List<Integer> getPageIndices() { return pageIndices; }
    public void setPageIndices(List<Integer> pageIndices) { this.pageIndices = pageIndices; }
    public String getCustomPrompt() { return customPrompt; }
    public void setCustomPrompt(String customPrompt) { this.customPrompt = customPrompt; }
    public String getBookMode() { return bookMode; }
    public void setBookMode(String bookMode) { this.bookMode = bookMode; }
    public Boolean getOverwrite() { return overwrite; }
    public void setOverwrite(Boolean overwrite) { this.overwrite = overwrite; }
    public Integer getBookMaxPages() { return bookMaxPages; }
    public void setBookMaxPages(Integer bookMaxPages) { this.bookMaxPages = bookMaxPages; }
    public Integer getMaxPages() { return maxPages; }
    public void setMaxPages(Integer maxPages) { this.maxPages = maxPages; }
    public Map<String, BookRequestOptions> getBookOptionsByMediaId() { return bookOptionsByMediaId; }
    public void setBookOptionsByMediaId(Map<String, BookRequestOptions> bookOptionsByMediaId) { this.bookOptionsByMediaId = bookOptionsByMediaId; }

    /**
     * Leaves out customPrompt, pageIndices and bookOptionsByMediaId, so those values never appear
     * in output built from this string.
     */
    @Override
    public String toString() {
        return "AiGenerationRequest[lunaCollectionId=" + lunaCollectionId + ", recordId=" + recordId + ", mediaIds=" + mediaIds
                + ", generationType=" + generationType + ", promptTypes=" + promptTypes + ", selectedOptions=" + selectedOptions
                + ", summaryFieldName=" + summaryFieldName + ", bookMode=" + bookMode + ", bookMaxPages=" + bookMaxPages
                + ", maxPages=" + maxPages + ", overwrite=" + overwrite + "]";
    }
}
