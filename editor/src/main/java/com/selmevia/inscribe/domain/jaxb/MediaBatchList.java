/*
 * Wraps a list of MediaBatch objects so that JAXB can write and read it as one root element,
 * mediaBatchList.
 */
package com.selmevia.inscribe.domain.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import com.selmevia.inscribe.domain.MediaBatch;

/** XML wrapper of a list of {@link MediaBatch}s. */
@XmlRootElement(name = "mediaBatchList")
@XmlAccessorType(XmlAccessType.FIELD)
public class MediaBatchList {

    /**
     * Empty by default. The constructor and setter keep the given list reference itself, which may
     * be null.
     */
    private List<MediaBatch> mediaBatches = new ArrayList<MediaBatch>();

    public MediaBatchList() {
    }

    public MediaBatchList(List<MediaBatch> mediaBatches) {
        this.mediaBatches = mediaBatches;
    }

    public List<MediaBatch> getMediaBatches() {
        return mediaBatches;
    }

    public void setMediaBatches(List<MediaBatch> mediaBatches) {
        this.mediaBatches = mediaBatches;
    }
}
