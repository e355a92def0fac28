/*
 * JAXB wrapper that holds a list of PublisherMedia under one root element, so several records
 * marshal as a single document.
 */
package com.selmevia.publisher.common.domain.xml;

import com.selmevia.publisher.common.domain.PublisherMedia;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** Several media records sent to the library in one request (LunaMediaCollectionExporter.bulkExport). */
@XmlRootElement(name = "publisherMediaList")
public class PublisherMediaList {

    /**
     * Starts as an empty list, so the getter of a no-argument instance returns a list rather than
     * null.
     */
    private List<PublisherMedia> publisherMedia = new ArrayList<PublisherMedia>();

    public PublisherMediaList() {
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to it show when
     * marshalling.
     */
    public PublisherMediaList(List<PublisherMedia> publisherMedia) {
        this.publisherMedia = publisherMedia;
    }

    @XmlElement(name = "publisherMedia")
    public List<PublisherMedia> getPublisherMedia() {
        return publisherMedia;
    }

    public void setPublisherMedia(List<PublisherMedia> publisherMedia) {
        this.publisherMedia = publisherMedia;
    }
}
