package com.selmevia.inscribe.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The transcription of one page of a book that the AI service gave. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AiPageTranscriptionResult {

    private int pageIndex;
    private String label;
    private String text;

    public int getPageIndex() { return pageIndex; }
    public void setPageIndex(int pageIndex) { this.pageIndex = pageIndex; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
}
