package com.selmevia.inscribe.dto;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** How a book is to be read by the AI service: mode ("quick", "deep"), page limit and summary source. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BookRequestOptions {

    private String bookMode;
    private Integer bookMaxPages;
    private String summarySource;

    public BookRequestOptions() {
    }

    /**
     * The options of one media of a request: its entry in bookOptionsByMediaId, with the
     * request's own book mode and page limit (bookMaxPages, else maxPages) where the entry has
     * none. Never null.
     */
    public static BookRequestOptions resolve(AiGenerationRequest request, String mediaId) {
        BookRequestOptions resolved = new BookRequestOptions();
        if (request == null) {
            return resolved;
        }
        Map<String, BookRequestOptions> byMedia = request.getBookOptionsByMediaId();
        BookRequestOptions own = byMedia == null || mediaId == null ? null : byMedia.get(mediaId);
        if (own != null) {
            resolved.bookMode = own.bookMode;
            resolved.bookMaxPages = own.bookMaxPages;
            resolved.summarySource = own.summarySource;
        }
        if (resolved.bookMode == null) {
            resolved.bookMode = request.getBookMode();
        }
        if (resolved.bookMaxPages == null) {
            resolved.bookMaxPages = request.getBookMaxPages() != null ? request.getBookMaxPages() : request.getMaxPages();
        }
        return resolved;
    }

    @JsonIgnore
    public boolean isVisualFirst() {
        return summarySource != null && "visual_first".equalsIgnoreCase(summarySource.trim());
    }

    public String getBookMode() { return bookMode; }
    public void setBookMode(String bookMode) { this.bookMode = bookMode; }
    public Integer getBookMaxPages() { return bookMaxPages; }
    public void setBookMaxPages(Integer bookMaxPages) { this.bookMaxPages = bookMaxPages; }
    public String getSummarySource() { return summarySource; }
    public void setSummarySource(String summarySource) { this.summarySource = summarySource; }
}
