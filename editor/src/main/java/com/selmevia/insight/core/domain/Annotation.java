package com.selmevia.insight.core.domain;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A text annotation of a media (e.g. a page transcription) as it is published to the library
 * server (AnnotationExporter): the media, the IIIF canvas it belongs to, its text, type and source.
 */
@XmlRootElement(name = "annotation")
@XmlAccessorType(XmlAccessType.FIELD)
public class Annotation implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Type { TRANSCRIPTION }

    private String mediaId;
    private String canvasUri;
    private String annotation;
    private String type;
    private String source;

    public Annotation() {
    }

    public String getMediaId() { return mediaId; }
    public void setMediaId(String mediaId) { this.mediaId = mediaId; }
    public String getCanvasUri() { return canvasUri; }
    public void setCanvasUri(String canvasUri) { this.canvasUri = canvasUri; }
    public String getAnnotation() { return annotation; }
    public void setAnnotation(String annotation) { this.annotation = annotation; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }

    @Override
    public String toString() {
        return "Annotation[" + mediaId + ", " + type + ", " + canvasUri + "]";
    }
}
