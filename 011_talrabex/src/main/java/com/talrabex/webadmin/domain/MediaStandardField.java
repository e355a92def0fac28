/*
 * Persists one named field of a media standard, with its display order, in MEDIASTANDARDFIELDS.
 * The owning standard is held twice: as a read-only association and as a plain integer id. Only
 * the id is written back, so code that changes the owner must set standardId.
 */
package com.talrabex.webadmin.domain;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "MEDIASTANDARDFIELDS")
public class MediaStandardField {
    private Integer standardFieldId;
    private String standardFieldName;
    private Integer standardFieldDisplayOrder;
    private Integer standardId;
    private MediaFieldStandard mediaFieldStandard;
    
    @Id
    @GeneratedValue
    public Integer getStandardFieldId() {
        return standardFieldId;
    }
    public void setStandardFieldId( Integer standardFieldId ) {
        this.standardFieldId = standardFieldId;
    }
    /**
     * Does not change standardId, so the association and the id can disagree in memory until the
     * entity is reloaded.
     */
    public void setMediaFieldStandard( MediaFieldStandard mediaFieldStandard ) {
        this.mediaFieldStandard = mediaFieldStandard;
    }
    /**
     * The owning standard is loaded through the standardid foreign key. standardId is a separate
     * plain property that writes that column.
     */
    @ManyToOne
    @JoinColumn(name="standardid", insertable=false, updatable=false)
    public MediaFieldStandard getMediaFieldStandard() {
        return mediaFieldStandard;
    }
    public String getStandardFieldName() {
        return standardFieldName;
    }
    public void setStandardFieldName( String standardFieldName ) {
        this.standardFieldName = standardFieldName;
    }
    public Integer getStandardFieldDisplayOrder() {
        return standardFieldDisplayOrder;
    }
    public void setStandardFieldDisplayOrder( Integer standardFieldDisplayOrder ) {
        this.standardFieldDisplayOrder = standardFieldDisplayOrder;
    }
    public Integer getStandardId() {
        return standardId;
    }
    public void setStandardId( Integer standardId ) {
        this.standardId = standardId;
    }
}
