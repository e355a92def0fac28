/*
 * Carries one collection entity, a record or a media, handed on for publishing, and is written to
 * XML as publishEntity. It is a plain holder with no constructor arguments, and all three values
 * are set through setters.
 */
package com.selmevia.inscribe.domain;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** An entity (record or media) of a collection handed on for publishing. */
@XmlRootElement(name = "publishEntity")
@XmlAccessorType(XmlAccessType.FIELD)
public class PublishEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All three values are strings, so ids are passed through without any numeric parsing or
     * checking here.
     */
    private String collectionId;
    private String entityType;
    private String entityId;

    public String getCollectionId() { return collectionId; }
    public void setCollectionId(String collectionId) { this.collectionId = collectionId; }
    public String getEntityType() { return entityType; }
    public void setEntityType(String entityType) { this.entityType = entityType; }
    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
}
