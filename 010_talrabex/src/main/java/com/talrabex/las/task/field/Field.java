/*
 * Base class for a task's indicator fields. Each field holds an id, a name and a link back to its
 * owning Task. toStringArray turns an array of fields into their names.
 */
package com.talrabex.las.task.field;

import com.talrabex.las.task.Task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Base class for User's information indicator fields
 * 
 */
public abstract class Field implements Serializable {
	/**
	 * Generated serial version UID
	 */
	public static final long serialVersionUID = 4720L;
	
	protected Long id = null;
	protected String fieldName = "test";
	
	/**
	 * Because the field is transient, the parent is not serialized and is null after
	 * deserialization.
	 */
	protected transient Task parent = null;

	public Field() {
		super();
	}
	
	public Long getId() {
		return id;
	}
	public void setId(Long theId) {
		this.id = theId;
	}
	
	public void setParent(Task task) {
		parent = task;
	}
	
	public Task getParent() {
		return parent;
	}
	
	public String getFieldName() {
		return fieldName;
	}
	
	public void setFieldName(String theFieldName) {
		this.fieldName = theFieldName;
	}
	
	
	//
	// Translate fields to an array of strings
	//
	public static  String[] toStringArray(Field[] fields) {
		// An empty array returns null, not an empty array, and a null array throws
		// NullPointerException.
		String[] fieldArray = null;
		if (fields.length > 0) {
			List<String> fieldList = new ArrayList<String>();
		
			fieldArray = new String[fields.length];
			
			for (int i=0; i<fields.length; i++) {
				// Names keep their array order, so fields named "who" and "where" give {"who",
				// "where"}. A null element throws.
				fieldList.add(fields[i].getFieldName());
			}
			
			if (fieldList.size() > 0) {
				fieldArray = fieldList.toArray(new String[fieldList.size()]);
			}
		}
		
		return fieldArray;
	}
	
	
}
