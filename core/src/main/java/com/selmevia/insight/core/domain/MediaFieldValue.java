/*
 * Pairs one MediaField with one string value in a mutable serializable bean; both start null and
 * are stored as given.
 */
package com.selmevia.insight.core.domain;

import java.io.Serializable;

/** One value of a field of a media item. */
public class MediaFieldValue implements Serializable {
	private static final long serialVersionUID = 1L;
	protected MediaField field = null;
	protected String value = null;

	public MediaField getField() { return field; }
	public void setField(MediaField field) { this.field = field; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
}
