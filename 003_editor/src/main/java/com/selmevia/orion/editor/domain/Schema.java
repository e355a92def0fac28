/*
 * Wraps a dom4j XML document, held in xmlDoc from BaseXMLDoc, that describes one collection: its
 * name, a collectionInfo block of settings, an indexProperty block of field roles and an entities
 * block. A schema is built in one of two ways: from an already loaded document, rebuilding a
 * Template from its entities, or from scratch out of a Collection and a given Template, copying
 * each setting into new elements. Afterwards, readers such as getTitleField query xmlDoc through
 * XPath, and the template can be swapped through the public field or setter.
 */
package com.selmevia.orion.editor.domain;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.orion.editor.support.BaseXMLDoc;
import com.selmevia.orion.editor.support.CollectionTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.tree.DefaultElement;

public class Schema extends BaseXMLDoc {

    /**
     * Tag names used both to build and to query the document; FIELD_NAME and PARAMNAME share the
     * value "name", so name elements appear under thumb_fields, sort_fields, parameter and the
     * root alike.
     */
    public final static String ROOT = "schema";
    public final static String COLLECTIONINFO = "collectionInfo";
    public final static String INDEXPROPERTY = "indexProperty";

    public final static String COLLECTIONTYPE = "collectionType";

    public final static String COLLECTIONNAME = "collectionName";

    public final static String UNIQUECOLLECTIONID = "uniqueCollectionId";
    public final static String COLLECTIONID = "collectionId";
    public final static String INSTITUTIONID = "institutionId";
    public final static String INTRODUCTIONTEXT = "introductionText";

    public final static String HEADERGRAPHICURL = "headerGraphicUrl";
    public final static String THEME = "theme";

    public final static String THUMB_FIELDS = "thumb_fields";
    public final static String SORT_FIELDS = "sort_fields";
    public final static String FIELD_NAME = "name";

    public final static String OAI_MAPPINGS = "oai_mappings";
    public final static String OAI_MAP = "oai_map";
    public final static String SRC_FIELD_NAME = "src_field_name";
    public final static String DC_FIELD_NAME = "dc_field_name";

    public final static String CANONICALSERVERADDRESS = "canonicalServerAddress";
    
    public final static String BUY_BUTTON = "buy_button";
    public final static String BASE_URL = "base_url";
    public final static String PARAMETER = "parameter";
    public final static String PARAMNAME = "name";
    public final static String PARAMVALUE = "value";

    public final static String IS_USER_DEFINED_FIELDS_DISPLAYED = "is_user_defined_fields_displayed";
    public final static String IS_USER_DEFINED_FIELDS_SEARCHABLE = "is_user_defined_fields_searchable";
    
    public final static String IS_EXIF_DISPLAYED = "is_exif_displayed";
    public final static String IS_EXIF_SEARCHABLE = "is_exif_searchable";
    	
    public final static String IS_IPTC_DISPLAYED = "is_iptc_displayed";
    public final static String IS_IPTC_SEARCHABLE = "is_iptc_searchable";
    
    public final static String IS_XMP_DISPLAYED = "is_xmp_displayed";
    public final static String IS_XMP_SEARCHABLE = "is_xmp_searchable";
    
    public final static String SUMMARY = "summary";
    public final static String TITLE = "title";
    public final static String WHAT = "what";
    public final static String WHERE = "where";
    public final static String WHO = "who";
    public final static String WHEN = "when";




    /**
     * Stays null when the first constructor gets a null document or the default collection id, so
     * callers must allow for a missing template.
     */
    public Template template= null;
    private LunaCollectionId lunaCollectionId=null;
    
    private static final Logger logger = Logger.getLogger(Schema.class);


    /**
     * A non-null fileXml is stored by reference as the schema's document, and lunaCollectionId
     * must then be non-null because equals is called on it; a null fileXml yields a freshly
     * created schema with no template.
     */
    public Schema(LunaCollectionId lunaCollectionId, Document fileXml) {
    	this.lunaCollectionId=lunaCollectionId;
        if(fileXml!=null)
        {
        xmlDoc=fileXml;
        // For the default collection id the document is kept but no Template is derived from it.
        if(!lunaCollectionId.equals(Collection.DEFAULT_LCID)) {
	        // The entities element is cloned so the template document gets a detached copy; if the
	        // document has no entities element, selectSingleNode returns null and this line throws
	        // NullPointerException.
	        Node entities = (Node) fileXml.selectSingleNode("//descendant-or-self::entities").clone();
	        Element primaryEntity = (Element) fileXml.selectSingleNode("//descendant-or-self::entities/entity");
	        Document templateXmlDoc = CollectionTools.getFullTemplateDoc((Element) entities);
	        template = new Template(templateXmlDoc);
        }
	    
        } else {
        	xmlDoc= CollectionTools.createNewSchema(lunaCollectionId);
	    }
    }

