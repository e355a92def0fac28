/*
 * Describes one field of an entity template: its name, type, display text, viewer flags and two
 * string maps, validation (is_required, category) and mappings (regexp, lengths, bounds). A field
 * is read from a field XML element or built from names, is written back to XML by getElement, and
 * is turned by toJSONFormObject into a JSON config for a form widget. toJSONFormObject may load a
 * Category through the Editor so that the field becomes a select or a menu.
 */
package com.selmevia.orion.editor.domain;

import java.util.HashMap;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Field {

  private static final Logger log = Logger.getLogger(Field.class);

  /**
   * A single element is kept and rebuilt by each getElement call, so a reference returned earlier
   * changes when getElement runs again.
   */
  Element e = DocumentHelper.createElement("field");
  String name;
  private String display;
  private Template.fieldType fieldType;
  private Template.textBoxType textBoxType;
  /**
   * Holds is_required plus any children of the validation element; the key category names a
   * Category to load in toJSONFormObject.
   */
  private HashMap<String, String> validation = new HashMap<String, String>();
  private HashMap<String, String> mappings = new HashMap<String, String>();
  private String comment;
  private boolean isTitle;
  private boolean isLUNAViewerEnabled;
  private boolean isLUNAViewerSearchable;
  private boolean isLUNAViewerSortable;
  private boolean autocomplete;
  private String defaultValue;
  private String entityName;

  public Field(String entityName, Element e) {
    this.setEntityName(entityName);
    setName(e.attributeValue("name"));
    final Template.fieldType previousFieldType = this.fieldType;
    // fType is required and is trimmed and upper-cased, so " text " is looked up as TEXT; a
    // missing attribute throws NullPointerException and an unknown name throws
    // IllegalArgumentException.
    this.setFieldType(Template.fieldType.valueOf(e.attributeValue("fType").trim().toUpperCase()));
    this.setTextBoxType(e.elementText("text_box_type"));
    this.setDisplay(e.elementText("display_name"));
    this.setComment(e.elementText("description"));
    // Boolean.valueOf gives false for a missing element or for any text other than true in any
    // case.
    this.setIsTitle(Boolean.valueOf(e.elementText("is_title")));
    this.setIsLUNAViewerEnabled(Boolean.valueOf(e.elementText("display")));
    this.setIsLUNASearchable(Boolean.valueOf(e.elementText("searchable")));
    this.setIsLUNASortable(Boolean.valueOf(e.elementText("sortable")));
    if (e.element("validation") != null){
      for (Element v : (List<Element>) e.element("validation").elements()) {
            this.validation.put(v.getName(), v.getTextTrim());
      }
    }

    // Runs after the validation loop, so the is_required element overrides an is_required child of
    // validation, and every parsed field has at least this one validation entry.
    this.required(Boolean.valueOf(e.elementText("is_required")));
      if (e.element("mappings") != null){
        for (Element m : (List<Element>) e.element("mappings").elements()) {
            this.mappings.put(m.getName(), m.getTextTrim());
      }
    }



  }

  /**
   * Leaves textBoxType unset, so getTextBoxType falls back to the field type name, and validation
   * stays empty until required is called.
   */
  public Field(String entityName, String field, String display, Template.fieldType type) {
    this.display = display;
    this.fieldType = type;
    if (this.validation == null) {
      this.validation = new HashMap<String, String>();
    }
    this.entityName = entityName;
    this.name = field;

  }

  public String getDisplay() {
    return display;
  }

  public void setDisplay(String display) {
    this.display = display;
  }

  public Element getElement() {
    // Clearing first stops children from piling up across calls, and addAttribute replaces the
    // existing name and fType values.
    e.clearContent();
    e.addAttribute("name", getName());
    e.addAttribute("fType", getFieldType().toString());
    e.addElement("display_name").setText(getDisplay());
    e.addElement("description").setText(getComment());
    e.addElement("is_title").setText(Boolean.toString(this.isTitle));
    e.addElement("autocomplete").setText(Boolean.toString(this.autocomplete));
    if (this.textBoxType != null) {
      e.addElement("text_box_type").setText(this.textBoxType.name());
    }
    e.addElement("display").setText(Boolean.toString(this.isLUNAViewerEnabled));
    e.addElement("searchable").setText(Boolean.toString(this.isLUNAViewerSearchable));
    e.addElement("sortable").setText(Boolean.toString(this.isLUNAViewerSortable));
    e.addElement("is_required").setText(Boolean.toString(isRequired()));
    Element val = e.addElement("validation");
    Element map = e.addElement("mappings");




    if (e.element("validation") != null){
        // Writes one child per map entry, named by its key, so keys must be valid XML names; with
        // a HashMap the child order is unpredictable.
        for (String v : this.validation.keySet()) {
            val.addElement(v).setText(this.validation.get(v));
        }
    }
   if (e.element("mappings") != null){
        for(String m: this.mappings.keySet()){
            map.addElement(m).setText(this.mappings.get(m));
        }
    }
    return e;
  }

  public JSONObject toJSONFormObject(com.selmevia.orion.editor.domain.service.Editor editor, Schema schemaObj,
      com.selmevia.insight.core.domain.User userObj) {
    JSONObject jsf = new JSONObject();
    jsf.accumulate("label", getDisplay());
    jsf.accumulate("name", getName(true));
    // Type starts as the lower-cased text box type and is replaced below for category and
    // autocomplete fields.
    jsf.accumulate("type", this.getTextBoxType().toLowerCase());
    jsf.accumulate("rows", 1);
    jsf.accumulate("showMsg", true);
    String description = null;
    if (!StringUtils.isEmpty(getComment())) {
      description = getComment();
    }

    // The @id field returns only label, name, type, rows and showMsg, before description,
    // validation or the default value are added.
    if (name.equals("@id")) {
      return jsf;
    }
    // Fields read from XML always reach this branch because the constructor stores is_required;
    // mapping limits are sent only from inside it.
    if (validation.size() > 0) {
      jsf.accumulate("required", isRequired());
      if (isRequired()) {
        // With the comment "Year of print", a required field gets the description " *This field is
        // required. Year of print".
        description = " *This field is required. " + (StringUtils.isEmpty(description) ? "" : description);
      }
      if (validation.containsKey("category")) {
        Category cat;
        try {
          cat = editor.getCategory(schemaObj.getLunaCollectionId(), validation.get("category"), userObj, -1);
          // json-lib accumulate on an existing key turns the value into an array, so type is
          // removed before the new one is set.
          jsf.remove("type");
          if (cat.getType() != Category.type.HIERARCHY) {
            jsf.accumulate("type", "select");
            // A LIST category becomes a select with its values as a JSON string; a HIERARCHY
            // becomes a menu with the nested items.
            jsf.accumulate("selectValues", cat.toJSON());
          } else {
            jsf.accumulate("type", "menu");
            jsf.accumulate("menuItems", cat.toJSON());
          }
        } catch (Exception e) {
          log.error(e);
        }
      }
      if (!StringUtils.isEmpty(description)) {
        jsf.accumulate("description", description);
      }
      // Mapping values are passed on as strings under the widget's names: min_length as minLength,
      // max_length as maxLength, greater_than as min and less_than as max.
      if (mappings.containsKey("regexp")) {
        jsf.accumulate("regexp", mappings.get("regexp"));
      }
      if (mappings.containsKey("min_length")) {
        jsf.accumulate("minLength", mappings.get("min_length"));
      }
      if (mappings.containsKey("max_length")) {
        jsf.accumulate("maxLength", mappings.get("max_length"));
      }
      if (mappings.containsKey("greater_than")) {
        jsf.accumulate("min", mappings.get("greater_than"));
      }
      if (mappings.containsKey("less_than")) {
        jsf.accumulate("max", mappings.get("less_than"));
      }
    }

    // Autocomplete replaces any type set above, including a category select.
    if (isAutocomplete()) {
      jsf.remove("type");
      jsf.accumulate("type", "autocomplete");

      String epart = "";
      if (entityName != null) {
        epart = "/" + entityName;
      }

      // The URL is built from the collection id, the entity when one is set and the raw field
      // name; for example, entity book and name title give
      // .../autosuggest/<collection>/book/title. The %%RQ%% markers wrap the script text.
      jsf.accumulate("datasource", "%%RQ%%new YAHOO.util.ScriptNodeDataSource('/editor/e/autosuggest/" + schemaObj.getLunaCollectionId() + epart + "/" + name + "')" + "%%RQ%%");
      jsf.accumulate("returnValue", "function(oResultItem) { var post = oResultItem[0]; return post;}");

      JSONObject jsr = new JSONObject();
      jsr.accumulate("scriptCallbackParam", "callback");

      JSONObject jss = new JSONObject();
      JSONArray flds = new JSONArray();
      flds.add("t");
      flds.add("c");

      // Each result row has the fields t and c under results, and formatResult below shows a row
      // as "t (c)".
      jss.accumulate("fields", flds);
      jss.accumulate("resultsList", "results");
      jsr.accumulate("responseSchema", jss);
      jsf.accumulate("datasourceParameters", jsr);

      JSONObject jsa = new JSONObject();
       jsa.accumulate("forceSelection", true);
      // The request sends ?prefix= with the typed text, only after two characters, shows at most
      // 50 matches and forces a choice from them.
      jsa.accumulate("minQueryLength", 2);
      jsa.accumulate("maxResultsDisplayed", 50);
      jsa.accumulate("generateRequest", "function(sQuery) { return \"?prefix=\"+sQuery}");
      jsa.accumulate("formatResult", "function(oResultItem, sQuery) { return oResultItem[0] + \" (\" + oResultItem[1] + \")\";}");


      jsf.accumulate("autoComp", jsa);
    }
    // The default value is added last, and only when it is non-empty.
    if (!StringUtils.isEmpty(getDefaultValue())) {
      jsf.accumulate("value", getDefaultValue());
    }
    return jsf;
  }

  public Template.fieldType getFieldType() {
    return fieldType;
  }

  public void setFieldType(Template.fieldType fieldType) {
    this.fieldType = fieldType;
  }

  // - TEXT BOX TYPE -----------------------------------------------------------------------------

  public String getTextBoxType() {
    // Uses the text box type's own string when one is set, otherwise the field type name, so a
    // null fieldType here throws.
    if (this.textBoxType != null && this.textBoxType.getTextBoxType() != null) {
      return this.textBoxType.getTextBoxType();
    }
    return this.fieldType.toString();
  }

  public void setTextBoxType(String textboxTypeStr) {
    // Null or blank input keeps the current value, and an unknown name throws
    // IllegalArgumentException.
    if (StringUtils.isNotEmpty(textboxTypeStr)) {
      this.textBoxType = Template.textBoxType.valueOf(textboxTypeStr.trim().toUpperCase());
    }
  }


  public String getName() {
    return getName(false);
  }

  public String getName(boolean clean) {
    if (clean)
      return Template.cleanName(name);
    return name;

  }

  public void setName(String name) {
    this.name = name;
  }

  public void required(boolean req) {
    // Stored in validation as the string true or false, so getElement writes it out with the other
    // validation entries.
    validation.put("is_required", Boolean.toString(req));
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

  public boolean isRequired() {
    if (validation != null) {
      if (validation.containsKey("is_required")) {
        // Only text equal to true, ignoring case, counts; a null map or a missing key gives false.
        return Boolean.parseBoolean(validation.get("is_required"));
      }
    }
    return false;
  }

  public boolean isAutocomplete() {
    // Decided only by the text box type being AUTOCOMPLETE.
    return this.textBoxType == Template.textBoxType.AUTOCOMPLETE;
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
