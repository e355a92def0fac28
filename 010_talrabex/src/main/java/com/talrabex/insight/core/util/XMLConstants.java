/*
 * Holds the fixed strings for writing and reading XML documents: markup fragments, the DTD
 * directory and file name, and the element and attribute names for entity lists, field values,
 * related entities, media and collection info. Apart from NEW_LINE, every value is a compile-time
 * constant, so classes using them have it copied in and must be recompiled when a value changes.
 */
package com.talrabex.insight.core.util;

public interface XMLConstants
{
	public static final String DTD_FILE_DIRECTORY_NAME = "dtd";
	/**
	 * Declares only the XML version, with no encoding attribute.
	 */
	public static final String XML_HEADER_TAG = "<?xml version=\"1.0\"?>";
	public static final String START_TAG = "<";
	public static final String CLOSE_TAG_OPEN = "</";
	public static final String CLOSE_TAG = ">";
	/**
	 * Read once when the interface is initialised, from the JVM's line.separator property, falling
	 * back to "\n" if it is unset, so output built with it differs between platforms.
	 */
	public static final String NEW_LINE = System.getProperty("line.separator", "\n");

	/**
	 * Together with SYSTEM_ELEMENT and ENTITY_LIST_DTD this spells the parts of a declaration such
	 * as <!DOCTYPE entityList SYSTEM "entityList.dtd">.
	 */
	public static final String DOCTYPE_ELEMENT = "!DOCTYPE";
	public static final String SYSTEM_ELEMENT = "SYSTEM";
	public static final String ENTITY_LIST_DTD = "entityList.dtd";

	/**
	 * Several names here recur under other constants: "entityList" in ENTITY_LIST, "entity" in
	 * ENTITY, "fieldName" in FIELD_NAME and "value" in VALUE, so renaming one tag means changing
	 * both constants.
	 */
	public static final String ENTITY_LIST_ELEMENT = "entityList";
	public static final String ENTITY_ELEMENT = "entity";
	public static final String ENTITY_TYPE_NAME_ELEMENT = "entityTypeName";
	public static final String ENTITY_TYPE_ID_ELEMENT = "entityTypeID";
	public static final String ENTITY_ID_ELEMENT = "entityID";
	public static final String INSTITUTION_ID_ELEMENT = "institutionID";
	public static final String COLLECTION_ID_ELEMENT = "collectionID";
	public static final String VC_ID_ELEMENT = "vcID";

	public static final String ENTITY_FIELD_VALUES_ELEMENT = "entityFieldValues";
	public static final String ENTITY_FIELD_VALUE_ELEMENT = "entityFieldValue";
	public static final String ENTITY_FIELD_VALUE_FIELD_NAME_ELEMENT = "fieldName";
	public static final String ENTITY_FIELD_VALUE_VALUES_ELEMENT = "values";
	public static final String VALUE_ELEMENT = "value";

	public static final String RELATED_ENTITIES_ELEMENT = "relEntities";
	public static final String RELATED_ENTITY_ELEMENT = "relatedEntity";
	public static final String RELATED_ENTITY_TYPEID = "relatedEntityTypeID";
	public static final String RELATED_ENTITY_ID = "relatedEntityID";
	
	public static final String ITEM_ID = "itemID";
	public static final String MEDIA = "media";
	public static final String MEDIA_ID = "mediaID";
	public static final String MEDIA_INFO = "mediaInfo";
	public static final String URL = "url";
	public static final String RESOLUTION_SIZE = "resolutionSize";
	public static final String MEDIAFORMAT = "mediaFormat";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";

	public static final String INDEX_PROPERTY = "indexProperty";
	public static final String THEME = "theme";
	public static final String INTRODUCTION_TEXT = "introductionText";
	public static final String ACCESS_LEVEL = "accessLevel";
	public static final String USER_GROUP = "userGroup";
	public static final String WHO = "who";
	public static final String WHAT = "what";
	public static final String WHERE = "where";
	public static final String WHEN = "when";
	public static final String TITLE = "title";
	public static final String SUMMARY = "summary";
	public static final String TEMPLATE = "template";
	
	public static final String ENTITY_LIST = "entityList";
	public static final String COLLECTION_INFO = "collectionInfo";
	public static final String SERVER_ADDRESS = "serverAddress";
	public static final String UNIQUE_COLLECTION_ID = "uniqueCollectionId";
	public static final String FIELD = "field";
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String ENTITIES = "entities";

	/**
	 * These names are in snake_case, unlike the camelCase names above; XML names are
	 * case-sensitive, so each string must match the documents exactly.
	 */
	public static final String DISPLAY_NAME = "display_name";
	public static final String DISPLAY_ORDER = "display_order";
	public static final String FIELD_TYPE = "field_type";
	public static final String ENTITY = "entity";
	public static final String FIELD_NAME = "fieldName";
	public static final String VALUE = "value";
	public static final String IS_PRIMARY = "is_primary";
	public static final String SORT_OPTION = "sort_option";
	public static final String THUMB_FIELDS = "thumb_fields";
	public static final String STANDARD_NAME = "standard_name";	
}
