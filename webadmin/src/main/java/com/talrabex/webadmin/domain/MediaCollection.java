/*
 * A persisted media collection with a display name and a sort position, keyed by its lcid.
 */
package com.talrabex.webadmin.domain;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A media collection, keyed by its lcid "institution~uniqueCollectionId~collectionId".
 */
@Entity
@Table(name = "MEDIACOLLECTIONS")
public class MediaCollection implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String collectionName;
    private Integer sortOrder;

    /**
     * The lcid is assigned, not generated, so it must be set before saving. HibernateDAO.save
     * inserts the row when no row with that id exists and merges it otherwise.
     */
    @Id
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    /**
     * Integer, so an unsorted collection can hold null.
     */
    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }
}
