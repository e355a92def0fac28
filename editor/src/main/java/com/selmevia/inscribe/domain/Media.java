/*
 * Models one media record and builds its URLs, one per resolution size, as its resolution files
 * are added. urls is indexed by resolution size and padded with nulls, so sizes may arrive in any
 * order and gaps stay null. getUrlBySize, the getUrlSize0–2 helpers and getLargestUrlAvailable all
 * read that list. The addImageResolution overload that takes an Sps URL fills both imageFiles and
 * urls, while the one led by media type fills only imageFiles and addMediaUrl only urls.
 */
package com.selmevia.inscribe.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A media (image, audio, video, document) of a collection as the table `media` holds it, with its
 * resolution files (`media_resolution`). The URL of resolution size n is urls[n].
 */
@XmlRootElement(name = "media")
@XmlAccessorType(XmlAccessType.FIELD)
public class Media implements Serializable {

    private static final long serialVersionUID = 1L;

    protected long mediaId;
    private int collectionId;
    private int type;
    private String fileName;
    private short status;
    private String title;
    private String description;
    private String copyright;
    private long batchId;
    private Lps lps;
    private List<String> urls = new ArrayList<String>();
    private List<ImageResFile> imageFiles = new ArrayList<ImageResFile>();
    private String tag;
    private Map<String, String> metadataList;

    public Media() {
    }

    /**
     * Keeps only the unique collection number; the institution and collection parts of the id are
     * lost.
     */
    public Media(int uniqueCollectionId, long mediaId, int type, Lps lps, String fileName) {
        this.collectionId = uniqueCollectionId;
        this.mediaId = mediaId;
        this.type = type;
        this.lps = lps;
        this.fileName = fileName;
    }

    public Media(LunaCollectionId lunaCollectionId, long mediaId, int type, Lps lps, String fileName) {
        // A malformed id makes the stored collection number -1.
        this(lunaCollectionId.getUniqueCollectionId(), mediaId, type, lps, fileName);
    }

    /**
     * Adds a resolution file; with a server path URL, the file's URL (URL/lps/file) becomes the
     * URL of that resolution size.
     */
    public void addImageResolution(String resFileName, int resolutionSize, String format, int width, int height, String spsUrl) {
        ImageResFile file = new ImageResFile(resFileName, resolutionSize, format, width, height);
        file.setMediaType(type);
        file.setSpsUrl(spsUrl);
        imageFiles.add(file);
        if (spsUrl != null) {
            // Pads with nulls so that set at resolutionSize is in range. For example, an empty
            // list and size 2 become three nulls before the set.
            while (urls.size() <= resolutionSize) {
                urls.add(null);
            }
            // Without an Lps value the URL is the Sps URL, a slash and the file name. With Lps
            // "3/45", Sps URL S and file a.jpg it becomes S/3/45/a.jpg.
            String lpsValue = lps == null || lps.getLpsValue() == null ? "" : "/" + lps.getLpsValue();
            // A second file of the same size replaces the earlier URL, while both files stay in
            // imageFiles.
            urls.set(resolutionSize, spsUrl + lpsValue + "/" + resFileName);
        }
    }

    /**
     * Records the file with the given media type. It sets no Sps URL and leaves urls untouched.
     */
    public void addImageResolution(int mediaType, String resFileName, int resolutionSize, String format, int width, int height) {
        ImageResFile file = new ImageResFile(resFileName, resolutionSize, format, width, height);
        file.setMediaType(mediaType);
        imageFiles.add(file);
    }

    /** An absolute address (http, https, ftp) rather than a file name under the media's folder. */
    public static boolean isWebUrl(String name) {
        String lower = name == null ? "" : name.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("ftp://");
    }

    public void addMediaUrl(String url) {
        // Appends at the next free index, so the URL matches a resolution size only if every lower
        // index is already taken.
        urls.add(url);
    }

    public String getUrlBySize(int size) {
        // A negative or too large size returns null instead of throwing.
        return size >= 0 && size < urls.size() ? urls.get(size) : null;
    }

    public String getUrlSize0() { return getUrlBySize(0); }
    public String getUrlSize1() { return getUrlBySize(1); }
    public String getUrlSize2() { return getUrlBySize(2); }

    /** The URL of the largest resolution that has one. */
    public String getLargestUrlAvailable() {
        // Scans from the highest size down, skipping null padding and empty strings. The result is
        // null when no size has a URL.
        for (int i = urls.size() - 1; i >= 0; i--) {
            String url = urls.get(i);
            if (url != null && !url.isEmpty()) {
                return url;
            }
        }
        return null;
    }

    /** Sets the collection of the media by its full id. */
    public void setLunaCollectionId(LunaCollectionId lunaCollectionId) {
        // A null id leaves the current collection number unchanged.
        if (lunaCollectionId != null) {
            this.collectionId = lunaCollectionId.getUniqueCollectionId();
        }
    }

    /**
     * Returns the list itself, so changes made through it affect later URL lookups.
     */
    public List<String> getUrls() { return urls; }
    public List<ImageResFile> getImageFiles() { return imageFiles; }
    public void setImageFiles(List<ImageResFile> imageFiles) { this.imageFiles = imageFiles; }
    public void setTag(String tag) { this.tag = tag; }
    public void setMetadataList(Map<String, String> metadataList) { this.metadataList = metadataList; }
    public long getMediaId() { return mediaId; }
    public void setMediaId(long mediaId) { this.mediaId = mediaId; }
    public int getCollectionId() { return collectionId; }
    public void setCollectionId(int collectionId) { this.collectionId = collectionId; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public short getStatus() { return status; }
    public void setStatus(short status) { this.status = status; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getCopyright() { return copyright; }
    public void setCopyright(String copyright) { this.copyright = copyright; }
    public long getBatchId() { return batchId; }
    public void setBatchId(long batchId) { this.batchId = batchId; }
    public Lps getLps() { return lps; }
    public void setLps(Lps lps) { this.lps = lps; }
}
