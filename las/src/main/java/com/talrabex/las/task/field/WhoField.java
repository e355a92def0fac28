package com.talrabex.las.task.field;

/**
 * A field of the collection that a task maps to the "who" index property.
 */
public class WhoField extends Field {
	public static final long serialVersionUID = 1L;

	public WhoField() {
	}
}
