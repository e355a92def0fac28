package com.talrabex.las.task.field;

/**
 * A field of the collection that a task maps to the "what" index property.
 */
public class WhatField extends Field {
	public static final long serialVersionUID = 1L;

	public WhatField() {
	}
}
