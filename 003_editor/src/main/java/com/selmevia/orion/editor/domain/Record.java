package com.selmevia.orion.editor.domain;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.Template.entityType;
import com.selmevia.orion.editor.domain.Template.fieldType;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.support.BaseXMLDoc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.xml.XMLSerializer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * An itemInfo document with a cursor, ePointer, on the current entity; most edit methods act on
 * the cursor's direct children.
 */
public class Record extends BaseXMLDoc {
	/**
	 * Static, so one flag is shared by every Record; addEntity and addField set it and nothing
	 * here clears it.
	 */
	protected static boolean modified = false;
	
	String id  = "";
	LunaCollectionId lunaCollectionId = null;
	Schema schema = null;
	Element ePointer = null;
	
	public static String ITEMINFO = "itemInfo";
	public static String RELATIONS = "relationships";
	public static String RELATIONSHIP = "relationship";
	public static String RELTYPE = "relType";
	public static String MEDIA = "media";
	public static final String ITEMID = "itemID";
    public static final String MEDIALIST = "mediaList";
    public static final String MEDIAID = "mediaId";
    public static final String BATCHID = "batchId";
	
	public enum INDEX_FIELD {
		MEDIAID, COMMIT;
		
		public String toString(){
			switch (this){
				case MEDIAID: return "mediaId"; 
				case COMMIT: return "commit"; 
				default: return null; 					
			}
		}
		
		/**
		 * Exact, case-sensitive match on "mediaId" or "commit"; null gives false.
		 */
		public static boolean isIndexField(String field){
			if(field != null){
				if(field.equals(MEDIAID.toString()) || field.equals(COMMIT.toString())){
					return true;
				}
			}
			return false;
		}
	};
	
	protected entityType type = entityType.Record;
	private boolean isDraft = false;
	
	/**
	 * Constructors:
	 * 1. Create empty record
	 * 2. create a new Entity within a record (1 entity)
	 * 3. create with a passed over DOm instance
	 
	 */
	/**
	 * The primary constructor: create a new record for this schema... 
	 * @param schema
	 * @throws Exception
	 */
	private Record(Schema schema, entityType type, String id, User user) throws Exception{
		lunaCollectionId = schema.getLunaCollectionId();
		this.id = id;
		this.schema = schema;
		this.type = type;;
		// Skeleton: itemID, collectionInfo, meta info, entityList and status "0". ePointer starts
		// at entityList, so the first entity added sits directly under it.
		xmlDoc = DocumentHelper.createDocument();
		xmlDoc.addElement(ITEMINFO);
		Element root = xmlDoc.getRootElement();
		root.addElement(ITEMID).setText(id);
		Element collectionInfo = root.addElement("collectionInfo");
		collectionInfo.addElement("uniqueCollectionId").setText(String.valueOf(lunaCollectionId.getUniqueCollectionId()));
		collectionInfo.addElement("collectionID").setText(lunaCollectionId.getCollectionId());
		collectionInfo.addElement("institutionID").setText(lunaCollectionId.getInstitutionId());
		setMetaInfo(user, "created");
		ePointer = root.addElement("entityList");
		root.addElement("status").setText("0");
	}
	/**
	 * This constructor is used when we are adding an entity to an existing Map
	 * @param schema
	 * @param entityName
	 * @param user
	 * @throws Exception
	 */
	public Record(Schema schema, entityType type, String entityName, String id, User user) throws Exception{
		this(schema, type, id, user);
		//plain records and blank entity names fall back to the primary entity
		if(type != entityType.Record && !StringUtils.isEmpty(entityName.trim())){
			addEntity(entityName);
		}else{
			addEntity(schema.getTemplate().getPrimaryEntityName());
		}
	}

