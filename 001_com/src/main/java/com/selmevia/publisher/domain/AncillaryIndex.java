/*
 * Persists one index record per row of LAS_ANCILLARY_INDEX through JPA and Hibernate. The record
 * ties content text and a URL to an institution, a collection pair, an entity and a media item,
 * along with numeric mediaType, recache, status and active codes and a last-indexed timestamp.
 * Fields hold the state, and the annotated getters carry every column mapping. A new instance
 * starts with non-null defaults for most columns, so rows saved without every setter being called
 * still fill the non-nullable columns.
 */
package com.selmevia.publisher.domain;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

/**
 * The Hibernate index named idx spans entityId, mediaId, collectionId, uniqueCollectionId,
 * institutionId and active, in that column order.
 */
@Entity
@Table(name = "LAS_ANCILLARY_INDEX")
@org.hibernate.annotations.Table(appliesTo = "LAS_ANCILLARY_INDEX",
        indexes = {@Index(name = "idx", columnNames = {"entityId", "mediaId", "collectionId", "uniqueCollectionId",
                "institutionId", "active"})})
public class AncillaryIndex implements Serializable {

    // Stays null until the provider assigns a generated key when the object is persisted.
    protected Long id = null;

    protected String institutionId = "";

    // Being a primitive, this column is never written as null, and until it is set it holds -1, as
    // uniqueCollectionId does.
    protected long collectionId = -1;

    protected long uniqueCollectionId = -1;

    protected String vcId = "";

    protected Long entityId = null;

    protected Long mediaId = null;

    protected int mediaType = 1;

    protected String indexContent = null;

    protected String url = null;

    protected int recache = 1;

    protected int status = 1;

    protected java.util.Date lastIndexedDate = null;

    // Boxed Integer, unlike status and recache, so this is the one code column that
    // setActive(null) can store as null; it starts at 1.
    protected Integer active = Integer.valueOf(1);

    // With @Id on a getter, JPA uses property access for this entity, so mapping annotations
    // belong on getters; annotations put on the fields would not be read.
    @Id
    @GeneratedValue
    @Column(name = "id")
    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Column(name = "institutionId", length = 50)
    public String getInstitutionId() {
        return institutionId;
    }

    public void setInstitutionId(String id) {
        this.institutionId = id;
    }

    @Column(name = "collectionId")
    public long getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(long id) {
        this.collectionId = id;
    }

    @Column(name = "uniqueCollectionId")
    public long getUniqueCollectionId() {
        return uniqueCollectionId;
    }

    public void setUniqueCollectionId(long id) {
        this.uniqueCollectionId = id;
    }

    @Column(name = "vcId", length = 50)
    public String getVcId() {
        return vcId;
    }

    public void setVcId(String id) {
        this.vcId = id;
    }

    @Column(name = "mediaId")
    public Long getMediaId() {
        return mediaId;
    }

    public void setMediaId(Long mid) {
        this.mediaId = mid;
    }

    @Column(name = "entityId")
    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long eid) {
        this.entityId = eid;
    }

    @Column(name = "mediaType")
    public int getMediaType() {
        return this.mediaType;
    }

    public void setMediaType(int type) {
        this.mediaType = type;
    }

    // Column width is 2000 characters, while indexContent below allows 4000; longer strings do not
    // fit the declared column.
    @Column(name = "url", length = 2000)
    public String getUrl() {
        return this.url;
    }

    public void setUrl(String s) {
        this.url = s;
    }

    @Column(name = "indexContent", length = 4000)
    public String getIndexContent() {
        return this.indexContent;
    }

    public void setIndexContent(String c) {
        this.indexContent = c;
    }

    // nullable = false matches the primitive type, and a new instance defaults to 1, as status
    // also does.
    @Column(name = "recache", nullable = false)
    public int getRecache() {
        return this.recache;
    }

    public void setRecache(int b) {
        this.recache = b;
    }

    @Column(name = "active", nullable = true)
    public Integer getActive() {
        return active;
    }

    public void setActive(Integer b) {
        active = b;
    }

    @Column(name = "status", nullable = false)
    public int getStatus() {
        return this.status;
    }

    public void setStatus(int i) {
        this.status = i;
    }

    @Column(name = "lastIndexedDate")
    public Date getLastIndexedDate() {
        return lastIndexedDate;
    }

    public void setLastIndexedDate(Date d) {
        this.lastIndexedDate = d;
    }
}
