/*
 * Carries one media item as a mutable bean: its identifiers, a display title, four image
 * addresses, the owning collection and an ordered list of field values. Values are appended with
 * add and read back in insertion order through getFieldValues, which returns the stored list
 * itself.
 */
package com.selmevia.insight.core.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A media item loaded from an archive: its image addresses in four sizes and its field values. */
public class LunaMedia implements Media, Serializable {
	private static final long serialVersionUID = 1L;
	protected String id = null;
	protected String institutionId = null;
	/**
	 * Starts at 0 because an int cannot be null, so 0 also means not set.
	 */
	protected int objectId = 0;
	protected String displayTitle = null;
	/**
	 * The four size addresses are independent fields; nothing here orders them or requires one
	 * before another.
	 */
	protected String urlSize0 = null;
	protected String urlSize1 = null;
	protected String urlSize2 = null;
	protected String urlSize3 = null;
	protected MediaCollection collection = null;
	/**
	 * Created eagerly, so add never meets a null list; with no setter, the list only changes in
	 * place.
	 */
	protected List<MediaFieldValue> fieldValues = new ArrayList<MediaFieldValue>();

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getInstitutionId() { return institutionId; }
	public void setInstitutionId(String institutionId) { this.institutionId = institutionId; }
	public int getObjectId() { return objectId; }
	public void setObjectId(int objectId) { this.objectId = objectId; }
	public String getDisplayTitle() { return displayTitle; }
	public void setDisplayTitle(String displayTitle) { this.displayTitle = displayTitle; }
	public String getUrlSize0() { return urlSize0; }
	public void setUrlSize0(String url) { this.urlSize0 = url; }
	public String getUrlSize1() { return urlSize1; }
	public void setUrlSize1(String url) { this.urlSize1 = url; }
	public String getUrlSize2() { return urlSize2; }
	public void setUrlSize2(String url) { this.urlSize2 = url; }
	public String getUrlSize3() { return urlSize3; }
	public void setUrlSize3(String url) { this.urlSize3 = url; }
	public MediaCollection getCollection() { return collection; }
	public void setCollection(MediaCollection collection) { this.collection = collection; }
	public List<MediaFieldValue> getFieldValues() { return fieldValues; }

	/**
	 * Appends without checking for duplicates or null, so the same value can appear twice.
	 */
	public void add(MediaFieldValue value) {
		fieldValues.add(value);
	}
}