	/**
	 * This passes over an existing entity element into the new record
	 * @param schema
	 * @param entity
	 * @param user
	 * @throws Exception
	 */
	public Record(Schema schema, entityType type, Element entity, String id, User user) throws Exception{
		this(schema, type, id, user);
		// dom4j needs the element free of its old parent before adding it. The pointer stays on
		// entityList, not on the moved entity.
		entity.detach();
		ePointer.add(entity);
	}
	public Record(Schema schema, String id, User user) throws Exception{
		this(schema, entityType.Record, id, user);
	}
	/**
	 * Create a new record out of an existing XML Document... DANGER: NO VALIDATION FOR CORRECTNESS IS DONE
	 * @param schema
	 * @param id
	 * @param record
	 */
	public Record(Schema schema, String id, Document record) {
		this(schema, id, record, entityType.Record);
	}
	/**
	 * The root may lack entityList, in which case the pointer rests on the root element.
	 * lunaCollectionId stays null here.
	 */
	public Record(Schema schema, String id, Document record, entityType type) {
		this.id = id;
		this.schema = schema;
		xmlDoc = record;
		this.type = type;
		ePointer = xmlDoc.getRootElement();
		if(ePointer.element("entityList") != null)
			ePointer = ePointer.element("entityList");
	}
	public Document getDocument(){
		return xmlDoc;
	}
	public String getId(){
		return id;
	}
	
	
	/**
	 * Stops at the first failing value and throws; returns true only when every value passes.
	 * Every schema field is matched by name anywhere in the record.
	 */
	public boolean validate( Editor e ) throws Exception{
		//loop through the schema fields, then validate all values of each field in the record
		for(Element se: (List<Element>)(List) schema.getDocument().selectNodes("//descendant-or-self::field")){
			String name = se.attributeValue("name");
			for(Element el:(List<Element>)(List) xmlDoc.selectNodes("//descendant-or-self::field[@name='" +  name+"']")){
				List<Element> vals = el.elements("value");
				for(int vi = 0; vi < Math.max(1, vals.size()); vi++){
				String val = vals.isEmpty() ? null : vals.get(vi).getText();
				// The stored type is upper-cased to match the enum constant; an unknown type makes
				// valueOf throw IllegalArgumentException.
				Template.fieldType fType = Template.fieldType.valueOf(                                                   se.attributeValue("fType").toUpperCase());
				
				if(!Template.fieldType.validate(fType,val)){
					throw new Exception("Field " +  se.attributeValue("name") + "(" + se.attributeValue("fType") + ")" + " has an invalid value " + el.elementText("value"));					
				}
			
				if(se.element("validation") != null && se.element("validation").elements().size() > 0){
					Element validation = se.element("validation");
					// The required check runs before the others, so a blank required value reports
					// as missing.
					if(validation.elementText("is_required") != null && Boolean.parseBoolean(validation.elementText("is_required")) && StringUtils.isBlank(val)){							throw new Exception("Required field " + name +" is REQUIRED, but missing");
					}
					String regex = validation.elementText("regexp");
					String min_ = validation.elementText("min_length");
					String max_ = validation.elementText("max_length");
					String great_ = validation.elementText("greater_than");
					String less_ = validation.elementText("less_than");
					// String.matches needs the whole value to match the expression, not a part of
					// it.
					if(regex != null && StringUtils.isNotBlank(regex)){
						if(!val.matches(regex)){
							throw new Exception("Field " +  name +"[" + val+"]" + " does not match regular expression:" + regex);					
						}
					}
					// Limits are character counts; a non-numeric limit makes parseInt throw
					// NumberFormatException.
					if(StringUtils.isNotBlank(min_) && val.length() < Integer.parseInt(min_)){
						throw new Exception("Field " +  name +"[" + val+"]" + " must be at least " + min_ +" characters");				
					}
					if(StringUtils.isNotBlank(max_)  && val.length() > Integer.parseInt(max_)){
						throw new Exception("Field " +  name +"[" + val+"]" + " must be less than " + max_ +" characters");								}
					if(StringUtils.isNotBlank(great_)  && Template.fieldType.isGreaterThan(fType, great_, val)){
						throw new Exception("Field " +  name +"[" + val+"]" + " must be greater than " + great_);								
					}
					if(StringUtils.isNotBlank(less_)  && Template.fieldType.isLessThan(fType, less_, val)){
						throw new Exception("Field " +  name +"[" + val+"]" + " must be less than " + less_);								}
				}
				}
			}
		}
		return true;
	}
	/**
	 * Returns the first value of the template's title field found anywhere in the document. The
	 * fallback is "untitled", but "Untitled" when lookup throws.
	 */
	public String getTitle(){
		String titleField = schema.getTemplate().getTitleFieldName();
		
		try {
			Element t = (Element)xmlDoc.selectSingleNode("//descendant-or-self::field[@name='"+titleField+"']");
			if(t != null && t.element("value") != null && StringUtils.isNotBlank(t.elementText("value"))){
				return t.elementText("value");
			}else{
				return "untitled";
			}
		} catch (Exception e) {
			e.printStackTrace();
			return  "Untitled";
		}
		
	}
	
