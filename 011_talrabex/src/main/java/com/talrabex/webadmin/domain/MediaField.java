/*
 * JPA entity for the MEDIAFIELDS table, describing one field of a media collection: its names and
 * types, and the flags and sort positions for preview, summary, title, date and standard use. The
 * key has four parts: institutionId, uniqueCollectionId, collectionId and fieldId. Each is marked
 * @Id on its getter and matched by the MediaFieldKey id class. equals and hashCode use exactly
 * these four parts, so entities with the same key compare equal. All values are boxed, so any of
 * them can be null until set.
 */
package com.talrabex.webadmin.domain;

import com.talrabex.webadmin.key.MediaFieldKey;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

@Entity
@Table(name = "MEDIAFIELDS")
@IdClass(MediaFieldKey.class)
public class MediaField implements Serializable{

	
	private String institutionId;
	private Integer uniqueCollectionId;
	private Integer collectionId;
	private Integer fieldId;
	private String displayName;
	private String fieldName;
	private String w4Type;
	private Integer fieldType;
	private Boolean dateField;
	private Boolean previewField;
	private Integer previewFieldSort;
	private Boolean summaryDescriptionField;
	private Integer summaryDescriptionFieldSort;
	private Boolean standardField;
	private Boolean displayTitleField;
	private Integer standardFieldId;
	private Integer displayOrder;
	private Boolean sortable;
	private Integer defaultCollectionSort;
	/**
	 * Has a setter but no getter; the mapping annotations here are read from getters, so this
	 * relation carries no mapping of its own and is held only on the object.
	 */
	private MediaCollection mediaCollection;
	
	
	@Id
	public String getInstitutionId() {
		return institutionId;
	}
	public void setInstitutionId(String institutionId) {
		this.institutionId = institutionId;
	}
	@Id
	public Integer getUniqueCollectionId() {
		return uniqueCollectionId;
	}
	public void setUniqueCollectionId(Integer uniqueCollectionId) {
		this.uniqueCollectionId = uniqueCollectionId;
	}
	@Id
	public Integer getCollectionId() {
		return collectionId;
	}
	public void setCollectionId(Integer collectionId) {
		this.collectionId = collectionId;
	}
	@Id
	public Integer getFieldId() {
		return fieldId;
	}
	public void setFieldId(Integer fieldId) {
		this.fieldId = fieldId;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public String getFieldName() {
		return fieldName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public String getW4Type() {
		return w4Type;
	}
	public void setW4Type(String w4Type) {
		this.w4Type = w4Type;
	}
	public Integer getFieldType() {
		return fieldType;
	}
	public void setFieldType(Integer fieldType) {
		this.fieldType = fieldType;
	}
	public Boolean getDateField() {
		return dateField;
	}
	public void setDateField(Boolean dateField) {
		this.dateField = dateField;
	}
	public Boolean getPreviewField() {
		return previewField;
	}
	public void setPreviewField(Boolean previewField) {
		this.previewField = previewField;
	}
	public Integer getPreviewFieldSort() {
		return previewFieldSort;
	}
	public void setPreviewFieldSort(Integer previewFieldSort) {
		this.previewFieldSort = previewFieldSort;
	}
	public Boolean getSummaryDescriptionField() {
		return summaryDescriptionField;
	}
	public void setSummaryDescriptionField(Boolean summaryDescriptionField) {
		this.summaryDescriptionField = summaryDescriptionField;
	}
	public Integer getSummaryDescriptionFieldSort() {
		return summaryDescriptionFieldSort;
	}
	public void setSummaryDescriptionFieldSort(Integer summaryDescriptionFieldSort) {
		this.summaryDescriptionFieldSort = summaryDescriptionFieldSort;
	}
	public Boolean getStandardField() {
		return standardField;
	}
	public void setStandardField(Boolean standardField) {
		this.standardField = standardField;
	}
	public Boolean getDisplayTitleField() {
		return displayTitleField;
	}
	public void setDisplayTitleField(Boolean displayTitleField) {
		this.displayTitleField = displayTitleField;
	}
	public Integer getStandardFieldId() {
		return standardFieldId;
	}
	public void setStandardFieldId(Integer standardFieldId) {
		this.standardFieldId = standardFieldId;
	}
	public Integer getDisplayOrder() {
		return displayOrder;
	}
	public void setDisplayOrder(Integer displayOrder) {
		this.displayOrder = displayOrder;
	}
	public Boolean getSortable() {
		return sortable;
	}
	public void setSortable(Boolean sortable) {
		this.sortable = sortable;
	}
	public Integer getDefaultCollectionSort() {
		return defaultCollectionSort;
	}
	public void setDefaultCollectionSort(Integer defaultCollectionSort) {
		this.defaultCollectionSort = defaultCollectionSort;
	}
	
	public void setMediaCollection(MediaCollection mediaCollection) {
		this.mediaCollection = mediaCollection;
	}
	
	/**
	 * Two fields are equal only when all four key parts match; other columns such as displayName
	 * or displayOrder play no part.
	 */
	@Override
	public boolean equals(Object instance) {
		if(instance == null)
			return false;
		
		if(!(instance instanceof MediaField))
			return false;
		
		MediaField other = (MediaField)instance;
		// Every key part is compared with Objects.equals, so two nulls count as equal.
		if(!Objects.equals(getInstitutionId(), other.getInstitutionId()))
			return false;
		
		if(!Objects.equals(getCollectionId(), other.getCollectionId()))
			return false;
		
		if(!Objects.equals(getUniqueCollectionId(), other.getUniqueCollectionId()))
			return false;
		
		if(!Objects.equals(getFieldId(), other.getFieldId()))
			return false;
		
		return true;
	}
	
	/**
	 * Folds each key part into the hash in turn, multiplying by 47 at each step, with a null part
	 * adding 0. For institutionId "A" (hash 65), collectionId 2, uniqueCollectionId 1 and fieldId
	 * 3: 47*7+65 = 394, 47*394+2 = 18520, 47*18520+1 = 870441, 47*870441+3 = 40910730. Changing
	 * the order of the steps changes the hash.
	 */
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 47 * hash + (getInstitutionId() != null? institutionId.hashCode() : 0);
		hash = 47 * hash + (getCollectionId() != null ? collectionId.hashCode() : 0);
		hash = 47 * hash + (getUniqueCollectionId() != null ? uniqueCollectionId.hashCode() : 0);
		hash = 47 * hash + (getFieldId() != null ? fieldId.hashCode() : 0);
		
		return hash;
	}
	
}
