/*
 * Models one form field of a template. The XML constructor reads a dom4j field element, getElement
 * writes the same data back into a reused element, and toJSONFormObject turns it into a form
 * definition for the editor page. Two string maps hold the rules: validation holds is_required and
 * other entries and decides whether form settings are emitted at all, while mappings supplies
 * regexp, length and range limits. The text box type, or the field type when none is set, picks
 * the widget, and an AUTOCOMPLETE text box type turns it into an autocomplete backed by a server
 * lookup.
 */
package com.selmevia.orion.editor.domain;

import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.service.Editor;

import java.util.HashMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Field
{
    //keep a persistent log instance for this class
    private static final Logger log = Logger.getLogger(Field.class);
    /**
     * There is one element per instance: getElement clears and refills it on each call and returns
     * this same object, so a caller holding an earlier result sees it change.
     */
    Element e = DocumentHelper.createElement("field");
    String name; //"name"
    private String display; //display_name
    private Template.fieldType fType; //fType
    private Template.textBoxType textBoxType;
    private HashMap<String, String> validation=new HashMap<String, String>();
    private HashMap<String, String> mappings=new HashMap<String, String>();
    
    private String comment;
    private boolean isTitle;
	private boolean isLUNAViewerEnabled;
	private boolean isLUNAViewerSearchable;
	private boolean isLUNAViewerSortable;
	private boolean autocomplete;
	private String defaultValue;
	private String entityName;
	
	/**
	 * The fType attribute must be present and must match a Template.fieldType name after trimming
	 * and upper-casing, or trim or valueOf throws. Missing boolean children read as false, because
	 * Boolean.valueOf(null) is false.
	 */
	public Field(String entityName, Element e){
		this.setEntityName(entityName);
		this.setName(e.attributeValue("name"));
		this.setFieldType(Template.fieldType.valueOf(e.attributeValue("fType").trim().toUpperCase()));
		this.setTextBoxType(e.elementText("text_box_type"));
		this.setDisplay(e.elementText("display_name"));
		this.setComment(e.elementText("description"));
		this.setIsTitle(Boolean.valueOf(e.elementText("is_title")));
		this.setIsLUNAViewerEnabled(Boolean.valueOf(e.elementText("display")));
		this.setIsLUNASearchable(Boolean.valueOf(e.elementText("searchable")));
		this.setIsLUNASortable(Boolean.valueOf(e.elementText("sortable")));
		if(e.element("validation")!=null){
			for(Element v: e.element("validation").elements()){
				this.validation.put(v.getName(), v.getTextTrim());
			}
		}
		// This runs after the validation children are copied, so the is_required element overrides
		// an is_required entry inside validation, and validation is never empty for a field built
		// from XML.
		this.required(Boolean.valueOf(e.elementText("is_required")));
		if(e.element("mappings")!=null){
				for(Element m: e.element("mappings").elements()){
					this.mappings.put(m.getName(), m.getTextTrim());
				}
		}
	}
	
	/**
	 * Leaves validation empty and every flag false. toJSONFormObject then emits no required flag,
	 * description or limits until required or setValidation fills the map.
	 */
	public Field(String entityName, String field, String display, Template.fieldType type){
	   	this.display=display;
	   	this.fType=type;
	   	if(validation==null)
	   		validation=new HashMap<String,String>();
	   	this.entityName=entityName;
	   	this.name=field;
    }

	public String getDisplay() {
		return display;
	}

	public void setDisplay(String display) {
		this.display = display;
	}

	public Element getElement(){
		// clearContent drops the children from the previous call; the name and fType attributes
		// stay, and addAttribute replaces their values.
		e.clearContent();
		e.addAttribute("name", this.getName());
  		e.addAttribute("fType", this.getFieldType().toString());
   		e.addElement("display_name").setText(this.getDisplay());
   		e.addElement("description").setText(this.getComment());
   		e.addElement("is_title").setText(Boolean.toString(this.isTitle));
   		e.addElement("autocomplete").setText(Boolean.toString(this.autocomplete));
   		if(this.textBoxType!=null){
   			e.addElement("text_box_type").setText(this.textBoxType.name());
   		}
   		e.addElement("display").setText(Boolean.toString(this.isLUNAViewerEnabled));
   		e.addElement("searchable").setText(Boolean.toString(this.isLUNAViewerSearchable));
   		e.addElement("sortable").setText(Boolean.toString(this.isLUNAViewerSortable));
   		// Because required stores is_required in the validation map, it is also written again as a
   		// child of validation below.
   		e.addElement("is_required").setText(Boolean.toString(this.isRequired()));
   		Element val = e.addElement("validation");
   		Element map = e.addElement("mappings");
   		if(e.element("validation")!=null){
   			for(String v: this.validation.keySet()){
   		    	val.addElement(v).setText(this.validation.get(v));
   			}
   		}
   		if(e.element("mappings")!=null){
   			for(String m: this.mappings.keySet()){
   				map.addElement(m).setText(this.mappings.get(m));
   			}
   		}
   		return e;
	}

	/**
	 * Builds the form definition of this field as JSON.
	 */
	  public JSONObject toJSONFormObject(Editor editor, Schema schema, User user){
		// In net.sf.json, accumulate turns a second value for an existing key into an array, which
		// is why type is removed before each replacement below.
		JSONObject jsf=new JSONObject();
		jsf.accumulate("label", getDisplay());
		jsf.accumulate("name", this.getName(true));
		jsf.accumulate("type", this.getTextBoxType().toLowerCase());
		jsf.accumulate("rows", 1);
		jsf.accumulate("showMsg", true);
		String description=null;
		if(!StringUtils.isEmpty(this.getComment())){
			description=this.getComment();
		}
		  // For the @id field the result stops at label, name, type, rows and showMsg.
		  if (!name.equals("@id")){ //the id field gets no form settings
			  // The required flag, description and limits are emitted only when validation has
			  // entries. An XML-built field always has is_required there, so this holds for it
			  // even when the field is optional.
			  if (validation.size()>0){
				  jsf.accumulate("required", isRequired());
				  if (isRequired()){
					  description= " *This field is required. "+(StringUtils.isEmpty(description)?"": description);
				  }					  
				  if(validation.containsKey("category")){
					  try{
						  // The lookup runs before type is removed, so if it throws, the error is
						  // logged and the original type stays. Hierarchy categories become a menu
						  // and all others a select list.
						  Category cat = editor.getCategory(schema.getLunaCollectionId(), validation.get("category"), user, -1);
						  jsf.remove("type");
						  if(cat.getType()!= Category.type.HIERARCHY){
							  jsf.accumulate("type", "select");
							  jsf.accumulate("selectValues", cat.toJSON());	
						  }else{
							  jsf.accumulate("type", "menu");
							  jsf.accumulate("menuItems", cat.toJSON());
						  }

					  } catch(Exception ex){
						 log.error(ex);
					  }
				  }
				 // The description is set only inside this block, so a field with empty validation
				 // never shows its comment.
				 if(!StringUtils.isEmpty(description))
					 jsf.accumulate("description", description);

				 // Mapping keys are renamed for the form: min_length to minLength, max_length to
				 // maxLength, greater_than to min and less_than to max. Values pass through as
				 // strings.
				 if(this.mappings.containsKey("regexp")){
					 jsf.accumulate("regexp", this.mappings.get("regexp"));
				 }
				 if(this.mappings.containsKey("min_length")){
					 jsf.accumulate("minLength", this.mappings.get("min_length"));
				 }
				 if(this.mappings.containsKey("max_length")){
					 jsf.accumulate("maxLength", this.mappings.get("max_length"));
				 }
				 if(this.mappings.containsKey("greater_than")){
					 jsf.accumulate("min", this.mappings.get("greater_than"));
				 }
				 if(this.mappings.containsKey("less_than")){
					 jsf.accumulate("max", this.mappings.get("less_than"));
				 }
			  }						  
			// Decided by textBoxType alone, not by the autocomplete flag that getElement writes.
			if (isAutocomplete()){//is an autocomplete field
				jsf.remove("type");
				jsf.accumulate("type", "autocomplete");
				String epart="";
				if(this.entityName!=null){
					epart="/"+this.entityName;
				}
				// The path uses the raw name, while the form name above is cleaned. For entityName
				// book and name title the path ends in /book/title; with no entity name that
				// segment is dropped.
				jsf.accumulate("datasource", "%%RQ%%new YAHOO.util.ScriptNodeDataSource('/editor/e/autosuggest/"+schema.getLunaCollectionId()+epart+"/"+this.name+"')"+"%%RQ%%");
				jsf.accumulate("returnValue", "function(oResultItem) { var post = oResultItem[0]; return post;}");
				JSONObject jsr=new JSONObject();
				jsr.accumulate("scriptCallbackParam", "callback");
				JSONObject jss=new JSONObject();
				//the t and c may need to dynamically change
				JSONArray flds=new JSONArray();
				flds.add("t");
				flds.add("c");
				jss.accumulate("fields", flds);
				jss.accumulate("resultsList", "results");
				jsr.accumulate("responseSchema", jss);
				jsf.accumulate("datasourceParameters", jsr);
				JSONObject jsa=new JSONObject();
				jsa.accumulate("forceSelection", true);
				// The request is sent as ?prefix= plus the typed text once two characters are
				// entered. At most 50 results are shown, each as first value (second value), and a
				// choice from the list is forced.
				jsa.accumulate("minQueryLength",2);
				jsa.accumulate("maxResultsDisplayed", 50);
				jsa.accumulate("generateRequest", "function(sQuery) { return \"?prefix=\"+sQuery}");
				jsa.accumulate("formatResult", "function(oResultItem, sQuery) { return oResultItem[0] + \" (\" + oResultItem[1] + \")\";}");
				jsf.accumulate("autoComp", jsa);
			}
			// Added last and only for a non-empty default, so an empty string gives no value key.
			if(!StringUtils.isEmpty(this.getDefaultValue())){
				jsf.accumulate("value", this.getDefaultValue());	
			}
		  }
		  return jsf;
	}
	  	  
	public Template.fieldType getFieldType() {
		return fType;
	}

	public void setFieldType(Template.fieldType type) {
		this.fType = type;
	}
	
	/**
	 * Falls back to the field type name when no text box type is set or it has no string.
	 * toJSONFormObject lower-cases whichever is returned, and a null fType with no text box type
	 * throws NullPointerException.
	 */
	public String getTextBoxType() {
		if (this.textBoxType!=null&&this.textBoxType.getTextBoxType()!=null){
			return this.textBoxType.getTextBoxType();
		}else{
			return this.fType.toString();
		}
		
	}

	/**
	 * Null or empty input leaves the current value as it is; an unknown name throws
	 * IllegalArgumentException from valueOf.
	 */
	public void setTextBoxType(String textbox_type) {
		if(org.apache.commons.lang.StringUtils.isNotEmpty(textbox_type)){
			this.textBoxType = Template.textBoxType.valueOf(textbox_type.trim().toUpperCase());
		}
	}


	public String getName() {
		return this.getName(false);
	}
	/**
	 * With clean set, the name goes through Template.cleanName. The form JSON uses the cleaned
	 * name, while getName() and getElement use the raw one.
	 */
	public String getName(boolean clean) {
		if(clean){
			return Template.cleanName(name);			
		}
		return name;
	}

	public void setName(String name){
		this.name=name;
	}
	/**
	 * Stored as a string in validation, which also makes the map non-empty and so turns on the
	 * form settings in toJSONFormObject.
	 */
	public void required(boolean req) {
		validation.put("is_required",Boolean.toString(req));
	}	
	

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public boolean isIsTitle() {
		return isTitle;
	}

	public void setIsTitle(boolean isTitle) {
		this.isTitle = isTitle;
	}

	public boolean isIsLUNAViewerEnabled() {
		return isLUNAViewerEnabled;
	}

	public void setIsLUNAViewerEnabled(boolean isLUNAViewerEnabled) {
		this.isLUNAViewerEnabled = isLUNAViewerEnabled;
	}

	public boolean isIsLUNASearchable() {
		return isLUNAViewerSearchable;
	}

	public void setIsLUNASearchable(boolean isLUNASearchable) {
		this.isLUNAViewerSearchable = isLUNASearchable;
	}

	public boolean isIsLUNASortable() {
		return isLUNAViewerSortable;
	}

	public void setIsLUNASortable(boolean isLUNASortable) {
		this.isLUNAViewerSortable = isLUNASortable;
	}

	public HashMap<String, String> getValidation() {
		return validation;
	}

	public void setValidation(HashMap<String, String> validation) {
		this.validation = validation;
	}
	
	/**
	 * False when validation was set to null, lacks is_required, or holds anything other than true
	 * (ignoring case).
	 */
	public boolean isRequired(){
		if (validation!=null){
			if (validation.containsKey("is_required")){
				return Boolean.parseBoolean(validation.get("is_required"));
			}
		}
		return false;
	}
	public boolean isAutocomplete() {
		return textBoxType== Template.textBoxType.AUTOCOMPLETE;
	}

	public HashMap<String, String> getMappings() {
		return mappings;
	}

	public void setMappings(HashMap<String, String> mappings) {
		this.mappings = mappings;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}
	
}
