package com.talrabex.webadmin.domain;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * This entity represents a relation between a {@link MediaCollection} and a
 * {@link MediaFieldStandard}, mapping a source field name to a destination
 * field name.
 */
@Entity
@Table(name = "MEDIAFIELDRELATIONS")
public class MediaFieldRelation implements Serializable {

    /**
     * Fixed so serialized instances stay compatible while the fields stay compatible. An entity
     * whose id is made of several properties must be Serializable for the persistence provider to
     * use it as a key.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The {@link MediaCollection} this {@link MediaFieldRelation} is relating
     * to a {@link MediaFieldStandard}.
     */
    private MediaCollection mediaCollection;

    /**
     * The {@link MediaFieldStandard} for this {@link MediaFieldRelation}.
     */
    private MediaFieldStandard mediaFieldStandard;

    /**
     * The source field name.
     */
    private String sourceFieldName;

    /**
     * Destination field name. It is one of the four key parts, together with the collection, the
     * standard and the source field name.
     */
    private String destFieldName;

    /**
     * Getter for {@link #mediaCollection}, mapped on the SOURCESTANDARDID column.
     *
     * @return {@link #mediaCollection}
     */
    @Id
    @ManyToOne
    @JoinColumn(name = "SOURCESTANDARDID", updatable = false)
    public MediaCollection getMediaCollection() {
        // The join column is not updatable, so this property writes SOURCESTANDARDID only on
        // insert.
        return mediaCollection;
    }

    /**
     * Getter for {@link #mediaFieldStandard}, mapped on the DESTSTANDARDID column.
     *
     * @return {@link #mediaFieldStandard}
     */
    @Id
    @ManyToOne
    @JoinColumn(name = "DESTSTANDARDID", updatable = false)
    public MediaFieldStandard getMediaFieldStandard() {
        // As with the collection, this property writes DESTSTANDARDID only on insert.
        return mediaFieldStandard;
    }

    /**
     * The two field names join the two associations in the key, so the same pair of standards can
     * relate many field names.
     */
    @Id
    public String getSourceFieldName() {
        return sourceFieldName;
    }

    @Id
    public String getDestFieldName() {
        return destFieldName;
    }

    /**
     * Setter for {@link #mediaCollection}
     *
     * @param mediaCollection
     *            {@link #mediaCollection}
     */
    public void setMediaCollection(MediaCollection mediaCollection) {
        this.mediaCollection = mediaCollection;
    }

    /**
     * Setter for {@link #mediaFieldStandard}
     *
     * @param mediaFieldStandard
     *            {@link #mediaFieldStandard}
     */
    public void setMediaFieldStandard(MediaFieldStandard mediaFieldStandard) {
        this.mediaFieldStandard = mediaFieldStandard;
    }

    public void setSourceFieldName(String sourceFieldName) {
        this.sourceFieldName = sourceFieldName;
    }

    public void setDestFieldName(String destFieldName) {
        this.destFieldName = destFieldName;
    }

    /**
     * Equality covers the same four key parts as hashCode. Field names may be null. The collection
     * and the standard must be set on this instance, because equals is called on them directly.
     */
    @Override
    public boolean equals(Object instance) {
        if (instance == null) {
            return false;
        }
        if (!(instance instanceof MediaFieldRelation)) {
            return false;
        }
        MediaFieldRelation other = (MediaFieldRelation) instance;
        if (!Objects.equals(getDestFieldName(), other.getDestFieldName())) {
            return false;
        }
        if (!Objects.equals(getSourceFieldName(), other.getSourceFieldName())) {
            return false;
        }
        if (!getMediaCollection().equals(other.getMediaCollection()))
            return false;
        if (!getMediaFieldStandard().equals(other.getMediaFieldStandard()))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Each key part is folded in as 47 * hash + part, with 0 for null. With all four null the
        // result is 7 * 47^4 = 34157767. Larger values wrap silently on int overflow.
        int hash = 7;
        hash = 47 * hash + (getMediaCollection() != null ? mediaCollection.hashCode() : 0);
        hash = 47 * hash + (getMediaFieldStandard() != null ? mediaFieldStandard.hashCode() : 0);
        hash = 47 * hash + (getSourceFieldName() != null ? sourceFieldName.hashCode() : 0);
        hash = 47 * hash + (getDestFieldName() != null ? destFieldName.hashCode() : 0);
        
        return hash;
    }

}
