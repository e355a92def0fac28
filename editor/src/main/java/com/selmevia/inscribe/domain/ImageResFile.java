/*
 * Describes one stored resolution file of a media as a JAXB bean. Media.addImageResolution creates
 * these: it passes the five constructor values, then sets the media type and, in one overload, the
 * Sps URL.
 */
package com.selmevia.inscribe.domain;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** One resolution file of a media: file name, resolution size (0 = thumbnail, ...), format, size in pixels. */
@XmlRootElement(name = "imageResFile")
@XmlAccessorType(XmlAccessType.FIELD)
public class ImageResFile implements Serializable {

    private static final long serialVersionUID = 1L;

    private String resFileName;
    private int resolutionSize;
    private String format;
    private int width;
    private int height;
    /**
     * The constructor does not set this. It stays 0 until setMediaType, which both
     * Media.addImageResolution overloads call.
     */
    private int mediaType;
    /**
     * Null unless set. Only the Media overload that takes an Sps URL sets it, and it holds that
     * base URL, not the full file URL Media builds from it.
     */
    private String spsUrl;

    public ImageResFile() {
    }

    public ImageResFile(String resFileName, int resolutionSize, String format, int width, int height) {
        this.resFileName = resFileName;
        this.resolutionSize = resolutionSize;
        this.format = format;
        this.width = width;
        this.height = height;
    }

    public String getResFileName() { return resFileName; }
    public void setResFileName(String resFileName) { this.resFileName = resFileName; }
    public int getResolutionSize() { return resolutionSize; }
    public void setResolutionSize(int resolutionSize) { this.resolutionSize = resolutionSize; }
    public String getFormat() { return format; }
    public void setFormat(String format) { this.format = format; }
    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
    public int getMediaType() { return mediaType; }
    public void setMediaType(int mediaType) { this.mediaType = mediaType; }
    public String getSpsUrl() { return spsUrl; }
    public void setSpsUrl(String spsUrl) { this.spsUrl = spsUrl; }
}
