/*
 * Holds a named tree node whose subFields list mixes Field leaves and nested Entity children. It
 * can flatten that tree into ordered name-to-display maps or search it by name. Each walk goes
 * through subFields depth first and in list order, and hasChildren treats a null list the same as
 * an empty one.
 */
package com.selmevia.orion.editor.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Entity {
	private String name;
	private String display;
	private String parent;
	private String id;
	private String type;
	private List<Object> subFields;
	
	/**
	 * Returns null, not an empty map, when there are no subFields. Otherwise it returns a
	 * LinkedHashMap in subFields order; a later field with an earlier field's name overwrites the
	 * display value but keeps the earlier position.
	 */
	public HashMap<String, String> getFieldDisplayMap(boolean includeDescendants){
		HashMap<String, String> fieldMap=null;
		if(this.hasChildren()){
			fieldMap= new LinkedHashMap<String, String>();
			for(Object child: subFields){
				if(child instanceof Field){
					fieldMap.put(((Field)child).getName(), ((Field)child).getDisplay());
		        } 
				else if(child instanceof Entity && includeDescendants){
					  // Descendants are always asked with true, so the whole subtree is flattened;
					  // a childless descendant returns null and is skipped.
					  Map descendantFieldMap = ((Entity)child).getFieldDisplayMap(true);
		                if(descendantFieldMap != null)
		                    fieldMap.putAll(descendantFieldMap);	
		           }
			
			}
		}
		return fieldMap;
	}
	/**
	 * Never returns null: the entity itself is the first entry even with no children, and
	 * descendants follow depth first.
	 */
	public HashMap<String, String> getEntityDisplayMap(boolean includeDescendants){
		HashMap<String, String> entityMap = new LinkedHashMap<String, String>();
		entityMap.put(this.getName(), this.getDisplay());
		if(this.hasChildren()){
			for(Object child: subFields){
				if(child instanceof Entity && includeDescendants){
					Map descendantEntityMap = ((Entity)child).getEntityDisplayMap(includeDescendants);
		            if(descendantEntityMap != null)
		                entityMap.putAll(descendantEntityMap);
				}
			}
		}
		return entityMap;
	}
	public boolean hasChildren() {
		if(subFields==null || subFields.isEmpty())
			return false;
		return true;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDisplay() {
		return display;
	}
	public void setDisplay(String display) {
		this.display = display;
	}
	public String getParent() {
		return parent;
	}
	public void setParent(String parent) {
		this.parent = parent;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public List<Object> getSubFields() {
		return subFields;
	}
	public void setSubFields(List<Object> subFields) {
		this.subFields = subFields;
	}
	/**
	 * The list is created lazily, so an entity built without setSubFields can still take children.
	 */
	public void addSubField(Object subField) {
        if(this.subFields == null)
        	this.subFields = new ArrayList();
		this.subFields.add(subField);
	}
	
	
	/**
	 * Pre-order search that returns the first entity, parentElement included, whose name equals
	 * entityName, or null if none matches. A visited entity with a null name throws
	 * NullPointerException from equals.
	 */
	public static Entity getEntity(Entity parentElement, String entityName){
		Entity result=null;
		if(!parentElement.getName().equals(entityName)){
			if(parentElement.hasChildren())
			for(Object obj: parentElement.getSubFields()){
				if(obj instanceof Entity){
					result= getEntity((Entity)obj,entityName);
				}
				// Stops at the first subtree with a match, so later siblings are not searched.
				if(result!=null){
					return result;
				}
			}
		}else{
			result=parentElement;
		}
		return result;
	}
}
