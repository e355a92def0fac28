/*
 * Wraps a list of MediaBatchElement in one JAXB root element; JAXB reads and writes the field
 * directly rather than through the getter and setter.
 */
package com.selmevia.orion.editor.domain.jaxb;

import com.selmevia.inscribe.domain.MediaBatchElement;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** XML wrapper of a list of MediaBatchElement (the supplemental files of a batch). */
@XmlRootElement(name = "batchSupplMediaList")
@XmlAccessorType(XmlAccessType.FIELD)
public class BatchSupplMediaList {

    /**
     * Starts empty, so an instance made by the no-argument constructor holds an empty list rather
     * than null. JAXB uses that constructor when reading XML.
     */
    private List<MediaBatchElement> batchElements = new ArrayList<MediaBatchElement>();

    public BatchSupplMediaList() {
    }

    /**
     * Keeps the caller's list itself, so later changes to it show in this wrapper.
     */
    public BatchSupplMediaList(List<MediaBatchElement> batchElements) {
        this.batchElements = batchElements;
    }

    public List<MediaBatchElement> getBatchElements() {
        return batchElements;
    }

    public void setBatchElements(List<MediaBatchElement> batchElements) {
        this.batchElements = batchElements;
    }
}
