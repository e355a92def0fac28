/*
 * Describes one field of a form: its id, name, label, input type, bulk-edit marker, optional
 * choice values, optional nested fields and an optional message. Four constructors cover the
 * combinations: default values; default values plus nested fields; a message; or none of these.
 * Each leaves the fields it doesn't take as null, and none sets title or rowClassName, which only
 * the setters fill. The fields are public as well as having accessors, so direct access and the
 * getters read the same state.
 */
package com.talrabex.webadmin.domain;

import java.util.LinkedHashMap;

public class FormFieldProperties {

	public String name;
	public String displayName;
	public String inputType;
	
	/**
	 * LinkedHashMap keeps insertion order, so the default values come back in the order they were
	 * put in.
	 */
	public LinkedHashMap<String, String> defaultValues;
	
	public String id;
	/**
	 * Kept as a String rather than a boolean, so callers compare text values instead of testing a
	 * flag.
	 */
	public String isBulkEditable;
	
	/**
	 * Child field descriptions of the same type, letting a field hold a nested group; null when
	 * none are given.
	 */
	public FormFieldProperties[] ffps;
	public String fieldMessage;
	
	public String title;
	public String rowClassName;
	
	/**
	 * The map parameter is raw-typed and is assigned without checking its entry types; passing
	 * null leaves defaultValues null, the same as not assigning it.
	 */
	public FormFieldProperties(String id, String name, String displayName, String inputType, String isBulkEditable, LinkedHashMap defaultValues)
	{
		this.id = id;
		this.name = name;
		this.displayName = displayName;
		this.inputType = inputType;
		if(defaultValues != null)
		this.defaultValues = defaultValues;
		this.ffps = null;
		this.isBulkEditable = isBulkEditable;
		this.fieldMessage = null;
	}
	
	/**
	 * Passing null for either the map or the nested array skips that assignment, so the field
	 * keeps its default of null.
	 */
	public FormFieldProperties(String id, String name, String displayName, String inputType, String isBulkEditable, LinkedHashMap defaultValues, FormFieldProperties[] ffps)
	{
		this.id = id;
		this.name = name;
		this.displayName = displayName;
		this.inputType = inputType;
		if(defaultValues != null)
		this.defaultValues = defaultValues;
		if(ffps != null)
		this.ffps = ffps;
		this.isBulkEditable = isBulkEditable;
		this.fieldMessage = null;
	}
	
	/**
	 * The message variant: defaultValues and ffps are set to null explicitly, and only here does
	 * fieldMessage take a caller's value.
	 */
	public FormFieldProperties(String id, String name, String displayName, String inputType, String isBulkEditable, String fieldMessage)
	{
		this.id = id;
		this.name = name;
		this.displayName = displayName;
		this.inputType = inputType;
		this.defaultValues = null;
		this.ffps = null;
		this.isBulkEditable = isBulkEditable;
		this.fieldMessage = fieldMessage;
	}
	
	public FormFieldProperties(String id, String name, String displayName, String inputType, String isBulkEditable)
	{
		this.id = id;
		this.name = name;
		this.displayName = displayName;
		this.inputType = inputType;
		this.defaultValues = null;
		this.ffps = null;
		this.isBulkEditable = isBulkEditable;
		this.fieldMessage = null;
	}
	
	public String getId()
	{
		return id;
	}
	
	public void setId(String id)
	{
		this.id = id;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getDisplayName()
	{
		return displayName;
	}
	
	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}
	
	public String getInputType()
	{
		return inputType;
	}
	
	public void setInputType(String inputType)
	{
		this.inputType = inputType;
	}
	
	public LinkedHashMap getDefaultValues()
	{
		return defaultValues;
	}
	
	public void setDefaultValues(LinkedHashMap defaultValues)
	{
		this.defaultValues = defaultValues;
	}
	
	public FormFieldProperties[] getFfps()
	{
		return ffps;
	}
	
	public void setFfps(FormFieldProperties[] ffps)
	{
		this.ffps = ffps;
	}
	
	public String getIsBulkEditable()
	{
		return isBulkEditable;
	}
	
	public void setIsBulkEditable(String isBulkEditable)
	{
		this.isBulkEditable = isBulkEditable;
	}

	public String getFieldMessage() {
		return fieldMessage;
	}

	public void setFieldMessage(String fieldMessage) {
		this.fieldMessage = fieldMessage;
	}

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
    
    public String getRowClassName() {
        return rowClassName;
    }

    public void setRowClassName(String rowClassName) {
        this.rowClassName = rowClassName;
    }

}
