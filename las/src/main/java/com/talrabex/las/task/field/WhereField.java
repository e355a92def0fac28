package com.talrabex.las.task.field;

/**
 * A field of the collection that a task maps to the "where" index property.
 */
public class WhereField extends Field {
	public static final long serialVersionUID = 1L;

	public WhereField() {
	}
}
