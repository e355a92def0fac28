/*
 * Holds one file of a media batch and is written to XML as mediaBatchElement. The id, parent id
 * and media id start at -1, and the type starts as SOURCE. The full constructor overrides these
 * defaults, except that a null type keeps SOURCE. setMedia links the Media object and copies its
 * id into mediaId. setMediaId changes only the number, so the id and the linked object can differ.
 */
package com.selmevia.inscribe.domain;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One file of a media batch: its source path and name, the media made from it, its status
 * (0 = waiting, 1 = done, 2 = failed) and type (SOURCE, or SUPPL for a supplemental file that
 * hangs under the element of its media, parentElementId).
 */
@XmlRootElement(name = "mediaBatchElement")
@XmlAccessorType(XmlAccessType.FIELD)
public class MediaBatchElement implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The -1 default lets an element made by the no-argument or two-argument constructor be told
     * apart from one given a real id.
     */
    private long batchElementId = -1;
    private int elementStatus;
    private String srcFilePath;
    private String srcFileName;
    /**
     * Declared int while the element's own id is long. It stays -1 unless it is set.
     */
    private int parentElementId = -1;
    private long mediaId = -1;
    /**
     * Holds the enum name as a string, "SOURCE" here. setElementType stores any string it is
     * given, including null.
     */
    private String elementType = MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SOURCE.toString();
    private Date processedTime;
    private String checksum;
    private Media media;

    public MediaBatchElement() {
    }

    /**
     * Sets only the file path and name, and keeps every other default, such as id -1 and type
     * SOURCE.
     */
    public MediaBatchElement(String srcFilePath, String srcFileName) {
        this.srcFilePath = srcFilePath;
        this.srcFileName = srcFileName;
    }

    public MediaBatchElement(long batchElementId, int elementStatus, String srcFilePath, String srcFileName, int parentElementId,
                             long mediaId, String elementType, Date processedTime, String checksum) {
        this.batchElementId = batchElementId;
        this.elementStatus = elementStatus;
        this.srcFilePath = srcFilePath;
        this.srcFileName = srcFileName;
        this.parentElementId = parentElementId;
        this.mediaId = mediaId;
        // A null type argument keeps the SOURCE default, so the full constructor never leaves
        // elementType null.
        if (elementType != null) {
            this.elementType = elementType;
        }
        this.processedTime = processedTime;
        this.checksum = checksum;
    }

    /** Links the media made from this file; its id becomes the element's media id. */
    public void setMedia(Media media) {
        this.media = media;
        if (media != null) {
            this.mediaId = media.getMediaId();
        }
    }

    public Media getMedia() { return media; }
    public long getBatchElementId() { return batchElementId; }
    public void setBatchElementId(long batchElementId) { this.batchElementId = batchElementId; }
    public int getElementStatus() { return elementStatus; }
    public void setElementStatus(int elementStatus) { this.elementStatus = elementStatus; }
    public String getSrcFilePath() { return srcFilePath; }
    public void setSrcFilePath(String srcFilePath) { this.srcFilePath = srcFilePath; }
    public String getSrcFileName() { return srcFileName; }
    public void setSrcFileName(String srcFileName) { this.srcFileName = srcFileName; }
    public int getParentElementId() { return parentElementId; }
    public void setParentElementId(int parentElementId) { this.parentElementId = parentElementId; }
    public long getMediaId() { return mediaId; }
    /**
     * Changes only the number and never touches media, so after this call getMedia().getMediaId()
     * can differ from getMediaId().
     */
    public void setMediaId(long mediaId) { this.mediaId = mediaId; }
    public String getElementType() { return elementType; }
    public void setElementType(String elementType) { this.elementType = elementType; }
    public Date getProcessedTime() { return processedTime; }
    public void setProcessedTime(Date processedTime) { this.processedTime = processedTime; }
    public String getChecksum() { return checksum; }
    public void setChecksum(String checksum) { this.checksum = checksum; }
}
