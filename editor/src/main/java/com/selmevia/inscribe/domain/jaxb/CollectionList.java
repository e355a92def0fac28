/*
 * Wraps a list of Collection objects so that JAXB can write and read it as one root element,
 * collectionList.
 */
package com.selmevia.inscribe.domain.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import com.selmevia.inscribe.domain.Collection;

/** XML wrapper of a list of {@link Collection}s. */
@XmlRootElement(name = "collectionList")
@XmlAccessorType(XmlAccessType.FIELD)
public class CollectionList {

    /**
     * Defaults to an empty list. The one-argument constructor and the setter store the given list
     * reference as is, and that may be null.
     */
    private List<Collection> collections = new ArrayList<Collection>();

    public CollectionList() {
    }

    public CollectionList(List<Collection> collections) {
        this.collections = collections;
    }

    public List<Collection> getCollections() {
        return collections;
    }

    public void setCollections(List<Collection> collections) {
        this.collections = collections;
    }
}
