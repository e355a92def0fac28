package com.talrabex.insight.client.personalcollections.mediacreation;

import java.awt.Dimension;
import java.io.Serializable;

/** One size the media processor made of a media file: its dimensions, file and format. */
public class ProcessedMediaResolutionResults implements Serializable {
    private static final long serialVersionUID = 1L;

    public Dimension generatedDimensions;
    public String generatedFilepath;
    public String filename;
    public int format;
    public int mediaType;
}
