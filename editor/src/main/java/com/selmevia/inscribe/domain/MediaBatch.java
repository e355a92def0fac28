/*
 * Holds one upload batch of a collection and the file elements that belong to it, and is written
 * to and read from XML field by field under the root element mediaBatch. A batch is built empty or
 * from its collection, user, name, status and base directory. Elements are then appended one at a
 * time through addBatchElement, or the whole list is swapped in through setBatchElements. The id,
 * creation time and Lps are set separately through their setters.
 */
package com.selmevia.inscribe.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An upload batch of a collection: the files a user brought in at once (`media_batch`) and one
 * element per file (`media_batch_element`). The batch's Lps names the folder of its media files.
 */
@XmlRootElement(name = "mediaBatch")
@XmlAccessorType(XmlAccessType.FIELD)
public class MediaBatch implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 until setBatchId is called, because neither constructor assigns it.
     */
    private long batchId;
    private Collection collection;
    private long userId;
    private String batchName;
    private int batchStatus;
    private String baseDir;
    private Date createdTime;
    private Lps lps;
    /**
     * Starts as an empty list, so a batch made by either constructor can take elements straight
     * away.
     */
    private List<MediaBatchElement> batchElements = new ArrayList<MediaBatchElement>();

    public MediaBatch() {
    }

    /**
     * Leaves batchId, createdTime and lps unset, so batchId is 0 and the other two are null until
     * their setters run.
     */
    public MediaBatch(Collection collection, long userId, String batchName, int batchStatus, String baseDir) {
        this.collection = collection;
        this.userId = userId;
        this.batchName = batchName;
        this.batchStatus = batchStatus;
        this.baseDir = baseDir;
    }

    /** Adds an element (after setBatchElements(null) the batch starts a new list). */
    public void addBatchElement(MediaBatchElement element) {
        // The setter accepts null, so without this guard a batch whose list was cleared with
        // setBatchElements(null) would throw NullPointerException on the next add.
        if (batchElements == null) {
            batchElements = new ArrayList<MediaBatchElement>();
        }
        batchElements.add(element);
    }

    public long getBatchId() { return batchId; }
    public void setBatchId(long batchId) { this.batchId = batchId; }
    public Collection getCollection() { return collection; }
    public void setCollection(Collection collection) { this.collection = collection; }
    public long getUserId() { return userId; }
    public void setUserId(long userId) { this.userId = userId; }
    public String getBatchName() { return batchName; }
    public void setBatchName(String batchName) { this.batchName = batchName; }
    public int getBatchStatus() { return batchStatus; }
    public void setBatchStatus(int batchStatus) { this.batchStatus = batchStatus; }
    public String getBaseDir() { return baseDir; }
    public void setBaseDir(String baseDir) { this.baseDir = baseDir; }
    public Date getCreatedTime() { return createdTime; }
    public void setCreatedTime(Date createdTime) { this.createdTime = createdTime; }
    public Lps getLps() { return lps; }
    public void setLps(Lps lps) { this.lps = lps; }
    /**
     * Returns the stored list itself, so changes the caller makes to it are changes to the batch.
     */
    public List<MediaBatchElement> getBatchElements() { return batchElements; }
    public void setBatchElements(List<MediaBatchElement> batchElements) { this.batchElements = batchElements; }
}
