package com.talrabex.insight.server;

import java.awt.Dimension;
import java.io.Serializable;

/**
 * One file (one resolution) of a media: its size, resolution index, format, media type and where
 * it is served from. It crosses the wire between the media processor, the editor and the
 * collection servers, so it stays Serializable.
 */
public class ImageFile implements Serializable {
    public static final long serialVersionUID = 1L;

    /** The file formats, by their number. */
    private static final String[] FORMATS = {"jpg", "jp2", "gif", "png", "tif", "bmp", "mp3", "wav", "mp4", "mov", "pdf", "zip"};

    public Dimension imageSize;
    public int resolution;
    public int format = -1;
    public int mediaType;
    public String filename;
    public String URL;
    protected long imageID;

    public ImageFile(Dimension imageSize, int resolution, String url, int format, int mediaType, String filename) {
        this.imageSize = imageSize;
        this.resolution = resolution;
        this.URL = url;
        this.format = format;
        this.mediaType = mediaType;
        this.filename = filename;
    }

    public ImageFile(long imageID, int size, String url) {
        this.imageID = imageID;
        this.resolution = size;
        this.URL = url;
    }

    public long getImageID() { return imageID; }
    public int getSize() { return resolution; }
    public String getURL() { return URL; }
    public int getResolution() { return resolution; }
    public int getFormat() { return format; }
    public int getMediaType() { return mediaType; }

    /** The number of a format name ("jpg", "JP2", ...), or -1 if it is not known. */
    public static int getFormatTypeToInt(String format) {
        if (format != null) {
            for (int i = 0; i < FORMATS.length; i++) {
                if (FORMATS[i].equalsIgnoreCase(format.trim())) return i;
            }
        }
        return -1;
    }

    /** The name of a format number, or "unknown". */
    public static String getFormatTypeToString(int format) {
        return format >= 0 && format < FORMATS.length ? FORMATS[format] : "unknown";
    }

    /** The name of a media type: 1 image, 2 audio, 3 video, 5 PDF, 7 book. */
    public static String getMediaTypeToString(int mediaType) {
        switch (mediaType) {
            case 1: return "Image";
            case 2: return "Audio";
            case 3: return "Video";
            case 5: return "PDF";
            case 7: return "Book";
            default: return "Unknown";
        }
    }
}
