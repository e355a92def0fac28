package com.talrabex.las.task.field;

/**
 * A field of the collection that a task maps to the "title" index property.
 */
public class TitleField extends Field {
	public static final long serialVersionUID = 1L;

	public TitleField() {
	}
}
