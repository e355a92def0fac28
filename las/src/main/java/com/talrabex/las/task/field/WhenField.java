package com.talrabex.las.task.field;

/**
 * A field of the collection that a task maps to the "when" index property.
 */
public class WhenField extends Field {
	public static final long serialVersionUID = 1L;

	public WhenField() {
	}
}
