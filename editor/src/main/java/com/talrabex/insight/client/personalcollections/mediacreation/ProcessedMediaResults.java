package com.talrabex.insight.client.personalcollections.mediacreation;

import java.io.Serializable;

/** What the media processor made of one media file: its media type and the sizes, by size index. */
public class ProcessedMediaResults implements Serializable {
    private static final long serialVersionUID = 1L;

    private int mediaType;
    private ProcessedMediaResolutionResults[] generatedResolutions;

    public int getMediaType() { return mediaType; }
    public void setMediaType(int mediaType) { this.mediaType = mediaType; }
    public ProcessedMediaResolutionResults[] getGeneratedResolutions() { return generatedResolutions; }
    public void setGeneratedResolutions(ProcessedMediaResolutionResults[] generatedResolutions) { this.generatedResolutions = generatedResolutions; }
}
