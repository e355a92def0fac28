/*
 * Describes one field of a media collection as a serializable bean: its identity, name, type code,
 * display label and order, and flags for how the field is used. Separate sort numbers sit beside
 * the preview and summary flags, and w4Type holds a W4Type name as text. A second group records
 * which collection the field belongs to and whether it is searchable. No method checks or derives
 * anything; each getter returns what its setter stored.
 */
package com.selmevia.insight.core.domain;

import java.io.Serializable;

/** A field of a media collection and how the collection shows, sorts and indexes it. */
public class MediaField implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The who/what/where/when index property a field stands for. */
	public enum W4Type { WHO, WHAT, WHERE, WHEN }

	/** Where a media field comes from: the collection's own fields, or the file's EXIF, IPTC or XMP metadata. */
	public enum fieldGroupType { MEDIA_CUSTOM, MEDIA_EXIF, MEDIA_IPTC, MEDIA_XMP }

	/**
	 * A Long so that null can mean not yet assigned, unlike fieldId, which starts at 0.
	 */
	protected Long id = null;
	protected int fieldId = 0;
	protected String fieldName = null;
	/**
	 * An int code whose values this class does not interpret.
	 */
	protected int fieldType = 0;
	protected String displayName = null;
	protected int displayOrder = 0;
	protected boolean displayTitleField = false;
	protected boolean dateField = false;
	protected boolean sortable = false;
	protected boolean previewField = false;
	protected boolean summaryDescriptionField = false;
	/**
	 * Kept whether or not summaryDescriptionField is true, so it is meaningful only together with
	 * that flag.
	 */
	protected int summaryDescriptionFieldSort = 0;
	protected boolean standardField = false;
	/**
	 * Stored as a String, not a W4Type. W4Type.valueOf(getW4Type()) turns it back into the enum.
	 * That call throws IllegalArgumentException for text that is not exactly a constant name, such
	 * as "who", and NullPointerException when the value is null.
	 */
	protected String w4Type = null;

	public Long getId() { return id; }
	public void setId(Long id) { this.id = id; }
	public int getFieldId() { return fieldId; }
	public void setFieldId(int fieldId) { this.fieldId = fieldId; }
	public String getFieldName() { return fieldName; }
	public void setFieldName(String fieldName) { this.fieldName = fieldName; }
	public int getFieldType() { return fieldType; }
	public void setFieldType(int fieldType) { this.fieldType = fieldType; }
	public String getDisplayName() { return displayName; }
	public void setDisplayName(String displayName) { this.displayName = displayName; }
	public int getDisplayOrder() { return displayOrder; }
	public void setDisplayOrder(int displayOrder) { this.displayOrder = displayOrder; }
	public boolean isDisplayTitleField() { return displayTitleField; }
	public void setDisplayTitleField(boolean b) { this.displayTitleField = b; }
	public boolean isDateField() { return dateField; }
	public void setDateField(boolean b) { this.dateField = b; }
	public boolean isSortable() { return sortable; }
	public void setSortable(boolean b) { this.sortable = b; }
	public boolean isPreviewField() { return previewField; }
	public void setPreviewField(boolean b) { this.previewField = b; }
	public boolean isSummaryDescriptionField() { return summaryDescriptionField; }
	public void setSummaryDescriptionField(boolean b) { this.summaryDescriptionField = b; }
	public int getSummaryDescriptionFieldSort() { return summaryDescriptionFieldSort; }
	public void setSummaryDescriptionFieldSort(int sort) { this.summaryDescriptionFieldSort = sort; }
	public boolean isStandardField() { return standardField; }
	public void setStandardField(boolean b) { this.standardField = b; }
	public String getW4Type() { return w4Type; }
	public void setW4Type(String w4Type) { this.w4Type = w4Type; }

	// where the field belongs and how the library searches and sorts on it (editor CollectionMapper)
	protected String institutionId = null;
	/**
	 * These ids are ints here, while MediaCollection keeps its collection ids as Strings. Code
	 * that links the two must convert, e.g. Integer.toString(12) to compare with "12".
	 */
	protected int collectionId = 0;
	protected int uniqueCollectionId = 0;
	protected boolean searchable = false;
	protected String parentName = null;
	/**
	 * previewFieldSort pairs with previewField, while defaultCollectionSort has no flag of its
	 * own; both start at 0 and are not checked against anything.
	 */
	protected int previewFieldSort = 0;
	protected int defaultCollectionSort = 0;

	public String getInstitutionId() { return institutionId; }
	public void setInstitutionId(String institutionId) { this.institutionId = institutionId; }
	public int getCollectionId() { return collectionId; }
	public void setCollectionId(int collectionId) { this.collectionId = collectionId; }
	public int getUniqueCollectionId() { return uniqueCollectionId; }
	public void setUniqueCollectionId(int uniqueCollectionId) { this.uniqueCollectionId = uniqueCollectionId; }
	public boolean isSearchable() { return searchable; }
	public void setSearchable(boolean searchable) { this.searchable = searchable; }
	public String getParentName() { return parentName; }
	public void setParentName(String parentName) { this.parentName = parentName; }
	public int getPreviewFieldSort() { return previewFieldSort; }
	public void setPreviewFieldSort(int previewFieldSort) { this.previewFieldSort = previewFieldSort; }
	public int getDefaultCollectionSort() { return defaultCollectionSort; }
	public void setDefaultCollectionSort(int defaultCollectionSort) { this.defaultCollectionSort = defaultCollectionSort; }
}