    /**
     * Every list and map getter of collection is iterated without a null check, so each must
     * return a non-null value, possibly empty.
     */
    public Schema(Collection collection, Template schemaTemplate) {
        this.lunaCollectionId=collection.getId();
        template = schemaTemplate;

        xmlDoc = CollectionTools.createNewSchema(collection.getId());

        // Relies on the newly created document containing a collectionInfo element; if none is
        // found, the next addElement call throws NullPointerException.
        Element collectionInfo= (Element)xmlDoc.selectSingleNode("//descendant-or-self::" + COLLECTIONINFO);

        collectionInfo.addElement(COLLECTIONNAME).setText(collection.getCollectionName());
        collectionInfo.addElement(INTRODUCTIONTEXT).setText(collection.getShortDescription());
        collectionInfo.addElement(HEADERGRAPHICURL).setText(collection.getHeaderGraphicUrl());
        collectionInfo.addElement(THEME).setText(collection.getTheme());
        collectionInfo.addElement(CANONICALSERVERADDRESS).setText(collection.getCanonicalServerAddress());
    	collectionInfo.addElement(COLLECTIONTYPE).setText(collection.getCollectionType());

        // Each wrapper is added even when empty; thumb fields ["a", "b"] give thumb_fields with
        // two name children, and an empty list gives an empty thumb_fields.
        Element thumbFields = DocumentHelper.createElement(THUMB_FIELDS);
        for(String fieldName : collection.getThumbFields()){
            thumbFields.addElement(FIELD_NAME).setText(fieldName);
        }
        Element sortFields = DocumentHelper.createElement(SORT_FIELDS);
        for(String fieldName : collection.getSortFields()){
            sortFields.addElement(FIELD_NAME).setText(fieldName);
        }
        collectionInfo.add(thumbFields);
        collectionInfo.add(sortFields);

        // One oai_map per source field: an entry "creator" -> ["dc:creator", "dc:contributor"]
        // becomes one src_field_name and two dc_field_name children; an empty map still adds an
        // empty oai_mappings.
        Element oaiMappings = DocumentHelper.createElement(OAI_MAPPINGS);
        Map<String, ArrayList<String>> oaiFieldMap = collection.getOaiFieldMap();
        for(Map.Entry<String,ArrayList<String>> entry : oaiFieldMap.entrySet()) {
            Element oaiMap = DocumentHelper.createElement(OAI_MAP);
            oaiMap.addElement(SRC_FIELD_NAME).setText(entry.getKey());
            List<String> dcFields = entry.getValue();
            for (String dcf : dcFields) {
                oaiMap.addElement(DC_FIELD_NAME).setText(dcf);
            }
            oaiMappings.add(oaiMap);
        }
        collectionInfo.add(oaiMappings);

        // The buy_button block is written only when the base URL has non-whitespace text; an empty
        // or whitespace-only URL drops its parameters as well.
        if (StringUtils.isNotBlank(collection.getBuyButtonBaseUrl())){
            Element buyButton = DocumentHelper.createElement(BUY_BUTTON);
            buyButton.addElement(BASE_URL).setText(collection.getBuyButtonBaseUrl());
            Map<String,String> buyButtonParams = collection.getBuyButtonParamMap();
            for(Map.Entry<String,String> entry : buyButtonParams.entrySet()){
                Element parameter = DocumentHelper.createElement(PARAMETER);
                parameter.addElement(PARAMNAME).setText(entry.getKey());
                parameter.addElement(PARAMVALUE).setText(entry.getValue());
                buyButton.add(parameter);
            }
            collectionInfo.add(buyButton);
        }
        
        // Boolean.toString stores each flag as the text "true" or "false".
        collectionInfo.addElement(IS_USER_DEFINED_FIELDS_DISPLAYED).setText(Boolean.toString(collection.getIsUserDefinedFieldsDisplayed()));
        collectionInfo.addElement(IS_USER_DEFINED_FIELDS_SEARCHABLE).setText(Boolean.toString(collection.getIsUserDefinedFieldsSearchable()));
        collectionInfo.addElement(IS_EXIF_DISPLAYED).setText(Boolean.toString(collection.getIsExifDisplayed()));
        collectionInfo.addElement(IS_EXIF_SEARCHABLE).setText(Boolean.toString(collection.getIsExifSearchable()));
        collectionInfo.addElement(IS_IPTC_DISPLAYED).setText(Boolean.toString(collection.getIsIptcDisplayed()));
        collectionInfo.addElement(IS_IPTC_SEARCHABLE).setText(Boolean.toString(collection.getIsIptcSearchable()));
        collectionInfo.addElement(IS_XMP_DISPLAYED).setText(Boolean.toString(collection.getIsXmpDisplayed()));
        collectionInfo.addElement(IS_XMP_SEARCHABLE).setText(Boolean.toString(collection.getIsXmpSearchable()));
        // A schema built from a Collection always starts with access level "private".
        collectionInfo.addElement("accessLevel").setText("private");


        // Exactly one title element is written, while the summary, what, when, where and who
        // elements repeat once per field, in that order.
        Element indexProperty = DocumentHelper.createElement(INDEXPROPERTY);
        indexProperty.addElement(TITLE).setText(collection.getTitleField());
        for(String fieldName : collection.getSummaryFields()){
            indexProperty.addElement(SUMMARY).setText(fieldName);
        }
        for(String fieldName : collection.getWhatFields()){
            indexProperty.addElement(WHAT).setText(fieldName);
        }
        for(String fieldName : collection.getWhenFields()){
            indexProperty.addElement(WHEN).setText(fieldName);
        }
        for(String fieldName : collection.getWhereFields()){
            indexProperty.addElement(WHERE).setText(fieldName);
        }
        for(String fieldName : collection.getWhoFields()){
            indexProperty.addElement(WHO).setText(fieldName);
        }


        // insert a name element just before collectionInfo
        List elements = xmlDoc.getRootElement().elements();
        // dom4j's elements() list is live, so inserting into it places nameEl in the document
        // right before collectionInfo; if collectionInfo is not a direct child of the root,
        // indexOf returns -1 and the add throws IndexOutOfBoundsException.
        DefaultElement nameEl = new DefaultElement(FIELD_NAME);
        nameEl.setText(collection.getCollectionName());
        elements.add(elements.indexOf(collectionInfo), nameEl);

        // Appended last at this point, so indexProperty follows collectionInfo and precedes the
        // entities added below.
        xmlDoc.getRootElement().add(indexProperty);

        // replace any existing entities with the template's entities
        if (xmlDoc.selectSingleNode("//descendant-or-self::entities") != null)
            xmlDoc.selectSingleNode("//descendant-or-self::entities").detach();
        // schemaTemplate must be non-null and contain an entities element; cloning keeps the
        // template's own document unchanged while the schema gets a separate copy.
        xmlDoc.getRootElement().add((Node) schemaTemplate.getDocument().selectSingleNode("//descendant-or-self::entities").clone());

    }
    
    public LunaCollectionId getLunaCollectionId() {
		return lunaCollectionId;
	}
    
    /**
     * Overrides only to delegate, so serialisation behaves exactly as in BaseXMLDoc.
     */
    @Override
    public String toXML() {
    	return super.toXML();
    }



	/** The title field named in indexProperty/title, or null. */
	public String getTitleField() {
		// The XPath matches the first indexProperty/title anywhere in the document, and trimToNull
		// maps empty or whitespace-only text to null as well.
		Node title = xmlDoc.selectSingleNode("//descendant-or-self::" + INDEXPROPERTY + "/" + TITLE);
		return title == null ? null : StringUtils.trimToNull(title.getText());
	}

	public Template getTemplate() {
		return template;
	}

	/**
	 * Replacing the template leaves the entities already copied into xmlDoc untouched, so the
	 * document and the template can then differ.
	 */
	public void setTemplate(Template template) {
		this.template = template;
	}




}
