/*
 * Embeddable value that groups an institution string with three integer identifiers so they are
 * stored and compared as one unit. JPA builds it through the no-arg constructor and setters, while
 * code can fill it in one step with the four-argument constructor. Equality and hashing read the
 * same four fields, so keys that are equal also hash alike.
 */
package com.talrabex.webadmin.key;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Embeddable;

@Embeddable
public class MediaFieldKey implements Serializable {

    private static final long serialVersionUID = 1L;
    private String institutionId;
    private Integer uniqueCollectionId;
    private Integer collectionId;
    private Integer fieldId;

    /**
     * JPA needs this no-arg constructor to create the key before it sets the fields.
     */
    public MediaFieldKey() {
    }

    public MediaFieldKey(String institutionId, Integer uniqueCollectionId,
            Integer collectionId, Integer fieldId) {
        this.institutionId = institutionId;
        this.uniqueCollectionId = uniqueCollectionId;
        this.collectionId = collectionId;
        this.fieldId = fieldId;
    }

    public String getInstitutionId() {
        return institutionId;
    }

    public void setInstitutionId(String institutionId) {
        this.institutionId = institutionId;
    }

    public Integer getUniqueCollectionId() {
        return uniqueCollectionId;
    }

    public void setUniqueCollectionId(Integer uniqueCollectionId) {
        this.uniqueCollectionId = uniqueCollectionId;
    }

    public Integer getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(Integer collectionId) {
        this.collectionId = collectionId;
    }

    public Integer getFieldId() {
        return fieldId;
    }

    public void setFieldId(Integer fieldId) {
        this.fieldId = fieldId;
    }

    /**
     * Keys are equal only when all four fields match, with null matching null through
     * Objects.equals, and the first field that differs ends the check.
     */
    @Override
    public boolean equals(Object instance) {
        if (instance == null) {
            return false;
        }
        if (!(instance instanceof MediaFieldKey)) {
            return false;
        }
        MediaFieldKey other = (MediaFieldKey) instance;
        if (!Objects.equals(this.getCollectionId(), other.getCollectionId())) {
            return false;
        }
        if (!Objects.equals(this.getFieldId(), other.getFieldId())) {
            return false;
        }
        if (!Objects.equals(this.getUniqueCollectionId(), other.getUniqueCollectionId())) {
            return false;
        }
        if (!Objects.equals(this.getInstitutionId(), other.getInstitutionId())) {
            return false;
        }
        return true;

    }

    @Override
    public int hashCode() {
        // Each step multiplies by 47 and adds one field's hash, with null counting as 0. With all
        // four fields null, 7 is multiplied by 47 four times to give 34157767. A fieldId of 1
        // gives 34157768, since an Integer hashes to its own value.
        int hash = 7;
        hash = 47 * hash + (this.institutionId != null ? this.institutionId.hashCode() : 0);
        hash = 47 * hash + (this.uniqueCollectionId != null ? this.uniqueCollectionId.hashCode() : 0);
        hash = 47 * hash + (this.collectionId != null ? this.collectionId.hashCode() : 0);
        hash = 47 * hash + (this.fieldId != null ? this.fieldId.hashCode() : 0);
        return hash;
    }
}