	/**
	 * DOM Manipulation methods:
	 */
	
	public String getCurrentEntity(){
		return ePointer.attributeValue("name");
	}
	
	/**
	 * Move up on DOM tree to the parent of the current entity
	 * @return 
	 */
	public String moveToParentEntity(){	
		if(ePointer.getName().equals("entityList")){
			moveToEntity(schema.getTemplate().getPrimaryEntityName());
			return getCurrentEntity();
		}
		while(! ePointer.getName().equals("entity"))
			ePointer = ePointer.getParent();// jump up to the enclosing entity
		ePointer = ePointer.getParent();
		while(! ePointer.getName().equals("entity")){
			if(ePointer.getName().equals("entityList")){
				moveToEntity(schema.getTemplate().getPrimaryEntityName());
				break;
			}else{					
				ePointer = ePointer.getParent();
			}
		}
		
		return getCurrentEntity();
	}
	
	/**
	 * Check if we can ADD an entity to this record...
	 * @param entity
	 * @return
	 */
	public boolean canAddEntity(String entity){
		try {
			// Any template error counts as "cannot add".
			return schema.getTemplate().canAddEntity(entity, ePointer );
		} catch (Exception e) {
			return false;
		}
	}
	public boolean canAddField(String field){
		try {
			return schema.getTemplate().canAddField(field, ePointer );
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Add an entity with an optional id below the current entity and move to it.
	 * @throws Exception 
	 */
	public void addEntity(String entity, String id_ ) throws Exception{
		if(schema.getTemplate().canAddEntity(entity, ePointer) ){
			ePointer = addElement("entity", entity);
			if(id_ != null && id_.length() > 0)
				ePointer.addAttribute("id",id_);
			
			ePointer.addAttribute("name", Template.cleanName(entity));
			modified=true;
		}else{
			throw(new Exception("cannot add entity " + entity + " in this entity " + getCurrentEntity()));
		}
	}
	
	/**
	 * Add an entity without an id.
	 * @throws Exception 
	 */
	public void addEntity(String entity ) throws Exception{
		addEntity(entity, null);
	}
	/**
	 * remove the current entity and move to it's parent.
	 * @throws Exception 
	 */
	public boolean removeCurrentEntity() throws Exception{
		Element parent = ePointer.getParent();
		if(ePointer != null){
			ePointer.detach();
			ePointer = parent;
			return true;
		}
		return false;
	}
	/**
	 * add single valued field to element OR a value to a repeatable element. 
	 * @param name
	 * @param value
	 * @throws Exception 
	 */
	public void addField(String name, String value)throws Exception{
		//only add if not blank
		Vector<String> v = new Vector<String>();
		if(StringUtils.isNotBlank(value)){	
			v.add(value);
			
			addField(
					Template.cleanName(name),
					v
			);	
		}
	}
	
	
	/**
	 * Only direct children of the current entity, compared case-insensitively; first match wins.
	 */
	private Element getField(String name){
		logger.debug("looking for [" + name + "] in : " + ePointer.attributeValue("name"));
		for(Element v:ePointer.elements("field")){
			if( v.attributeValue("name").equalsIgnoreCase(name)){
				return v;
			}
		}
		return null;
	}

	/**
	 * An existing field gets the values appended, with duplicates kept; otherwise a new field is
	 * placed in template order.
	 */
	public void addField(String name, Vector<String> values)throws Exception{
		boolean added = false;
		//only add fields the template allows in the current entity
		if(schema.getTemplate().canAddField(name, ePointer) ){
			
			modified=true;
			Element v = getField(name);
			if(v != null){
				for(String val: values){
					v.addElement("value").setText(val);
				}
			}else{
				v = addElement("field", name);
				v.addAttribute("name", name);
				for(String val: values){
					v.addElement("value").setText(val);
				}
			}
		}else{
			throw(new Exception("cannot add field " + name + " in this entity " + getCurrentEntity()));
		}
	}
	
	/**
	 * Inserts the new child where the template orders it rather than at the end. Example: template
	 * subfields [a, b, c], adding "b" gives previousChildren [a, b]; existing children named a, a,
	 * b, c count 3, so the new one goes after the last b and before c. An unknown name collects
	 * every subfield and lands after all known children; no matching template entity means index
	 * 0.
	 */
	private Element addElement(String elementType, String name){
		Element newElement = null;
		List<Element> elements = ePointer.elements();
		
		if(elements != null && elements.size() > 0){
			String parentElement = ePointer.attributeValue("name");
			
			Entity parent = Entity.getEntity(schema.getTemplate().getPrimaryEntity(), parentElement);

			List<String> previousChildren = new ArrayList<String>();
			if(parent != null){
				for(Object child : parent.getSubFields()){
					String thisFieldName = null;
					
					if(child instanceof Field)	thisFieldName = ((Field)child).getName();
					else						thisFieldName = ((Entity)child).getName();
					
					if(!name.equals(thisFieldName)){
						previousChildren.add(thisFieldName);
						continue;
					}
					previousChildren.add(name);
					break;
				}
			}
			
			int i=0;
			if(!previousChildren.isEmpty()){
				for(Element element : elements){
					//Count the children
					if(previousChildren.contains(element.attributeValue("name"))){
						i++;
					}
				}
			}
			
			// dom4j refuses to add a node that already has a parent, so the element is created
			// through ePointer, detached, then inserted at index i into the live content list.
			newElement = ePointer.addElement(elementType);
			newElement.detach();
			elements.add(i,newElement);
		}else{
			newElement = ePointer.addElement(elementType);
		}
		
        return newElement;
	}

	/**
	 * Removes every direct-child field with this name, case-insensitively.
	 */
	public void removeField(String name){
		for(Element v:ePointer.elements("field")){
			if( v.attributeValue("name").equalsIgnoreCase(name)){
				v.detach();
			}
		}
	}
	
	/**
	 * remove a field with an associated value. if this is the last remaining value, then the field element should be removed in toto. 
	 * @param name
	 * @param value
	 */
	public void removeField(String name, String value){
		Vector<String> v = new Vector<String>();
		v.add(value);
		removeField(name, v);
	}
	/**
	 * remove a field with SOME associated values. if ther are no remaining values, then the field element should be removed in toto. 
	 * @param name
	 * @param values
	 */
	public void removeField(String name, Vector<String> values){
		boolean added = false;
		Vector<String> rvals = (Vector<String>) values.clone();
		for(Element v:ePointer.elements("field")){
			if( v.attributeValue("name").equalsIgnoreCase(name)){
				for(Element cval:v.elements("value")){
					if(rvals.contains(cval.getText())){
						rvals.remove(cval.getText());
						cval.detach();							
					}
				}
			}
			// Any field of the current entity left with no value elements is dropped, not only the
			// named one.
			if(v.elements("value").size() == 0)
				v.detach();							
		}
		
	}

	
	public void moveToPrimaryEntity(){
		moveToEntity(schema.getTemplate().getPrimaryEntityName());
	}
	
	
	/**
	 * Searches the whole document, case-insensitively; with several matches the last one in
	 * document order wins. The pointer stays put when nothing matches.
	 */
	public boolean moveToEntity(String primaryEntityName){
		 
		boolean found = false;
		for(Element entity:(List<Element>)(List) xmlDoc.selectNodes("//descendant-or-self::entity")){
			String eName = entity.attributeValue("name");
			if(eName != null && eName.equalsIgnoreCase(primaryEntityName)){
				ePointer = entity;
				found = true;
			}
		}
		
		return found;
	}
	
	public JSONObject entityToJSON(Editor editor, Entity entityField, boolean isRootField, User user){
		
		JSONObject js = new JSONObject();
		js.accumulate("name", entityField.getName());
		js.accumulate("collapsible", false);
		js.accumulate("collapsed", false);
		js.accumulate("startOpen:", true);
		js.accumulate("type", "group");
		JSONArray jsa = new JSONArray();
		//add a hidden id field if the entity carries an id
		if(moveToEntity(entityField.getName()) && ePointer.attributeValue("id") != null){
			Field f = new Field("", "@id","", fieldType.HIDDEN);
			jsa.add(f.toJSONFormObject(editor, schema, user));
		}
		
		//get each item in the entity list  
		for(Object entityChild: entityField.getSubFields()){
			if(entityChild instanceof Field){
				jsa.add(((Field)entityChild).toJSONFormObject( editor, schema, user));				
			}else if(entityChild instanceof Entity){
				JSONObject jsf = new JSONObject();
				jsf.accumulate("type", "list");
				jsf.accumulate("useButtons", "true");
				jsf.accumulate("label", ((Entity)entityChild).getDisplay());
				jsf.accumulate("name", ((Entity)entityChild).getName());
				jsf.accumulate("sortable", true);
				jsf.accumulate("startOpen", true);
				jsf.accumulate("elementType", entityToJSON(editor, (Entity)entityChild, false, user));
				jsa.add(jsf);
			}
		}
		
		//add the information to the object... 
		js.accumulate("fields", jsa);
		return js;
	}

	public String toXML(){
		return toXML(false);
		
	}
	
	
	public String toXML(boolean fakeForJS){
		
		//the xml document starts with : the entity list... which has a variable number of entities
 		// each entity has a variable number of relationships and a variable set of fields nested within. 
		// so when we replace the top level ("entityList") with the rootEntity name, we should be good to go!
		Document d  = (Document) getDocument().clone();
		d.getRootElement().element("entityList").setName("record");
		List<String> entityCount = new ArrayList<String>();
		ArrayList<String> seen = new ArrayList<String>();
		
		// The node list is fixed before the loop, so the empty siblings appended inside it are not
		// visited again.
		for(Element e:(List<Element>)(List)d.selectNodes("//descendant-or-self::entity")){
			
			Attribute nameAttribute = e.attribute("name");
		    if (nameAttribute != null) {
		        // they entity has an attribute "name" - we will use this as an index for data retrieval.
		        String nameValue = nameAttribute.getValue(); //name of the attribute
		        e.setName(nameValue);
			
				String entityPath = e.getParent().getUniquePath() + "/" + nameValue;
				
				// With fakeForJS, each non-primary entity path gets one extra empty sibling of the
				// same shape, with child names taken from its fields and rel* children skipped.
				// Entities at the same parent path share that one sibling.
				if(fakeForJS && !nameValue.equalsIgnoreCase(schema.getTemplate().getPrimaryEntityName())){
					if(! entityCount.contains(entityPath)){
						Element fake = e.getParent().addElement(nameValue);
						for(Element el: (ArrayList<Element>)e.elements()){
							if(el.getName().contains("rel"))
								continue;
							fake.addElement(el.attributeValue("name")).setText("");
						}
						fake.addAttribute("id", "");
						seen.add(nameValue);

					}
				}
				if(! entityCount.contains(entityPath)){
					entityCount.add(entityPath);					
				}

				//since we are going to be using jquery to deal with collapsable elements, we add an <id> to each entity
				if(e.attribute("id") == null){
					e.addAttribute("id", "");
				}
				
				nameAttribute.detach();
		    }
		}
		
		// now replace all "elements with attributes with elements containing (first child) values."
		for(Element e:(List<Element>)(List)d.selectNodes("//descendant-or-self::field")){
			if(e.attribute("name") != null){
				e.setName(e.attributeValue("name"));
				e.attribute("name").detach();
			}
		}
		
		return prettyPrintXML( d);
	}
	
	public String toJSON(){
		XMLSerializer xms = new XMLSerializer();
		JSONObject json = (JSONObject) xms.read(toXML(true));
		System.out.println(json.toString());
		return json.toString(1);
	}
	

	/**
	 * Leaves the pointer on the primary entity.
	 */
	public String toJSONForm(Editor e, String ajaxPath,User user){
		moveToPrimaryEntity();  //we start with the primary entity
		
		JSONObject	js = new JSONObject();
		js.accumulate("name", "form");
		js.accumulate("collapsible", false);
		js.accumulate("collapsed", false);
		
		//deal with entity fields
		String start = schema.getTemplate().getPrimaryEntityName();
		if(type != entityType.Record){
			start = getRootEntityName();
		}
		JSONArray jsf = new JSONArray();
		jsf.add(entityToJSON(e, type == entityType.Record ? schema.getTemplate().primaryEntity : Entity.getEntity(schema.getTemplate().getPrimaryEntity(), start), true, user));
		js.accumulate("fields", jsf);
		
		//turn into a string and strip the raw-value markers with their quotes
		String jsonForm = StringUtils.replace(js.toString(1), "%%RQ%%\"", "");
		jsonForm = StringUtils.replace(jsonForm, "\"%%RQ%%", "");
		return jsonForm;
	}

	/**
	 * getFields - the record's fields as JSON, or null if the record has no entity
	 * @return
	 */
	public JSONArray getFields(){	
		
		if (isEmpty()) {
			return null;
		}
		
		XMLSerializer xms = new XMLSerializer();
		JSONObject json = (JSONObject) xms.read(toXML(false));
		return  json.getJSONArray("record");
		
		
	}

	/**
	 * Call only on a non-empty record; getFields returns null otherwise.
	 */
	public JSONObject getFieldsDisplayMap(){
		JSONObject fieldList = (JSONObject)getFields().get(0);
		return getSubFields(fieldList);
	}

	
	private JSONArray getSubFieldList(JSONArray fieldList) {
		
		JSONArray repeatedSubFields = new JSONArray();
		
		for(Object obj : fieldList) {
			if(obj instanceof JSONArray){
				repeatedSubFields.add(getSubFieldList((JSONArray) obj));
			}else{
				repeatedSubFields.add(getSubFields((JSONObject) obj));	
			}
		}
		
		return repeatedSubFields;
	}
	
	
	/**
	 * Keys are renamed to display names; field names take precedence over entity names, and entity
	 * values recurse. Keys known to neither, such as id, are dropped.
	 */
	private JSONObject getSubFields(JSONObject subFields){		
		JSONObject toReturn = new JSONObject();
		if(subFields != null){
			Iterator<?> fieldsIt = subFields.keys();
			while(fieldsIt.hasNext()){
				String fieldName = (String) fieldsIt.next();
				
				String displayName =  schema.getTemplate().getDisplayName(fieldName);
				
				Object jsonObj = subFields.get(fieldName);
				
				if(StringUtils.isEmpty(displayName)){
					displayName =  schema.getTemplate().getEntityDisplayName(fieldName);
					
					if(! StringUtils.isEmpty(displayName)){
					
						if(jsonObj instanceof JSONArray){
							
							JSONArray fieldArray = (JSONArray) subFields.get(fieldName);
							toReturn.put(displayName, getSubFieldList(fieldArray));
							
						}else{
							
							toReturn.put(displayName, getSubFields((JSONObject) jsonObj));
							
						}
					}
				}else{
					toReturn.put(displayName, jsonObj);					
				}
			}
		}
		
		return toReturn;
		
	}
	
	
	/**
	 * getRootEntityName - 
	 */
	public String getRootEntityName() {
		Element entity = getDocument().getRootElement().element("entityList").element("entity");
		if(entity == null){
			return null;
		}else{
			return entity.attributeValue("name");
		}
	}
	
	
	
	/**
	 * Substring replacement in every value of the named direct-child field; the name is cleaned
	 * first.
	 */
	public void replaceValue(String findFieldname, String findValue, String repValue){
		
		String findField = Template.cleanName(findFieldname);
		Element field = getField(findField);
		
		if(field != null  && field.elements().size() > 0){
			for(Element value:field.elements("value")){
				if(value.getText().contains(findValue)){
					value.setText(StringUtils.replace(value.getText(), findValue, repValue));
				}
			}
		}
	}
	
	public void addOrReplaceValue(String findField, String repValue){
		
		Element field = getField(findField);
		if(field == null){
			// Template refusals are logged, not thrown.
			try {
				addField(findField, repValue);
			} catch (Exception ex) {
				logger.error("addOrReplaceValue", ex);
			}
		}else{
			for(Element value:field.elements("value")){
				value.setText(repValue);
			}
		}
	}
	
	/**
	 * Retrieves all mapped medias [mediaId]'s. if no mediaId is found to be mapped, then 'null' is returned.
	 * @return
	 */
    public List<String> getMappedMedias() {
    	List<String> mediaIds = null;
    	Element mediaListElement = getDocument().getRootElement().element(MEDIALIST);
        if (mediaListElement == null || !mediaListElement.hasContent()) {     
            return mediaIds;
        }
        List<Element> mediaElements = mediaListElement.elements(MEDIAID);
        if (mediaElements == null) {
        	return mediaIds;
        }
        mediaIds = new ArrayList<String>();
        for (int i=mediaElements.size()-1; i >= 0; i--) {
        	Element mediaElement = mediaElements.get(i);
        	mediaIds.add(mediaElement.getText());
        }
    	return mediaIds;
    }
    
    /**
     * mediaList is created on first use; duplicates are not checked, and the result is always
     * true.
     */
    public boolean addMedia(long mediaId) {
        boolean isAdded = false;
        Element mediaListElement = getDocument().getRootElement().element(MEDIALIST);
        if (mediaListElement == null) {
        	mediaListElement = getDocument().getRootElement().addElement(MEDIALIST);
        } 
        mediaListElement.addElement(MEDIAID).setText(String.valueOf(mediaId));
        isAdded = true;
        return isAdded;
    }
    
    /**
     * Removes only the last-added matching entry; earlier duplicates stay.
     */
    public boolean removeMedia(long mediaId) {
        boolean isRemoved = false;
    	Element mediaListElement = getDocument().getRootElement().element(MEDIALIST);
        if (mediaListElement == null) {
        	return isRemoved;
        }
        
        List<Element> mediaElements = mediaListElement.elements(MEDIAID);
        if (mediaElements == null) {
        	return isRemoved;
        }

        for (int i=mediaElements.size()-1; i >= 0 && !isRemoved; i--) {
        	Element mediaElement = mediaElements.get(i);
        	if (mediaElement.getText().equals(String.valueOf(mediaId))) {
        		mediaElement.detach();
        		isRemoved = true;	
        	}
        }
        return isRemoved;
    }
    
    /**
     * The copy gets id "new" and status "0", and its mediaList is dropped unless
     * includeMediaMapping is set.
     */
    public Record cloneRecord(Schema schema, boolean includeMediaMapping) {
    	Record clonedRecord = new Record(this.schema, "new", (Document) getDocument().clone());
    	clonedRecord.setStatus("0");
    	
    	if (!includeMediaMapping) {
    		Element mediaListNode = clonedRecord.getDocument().getRootElement().element(Record.MEDIALIST);
    		if (mediaListNode != null) {
    			mediaListNode.detach();
    		}
    	}
    	return clonedRecord;
    }

    /**
     * compareFields - compare the fields of this record with those of another record
     * @param compareRecord
     * @return
     */
	/** compareFields as Gson; the template is the one the records were made with. */
	public com.google.gson.JsonObject compareFieldsGson(Record compareRecord, Template template){
		JSONObject comparison = compareFields(compareRecord);
		return comparison == null ? null : com.google.gson.JsonParser.parseString(comparison.toString()).getAsJsonObject();
	}

	public JSONObject compareFields(Record compareRecord){
		
		JSONArray thisFieldsJson = getFields();
		JSONArray comparisonResult = null;
		JSONArray otherFieldsJson = null;
		
		if(compareRecord != null){
			otherFieldsJson = compareRecord.getFields();
		}
		
		if(thisFieldsJson != null && !thisFieldsJson.isEmpty() && thisFieldsJson.get(0) != null){
			comparisonResult = compareSubFields(thisFieldsJson,otherFieldsJson);
		}
		
		
		if(comparisonResult != null && comparisonResult.size() > 0){
			return comparisonResult.getJSONObject(0);
		}else{
			return null;
		}
	}
	
	/**
	 * Arrays are compared by position; an entry with no counterpart at the same index is compared
	 * against null.
	 */
	private JSONArray compareSubFields(JSONArray thisFieldsArray, JSONArray otherFieldsArray)
	{
		JSONArray subFieldsResultArray = new JSONArray();
		int n = thisFieldsArray.size();
		
		for(int i=0; i < n; i++){
			
			JSONObject otherFieldMap = (otherFieldsArray != null && i < otherFieldsArray.size())?(JSONObject)otherFieldsArray.get(i):null;	
			JSONObject thisFieldMap  = (JSONObject)thisFieldsArray.get(i);
			
			subFieldsResultArray.add(compareFields(thisFieldMap, otherFieldMap));			
			
		}
		
		return subFieldsResultArray;
	}
	
	/**
	 * For each plain field this emits {displayName: this value, fieldName: other value}, plus
	 * "changes": "" when they differ. Matched keys are removed from otherFieldMap, so the caller's
	 * map is changed. Whatever remains in it is reported afterwards with "changes": "new".
	 */
	private JSONObject compareFields(JSONObject thisFieldMap, JSONObject otherFieldMap){
		
		JSONObject comparisonResult 		    = new JSONObject();
		JSONObject changeInfoJSON 	 			= new JSONObject();  
		changeInfoJSON.put("changes", "true");
		
		//First loop through the first [this] record and post difference from second [other] record
		List<String> fieldList = new ArrayList<String>(thisFieldMap.keySet());
		Iterator<String> fieldNames = fieldList.iterator();
		
		while(fieldNames.hasNext()){
			
			String fieldName = fieldNames.next();
			JSONArray thisFieldJsonArray = new JSONArray();			
			JSONObject fieldJsonObject = new JSONObject();
			String   displayName    =  schema.getTemplate().fieldNames.get(fieldName);
			
			if(StringUtils.isEmpty(displayName)){
				displayName =  schema.getTemplate().entityNames.get(fieldName);
				if(! StringUtils.isEmpty(displayName)){
					
					Object thisFieldValue = thisFieldMap.get(fieldName);
				
					if(thisFieldValue instanceof JSONArray){
					
						JSONArray subFieldsJsonArray = JSONArray.fromObject(thisFieldValue);
						JSONArray otherSubFieldsJsonArray = null;
						
						if(otherFieldMap != null && otherFieldMap.containsKey(fieldName)){
							otherSubFieldsJsonArray = JSONArray.fromObject(otherFieldMap.get(fieldName));
							otherFieldMap.remove(fieldName); //remove it from the other record in order to find mismatched fields
						}
						
						JSONArray subFieldsJson = compareSubFields(subFieldsJsonArray, otherSubFieldsJsonArray);
						
						if(! subFieldsJson.isEmpty()){
							comparisonResult.accumulate(StringUtils.isEmpty(displayName) ? fieldName : displayName , subFieldsJson);
						}
					}else if(thisFieldValue instanceof JSONObject){
						  
						comparisonResult.accumulate(displayName , 
								compareFields( (JSONObject)thisFieldValue, otherFieldMap == null ? null : (JSONObject) otherFieldMap.get(fieldName)));
						if(otherFieldMap != null){
							otherFieldMap.remove(fieldName); //remove it from the other record in order to find mismatched fields
						}

					}
					
				}
				
			}else{
				
				fieldJsonObject.put(StringUtils.isEmpty(displayName) ? fieldName : displayName, thisFieldMap.get(fieldName));
				
				if(otherFieldMap != null && otherFieldMap.containsKey(fieldName)){
					
					fieldJsonObject.put(fieldName, otherFieldMap.get(fieldName));
					
					if(!thisFieldMap.get(fieldName).equals(otherFieldMap.get(fieldName))){
						fieldJsonObject.put("changes", "");
					}
					
					otherFieldMap.remove(fieldName); //remove it from the other record in order to find mismatched fields
					fieldNames.remove();
				}
				thisFieldJsonArray.add(fieldJsonObject);
				comparisonResult.accumulate(StringUtils.isEmpty(displayName) ? fieldName : displayName , thisFieldJsonArray);
			}
		}
		
		//If anything left even after the removal of matched fields from otherFieldMap then post those fields as well
		if(otherFieldMap != null && !otherFieldMap.isEmpty()){
			
			fieldNames = otherFieldMap.keys();
			
			while(fieldNames.hasNext()){
				
				String fieldName = fieldNames.next();
				
				String   displayName    =  schema.getTemplate().fieldNames.get(fieldName);
				
				if(StringUtils.isEmpty(displayName)){
					displayName =  schema.getTemplate().entityNames.get(fieldName);
				}
				
				JSONArray thisFieldJsonArray = new JSONArray();			
				JSONObject fieldJsonObject = new JSONObject();
				fieldJsonObject.put(StringUtils.isEmpty(displayName) ? fieldName : displayName, otherFieldMap.get(fieldName));
				fieldJsonObject.put("changes", "new");
				thisFieldJsonArray.add(fieldJsonObject);
				comparisonResult.accumulate(StringUtils.isEmpty(displayName) ? fieldName : displayName , thisFieldJsonArray);
			}
		}
		
		return comparisonResult;
	}
	
	
    /**
     * Each call appends another batchId element; always returns true.
     */
    public boolean addBatchId(long batchId) {
        boolean isAdded = false;
        Element root = xmlDoc.getRootElement();
        root.addElement(BATCHID).setText(String.valueOf(batchId));
        isAdded = true;
        return isAdded;
    }
	
	public entityType getType() {
		return type;
	}
	
	public boolean isDraft() {
		return isDraft;
	}

	/**
	 * Each call appends another commit element whose text is the opposite of isDraft.
	 */
	public void setDraft(boolean isDraft) {
		this.isDraft = isDraft;
		xmlDoc.getRootElement().addElement("commit").setText(String.valueOf(!isDraft));
	}
    
    /**
     * Assumes entityList exists; true when it holds no entity.
     */
    public boolean isEmpty(){
    	if(getDocument().getRootElement().element("entityList").element("entity") == null){
    		return true;
    	}else{
    		return false;
    	}
    }
    
	private static final Logger logger = Logger.getLogger(Record.class);
	
	
}
