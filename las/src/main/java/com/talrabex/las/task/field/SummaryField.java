package com.talrabex.las.task.field;

/**
 * A field of the collection that a task maps to the "summary" index property.
 */
public class SummaryField extends Field {
	public static final long serialVersionUID = 1L;

	public SummaryField() {
	}
}
