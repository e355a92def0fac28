package com.selmevia.inscribe.domain;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A server path setting of a collection: the base URL that media files of one format, media type
 * and resolution size are served from. Media URLs are stored as "~key~/lps/file" and the key is
 * replaced with this URL (MediaVo.fillSpsInUrl).
 */
@XmlRootElement(name = "sps")
@XmlAccessorType(XmlAccessType.FIELD)
public class Sps implements Serializable {

    private static final long serialVersionUID = 1L;

    private String format;
    private int mediaType;
    private int size;
    private String url;

    public Sps() {
    }

    public Sps(String format, int mediaType, int size, String url) {
        this.format = format;
        this.mediaType = mediaType;
        this.size = size;
        this.url = url;
    }

    /** The key of a format, media type and size, e.g. "jpeg_1_2"; it holds no "~". */
    public static String constructSpsKey(String format, int mediaType, int size) {
        return (format == null ? "" : format.toLowerCase()) + "_" + mediaType + "_" + size;
    }

    public String getKey() {
        return constructSpsKey(format, mediaType, size);
    }

    public String getFormat() { return format; }
    public void setFormat(String format) { this.format = format; }
    public int getMediaType() { return mediaType; }
    public void setMediaType(int mediaType) { this.mediaType = mediaType; }
    public int getSize() { return size; }
    public void setSize(int size) { this.size = size; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
}
