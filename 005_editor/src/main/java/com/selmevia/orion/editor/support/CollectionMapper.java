/*
 * Converts editor-side collection definitions into MediaCollection objects made of MediaField
 * entries, and can save them to files with Java serialization or read them back. A mapper first
 * turns every template field into a MediaField and indexes it by field name in mediaFieldMap. It
 * then looks names up in that map to mark sort, preview, summary and W4 fields. fieldId,
 * displayOrder and mediaFieldMap keep growing across calls, so the static createMediaCollection
 * factories build a fresh mapper for each collection. The Collection path takes its field roles
 * from the Collection itself, while the Schema path takes them from name sets given through the
 * setters.
 */
package com.selmevia.orion.editor.support;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.ExtendedCollectionProperties;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.orion.editor.domain.Field;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Instances hold mapping state and are meant for one collection each; the public static defaults
 * are shared by every instance.
 */
public class CollectionMapper {

	// indicate MediaCollection/Collection search_service_collection.collection_type
	// field
	public static final String COLLECTION_MANAGER_DEFAULT_COLLECTION_TYPE = "legacy";

	/**
	 * These defaults are public, static and not final, so reassigning one changes the value every
	 * mapper writes from then on.
	 */
	public static String DEFAULT_COUNTRY_CODE = "US";

	public static String DEFAULT_LANGUAGE_CODE = "en";

	public static String DEFAULT_VC_ID = "NA"; // Virtual Collection ID

	public static String DEFAULT_THEME = "default";

	/**
	 * mapFrom(Schema, ...) throws when more summary field names than this are configured.
	 */
	public static int MAX_SUMMARY_FIELDS = 4;

	/**
	 * extractW4MediaFields enforces this limit by comparing against the literal 20, so the two
	 * must be kept equal by hand.
	 */
	public static int MAX_W4_FIELDS = 20;
	
	public static String DEFAULT_HEADER_GRAPHIC_URL = "http://localhost:8180/graphics/luna-default-header.jpg";  

	public static String DEFAULT_GROUP_NAME = "N/A";

	public static String DEFAULT_GROUP_CODE = "N/A";

	public static int DEFAULT_GROUP_PROFILE_ID = 1;

	public static int DEFAULT_PROFILE_ID = 1;

	public static String DEFAULT_SESSION_CODE_KEY  = "N/A";

	public static String DEFAULT_SESSION_GROUP_NAME = "N/A";
	
	public static String DEFAULT_SERVER_ADDRESS = "N/A";
	
	public static int DEFAULT_PORT = 3070;
	

	/**
	 * Shared by all instances and by the static factory and serialization helpers.
	 */
	protected static Log log = LogFactory.getLog(CollectionMapper.class);

	/**
	 * The pattern needs exactly three non-empty parts around two tildes; the first group is
	 * greedy, so "a~b~c~d" yields "a~b", "c", "d".
	 */
	protected Pattern institutionCollectionPattern = Pattern.compile("(.+)~(.+)~(.+)");

	/**
	 * Each CollectionMapper has its own counter, so the field ids of one mapper are not affected
	 * by other mappers.
	 */
	protected int fieldId = 0; // last assigned media field id

	/**
	 * The role name sets below are only read by mapFrom(Schema, ...); mapFrom(Collection,
	 * Template) takes its roles from the Collection instead.
	 */
	protected Set<String> previewMediaFieldNames = null; // thme_service_collection.preview_field

	protected Set<String> summarydescriptionfieldNames = null; // collection_service.SUMMARY_DESC_FIELDS

	protected Set<String> defaultcollectionsortFieldNames = null ; // collection_service.DEFAULT_COLLECTION_SORT_FIELDS

	protected Set<String> whatFieldNames = null;  // collection_service.CONTENTDM_WHAT_FIELD

	protected Set<String> whenFieldNames = null;  // collection_service.CONTENTDM_WHEN_FIELD
	
	protected Set<String> whereFieldNames = null;  // collection_service.CONTENTDM_WHEER_FIELD

	protected Set<String> whoFieldNames = null;   // collection_service.CONTENTDM_WHO_FIELD

	/**
	 * Next display position for viewer-enabled fields; mapFieldList uses it and then increments
	 * it, while the special fields in mapFrom(Collection, Template) increment it first.
	 */
	protected int displayOrder = 1;

	/**
	 * Not read by any method here; title marking comes from the titleFieldName argument of
	 * mapFieldList.
	 */
	protected String displayTitleFieldName = null; 

	/**
	 * Keyed by template field name and filled by mapFieldList, plus the filename field in
	 * mapFrom(Collection, Template); every role lookup reads it, so it must be filled before any
	 * role is assigned. A repeated name replaces the earlier entry.
	 */
	protected Map<String, MediaField> mediaFieldMap = null;
	
	/**
	 * Becomes the display name of the filename MediaField that mapFrom(Collection, Template) adds.
	 */
	protected String mediaFilenameDisplay = "fileName";  // default to fileName


	public CollectionMapper() {
		// Field ids of this mapper start at 1.
		fieldId = 0;
		// Starting with empty sets instead of null means mapFrom(Schema, ...) finds nothing to
		// mark until the setters supply names.
		previewMediaFieldNames = new HashSet<String>();
		summarydescriptionfieldNames = new HashSet<String>();
		defaultcollectionsortFieldNames = new HashSet<String>();
		whatFieldNames = new HashSet<String>();
		whenFieldNames = new HashSet<String>();
		whereFieldNames = new HashSet<String>();
		whoFieldNames = new HashSet<String>();
		displayTitleFieldName = null;
		mediaFieldMap = new HashMap<String, MediaField>();
	}

	/**
	 * Each setter stores the caller's set by reference, so later changes to that set are seen by
	 * this mapper.
	 */
	public void setPreviewMediaFieldNames(Set<String> fieldNames) {
		previewMediaFieldNames = fieldNames;
	}

	public void setSummarydescriptionfieldNames(Set<String> fieldNames) {
		summarydescriptionfieldNames = fieldNames;
	}

	public void setDefaultcollectionsortFieldNames(Set<String> fieldNames) {
		defaultcollectionsortFieldNames = fieldNames;
	}

	public void setWhatFieldNames(Set<String> fieldNames) {
		whatFieldNames = fieldNames;
	}

	public void setWhenFieldNames(Set<String> fieldNames) {
		whenFieldNames = fieldNames;
	}

	public void setWhereFieldNames(Set<String> fieldNames) {
		whereFieldNames = fieldNames;
	}

	public void setWhoFieldNames(Set<String> fieldNames) {
		whoFieldNames = fieldNames;
	}
	
	public void setDisplayTitleFieldName(String fieldName){
		displayTitleFieldName = fieldName;
	}
	
	public void setMediaFilenameDisplay(String fileNameDisplay){
		mediaFilenameDisplay = fileNameDisplay;
	}
	
	
	/**
	 * Writes each field's display name and title flag only when debug logging is on; it changes
	 * nothing.
	 */
	void dump(List<MediaField> flist){
		
		if (log.isDebugEnabled()){
			for (MediaField mf : flist){
				log.debug("dump(..) display name = "+mf.getDisplayName()+", isDisplayTitleField = "+mf.isDisplayTitleField());
			}
			log.debug("dump done.");
		}
	}


	/*
	 * Mapping information from Inscribe domain to Insight domain, i.e. Insscribe
	 * Collection -> Insights  MediaCollection
	 */
	public MediaCollection mapFrom(Collection collection, com.selmevia.orion.editor.domain.Template t) {

		// The fields of mc are filled from the Collection's id and flags, from the template
		// fields, and from the class defaults.
		MediaCollection mc = new MediaCollection();

		// required fields
		LunaCollectionId lcid = collection.getId();
		String institutionId = lcid.getInstitutionId();
		// parseInt throws NumberFormatException when the collection id part is not numeric, so
		// mapping stops before any field is built.
		int collectionId = Integer.parseInt(lcid.getCollectionId());
		int uniqueCollectionId = lcid.getUniqueCollectionId();

		// The id string is reused as the abbreviated name, so both carry the three-part tilde
		// format.
		mc.setId(lcid.toString());  // inscribe ID is the same as search_service id format, ie. institutionId~collectionId~uniqueCollectionId
		mc.setInstitutionId(institutionId);  
		mc.setCollectionId(lcid.getCollectionId());
		mc.setUniqueCollectionId(uniqueCollectionId);  
		mc.setVcId(CollectionMapper.DEFAULT_VC_ID);  
		
		mc.setAbbreviatedName(lcid.toString());   
		mc.setCollectionName(collection.getCollectionName()); // service.collection.display_name
		mc.setCollectionType(collection.getCollectionType()); // read from Inscribe back-end
		mc.setCountryCode(DEFAULT_COUNTRY_CODE);  // service.collection.country_code
		
		mc.setGroupKeyCode(CollectionMapper.DEFAULT_GROUP_CODE);
		mc.setGroupName(CollectionMapper.DEFAULT_GROUP_NAME);
		mc.setGroupProfileId(CollectionMapper.DEFAULT_GROUP_PROFILE_ID);
		
		mc.setLanguageCode(CollectionMapper.DEFAULT_LANGUAGE_CODE); 
		mc.setProfileId(CollectionMapper.DEFAULT_PROFILE_ID);  
		mc.setPublicCollection(false);  
		
		mc.setServerAddress(DEFAULT_SERVER_ADDRESS);
		mc.setServerPort(DEFAULT_PORT);
		mc.setSessionCodeKey(DEFAULT_SESSION_CODE_KEY);
		mc.setSessionCodeKey(DEFAULT_SESSION_GROUP_NAME);
		mc.setSortOrder(0);  
		
		// mapping over field values from Inscribe domain to Insight domain
		List<MediaField> mfList = mapFieldList(t, institutionId, uniqueCollectionId, collectionId, collection.getTitleField());
		// Add special MediaField for filename column to media_meida_field table
		Field mediaFilename = new Field(null, "media"+MediaVo.INDEX_FIELD.FILENAME.toString(), mediaFilenameDisplay, Template.fieldType.STRING);
		// The filename field is built after the template fields, so its field id follows theirs,
		// e.g. 6 when the template has 5 fields.
		MediaField mediaFilenameField = mapFrom(mediaFilename, institutionId, uniqueCollectionId, collectionId);
		// A display order of -1 is what mapFieldList gives fields that are not viewer-enabled, so
		// this field takes no position in the display sequence.
		mediaFilenameField.setDisplayOrder(-1);
		mediaFilenameField.setSortable(true);
		mfList.add(mediaFilenameField);
		// Only this special field goes into mediaFieldMap, so sort, thumb and summary name lists
		// can refer to it by name; the custom, IPTC, XMP and EXIF fields cannot be looked up.
		mediaFieldMap.put(mediaFilename.getName(), mediaFilenameField);
		
		// Pre-increment here means that after three viewer-enabled template fields (orders 1 to 3,
		// displayOrder now 4) the custom field gets order 5.
		if(collection.getIsUserDefinedFieldsDisplayed()){
			// Add special MediaField for user custom fields to media_meida_field table
			Field customField = new Field(null, "MEDIA_CUSTOM", "MEDIA_CUSTOM", Template.fieldType.HIDDEN);
			MediaField customMediaField = mapFrom(customField, institutionId, uniqueCollectionId, uniqueCollectionId);
			customMediaField.setDisplayOrder(++displayOrder);
			customMediaField.setParentName("CUSTOM FIELDS");
			mfList.add(customMediaField);
		}
		// Add special MediaField for IPTC fields to media_meida_field table
		Field iptcField = new Field(null, "MEDIA_IPTC", "MEDIA_IPTC", Template.fieldType.HIDDEN);
		// IPTC, XMP and EXIF fields are always appended; their flags decide only whether each gets
		// a display position (otherwise -1) and whether it is searchable.
		MediaField iptcMediaField = mapFrom(iptcField, institutionId, uniqueCollectionId, uniqueCollectionId);
		if (collection.getIsIptcDisplayed()){
			iptcMediaField.setDisplayOrder(++displayOrder);
		} else{
			iptcMediaField.setDisplayOrder(-1);
		}
		
		// Searchability stays at whatever mapFrom(Field, ...) derived from the Field when the flag
		// is false; this line can only turn it on.
		if (collection.getIsIptcSearchable()){
			iptcMediaField.setSearchable(true);
		}
		iptcMediaField.setParentName("IPTC");
		mfList.add(iptcMediaField);

		// Add special MediaField for XMP fields to media_media_field table
		Field xmpField = new Field(null, "MEDIA_XMP", "MEDIA_XMP", Template.fieldType.HIDDEN);
		MediaField xmpMediaField = mapFrom(xmpField, institutionId, uniqueCollectionId, uniqueCollectionId);
		if (collection.getIsXmpDisplayed()){
			xmpMediaField.setDisplayOrder(++displayOrder);
		} else {
			xmpMediaField.setDisplayOrder(-1);
		}
		if (collection.getIsXmpSearchable()){
			xmpMediaField.setSearchable(true);
		}
		xmpMediaField.setParentName("XMP");
		mfList.add(xmpMediaField);
		
		// Add special MediaField for EXIF fields to media_media_field table
		Field exifField = new Field(null, "MEDIA_EXIF", "MEDIA_EXIF", Template.fieldType.HIDDEN);
		MediaField exifMediaField = mapFrom(exifField, institutionId, uniqueCollectionId, uniqueCollectionId);
		if (collection.getIsExifDisplayed()){
			exifMediaField.setDisplayOrder(++displayOrder);
		} else {
			exifMediaField.setDisplayOrder(-1);
		}
		exifMediaField.setParentName("EXIF");
		if (collection.getIsExifSearchable()){
			exifMediaField.setSearchable(true);
		}
		mfList.add(exifMediaField);
		
		// Unlike the Schema path, these three lists are built directly, and each list's order
		// follows the Collection's list order.
		List<MediaField> sortFields = new ArrayList<MediaField>();
		List<MediaField> thumbFields = new ArrayList<MediaField>();
		List<MediaField> summaryFields = new ArrayList<MediaField>();
		
		List<String> sortFieldNames = collection.getSortFields();
		List<String> thumbFieldNames = collection.getThumbFields();
		List<String> summaryFieldNames = collection.getSummaryFields();
		
		// provides matching order for sort, thumb and summary fields
		MediaField mf = null;
		// Every name in these lists must be a key of mediaFieldMap, because the result of get is
		// used without a null check; positions are 1-based, so the list ["title","date"] gives
		// sort positions 1 and 2.
		for(int i=0; i<sortFieldNames.size(); i++){
			mf = mediaFieldMap.get(sortFieldNames.get(i));
			mf.setDefaultCollectionSort(i+1);
			sortFields.add(mf);
		}
		for(int i=0; i<thumbFieldNames.size(); i++){
			mf = mediaFieldMap.get(thumbFieldNames.get(i));
			mf.setPreviewField(true);
			mf.setPreviewFieldSort(i+1);
			thumbFields.add(mf);
		}
		// The summary count is not checked against MAX_SUMMARY_FIELDS on this path.
		for(int i=0; i<summaryFieldNames.size(); i++){
			mf = mediaFieldMap.get(summaryFieldNames.get(i));
			mf.setSummaryDescriptionField(true);
			mf.setSummaryDescriptionFieldSort(i+1);
			summaryFields.add(mf);
		}

		// provides the collection level sort info
		mc.setDefaultCollectionSortFields(sortFields);
		mc.setPreviewMediaFields(thumbFields);
		mc.setSummaryDescriptionMediaFields(summaryFields);
		
		// The extended properties come from the Collection itself, not from the DEFAULT_THEME and
		// header defaults.
		mc.setExtendedCollectionProperties(createExtendedCollectionProperties(collection));
		
		// collection.standard_name, use primary entity name
		mc.setStandardName(t.getPrimaryEntityName());
		
		mc.setTotalMediaCount(0);
		mc.setUserCollection(1);
		mc.setUserId(1);
		mc.setVirtualCollection(false);
		
		// LinkedHashSet keeps the Collection's list order and drops repeated names before the W4
		// lookup.
		mc.setW4MediaFields(extractW4MediaFields(new LinkedHashSet<String>(collection.getWhatFields()), 
												new LinkedHashSet<String>(collection.getWhenFields()),
												new LinkedHashSet<String>(collection.getWhereFields()),
												new LinkedHashSet<String>(collection.getWhoFields())));

		// mfList holds the template fields, then the filename field, the custom field when
		// enabled, and then IPTC, XMP and EXIF.
		mc.setMediaFields(mfList);
		return mc;
	}

	/*
	 * Mapping information from Schema domain to Insight domain, i.e. Schema ->
	 * Media Collection
	 */
	public MediaCollection mapFrom(Schema schema, String collectionName, String collectionType,  
			String copyrightStatement, boolean isPublicCollection, String serverAddress,  int serverPort, 
			String username, String introductionTextFieldValue) {

		// Checked before any work, so too many configured summary names throw even when few of
		// them would match a field.
		if(summarydescriptionfieldNames != null && summarydescriptionfieldNames.size() > CollectionMapper.MAX_SUMMARY_FIELDS){
			throw new RuntimeException("the number of summarydescriptionfieldNames is up to "+CollectionMapper.MAX_SUMMARY_FIELDS );
		}
		MediaCollection mc = new MediaCollection();

		// A null id, or an id whose toString is null, skips to the RuntimeException in the else
		// branch.
		LunaCollectionId lunaCollectionId = schema.getLunaCollectionId();
		if(lunaCollectionId != null && lunaCollectionId.toString() != null){

			String lunaCollectionIdStr = schema.getLunaCollectionId().toString();
			// For "11214~13~13" this gives ["11214","13","13"]; only the first two parts are used,
			// and when the pattern does not match all three are null.
			String ids[] = extractIds(lunaCollectionIdStr);
			String institutionId = ids[0];
			int collectionId = 0;
			int uniqueCollectionId = 0;

			try{
				// A null or non-numeric middle part makes valueOf throw; the error is logged and
				// rethrown wrapped in a RuntimeException.
				collectionId = Integer.valueOf(ids[1]);
				uniqueCollectionId = collectionId;  // uniqueCollectionId is the same as collectionId for Inscribe database stored Collections. 
			} catch(Exception e){
				e.printStackTrace();
				log.error("collection id from string to int. institutionId = "+institutionId);
				throw new RuntimeException(e);
			}

			// The id and abbreviated name are rebuilt from the parsed parts, so a third part that
			// differs from the collection id is replaced by the collection id.
			String lunaDelimiter = "~";

			// required fields
			mc.setId(institutionId + lunaDelimiter + collectionId+lunaDelimiter+uniqueCollectionId); // inscribe ID is the same as search_service id format, ie. institutionId~collectionId~uniqueCollectionId
			mc.setAbbreviatedName(institutionId + lunaDelimiter + collectionId +lunaDelimiter+uniqueCollectionId);    // same as Id. e.g. 11214~13~13
			mc.setCollectionId(ids[1]);
			mc.setCollectionName(collectionName);   // service.collection.display_name
			mc.setCollectionType(collectionType);
			mc.setCountryCode(CollectionMapper.DEFAULT_COUNTRY_CODE);
			mc.setExtendedCollectionProperties(createExtendedCollectionProperties(institutionId, collectionId, uniqueCollectionId, introductionTextFieldValue));

			mc.setGroupKeyCode(CollectionMapper.DEFAULT_GROUP_CODE);
			mc.setGroupName(CollectionMapper.DEFAULT_GROUP_NAME);
			mc.setGroupProfileId(CollectionMapper.DEFAULT_GROUP_PROFILE_ID);
			mc.setInstitutionId(institutionId);

			mc.setLanguageCode(CollectionMapper.DEFAULT_LANGUAGE_CODE);  

			// mapping over field values from Inscribe domain to Insight domain
			String fieldTitleName = null;
			// A null template leaves the title name null; mapFieldList still receives the
			// template.
			if (schema.getTemplate() != null) {
				fieldTitleName = schema.getTemplate().getTitleFieldName();
			}
			List<MediaField> mfList = mapFieldList(schema.getTemplate(), institutionId, uniqueCollectionId, collectionId, fieldTitleName);
			
			// The lookups inside skip every name they do not find.
			mc.setDefaultCollectionSortFields(extractDefaultCollectionSortFields(this.defaultcollectionsortFieldNames));
			// Both lookups run after mapFieldList has filled mediaFieldMap, which they depend on;
			// each returns null when its name set is empty.
			mc.setPreviewMediaFields(extractPreviewMediaFields(previewMediaFieldNames));
			mc.setProfileId(CollectionMapper.DEFAULT_PROFILE_ID);
			mc.setPublicCollection(isPublicCollection); 
			
			mc.setServerAddress(serverAddress);
			mc.setServerPort(serverPort);
			mc.setSessionCodeKey(DEFAULT_SESSION_CODE_KEY);
			mc.setSessionCodeKey(DEFAULT_SESSION_GROUP_NAME);
			mc.setSortOrder(0);
			
			mc.setStandardName(collectionName);
			
			// The summary list is built from the configured names, and its order follows the set's
			// iteration order.
			mc.setSummaryDescriptionMediaFields(extractSummarydescriptionfieldNames(summarydescriptionfieldNames));
			mc.setTotalMediaCount(0);
			mc.setUniqueCollectionId(uniqueCollectionId);
			mc.setUserCollection(1);
			mc.setUserId(1); // default user id

			mc.setUserName(username);
			
			mc.setVcId(CollectionMapper.DEFAULT_VC_ID);  // provide a default value
			
			mc.setVirtualCollection(false);
			// The instance name sets are passed as given, so W4 roles appear only when at least
			// one configured what name exists.
			mc.setW4MediaFields(extractW4MediaFields(this.whatFieldNames, this.whenFieldNames, this.whereFieldNames, this.whoFieldNames));

			mc.setMediaFields(mfList);
			
			// debugging
			dump(mfList);
			
		} else{
			// Thrown from inside mapFrom, so callers receive no partly filled collection.
			throw new RuntimeException("invalid lunaCollectionId "+lunaCollectionId);
		}

		return mc;
	}

	/**
	 * Copies collection-level display, commerce and OAI settings from the Collection; the id is
	 * the same tilde-joined string used as the MediaCollection id.
	 */
	protected ExtendedCollectionProperties createExtendedCollectionProperties(Collection c){

		ExtendedCollectionProperties ecp = new ExtendedCollectionProperties();

		String lunaCollectionId = c.getId().toString();
		ecp.setCollectionId(lunaCollectionId);
		ecp.setTheme(c.getTheme());  // search_service.theme table
		ecp.setHeaderGraphicUrl(c.getHeaderGraphicUrl());
		ecp.setIntroductionText(c.getShortDescription());
		
		// propagate along to search_service.canonical_server item
		ecp.setCanonicalServerAddress(c.getCanonicalServerAddress());
		
		ecp.setBuyButtonBaseUrl(c.getBuyButtonBaseUrl());
		ecp.setBuyButtonParamMap(c.getBuyButtonParamMap());
		
		ecp.setOaiFieldMap(c.getOaiFieldMap());

		return ecp;
	}

	/**
	 * Builds the same id string as mapFrom(Schema, ...) from the parsed parts, e.g. "11214~13~13",
	 * and fills theme and header from the class defaults.
	 */
	protected ExtendedCollectionProperties createExtendedCollectionProperties(String institutionId, int collectionId, int uniqueCollectionId, String introductionTextFieldValue){
		ExtendedCollectionProperties ecp = new ExtendedCollectionProperties();
		String lunaDelimiter = "~";
		String lunaCollectionId = institutionId + lunaDelimiter + collectionId+lunaDelimiter+uniqueCollectionId; 
		ecp.setCollectionId(lunaCollectionId);
		ecp.setTheme(CollectionMapper.DEFAULT_THEME);  // search_service.theme table
		ecp.setHeaderGraphicUrl(CollectionMapper.DEFAULT_HEADER_GRAPHIC_URL);
		ecp.setIntroductionText(introductionTextFieldValue);
		
		return ecp;
	}

	/**
	 * Always returns a three-element array; the elements stay null when the input does not match.
	 */
	protected String[] extractIds(String iid){
		String[] ids = new String[3];
		Matcher matcher = this.institutionCollectionPattern.matcher(iid);

		try{
			// find, not matches, is used, so the pattern may match a substring; with greedy
			// groups, though, it spans from the first character to the last.
			if(matcher.find()){
				ids[0] = matcher.group(1);
				ids[1] = matcher.group(2);
				ids[2] = matcher.group(3);
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		log.debug("extractIds(..): institutionId = "+ids[0]+", uniqueCollectionId = "+ids[1]+", vcId = "+ids[2]);

		return ids;
	}

	/**
	 * Returns the MediaFields in the template's field order and, as a side effect, records each
	 * one in mediaFieldMap and advances fieldId and displayOrder.
	 */
	protected List<MediaField> mapFieldList(Template t, String institutionId, int uniqueCollectionId, int collectionId,  String titleFieldName){

		List<MediaField> list = new ArrayList<MediaField>();
		// Names that the template cannot resolve are logged and skipped, so they take neither a
		// field id nor a display order.
		java.util.Collection<String> fieldList = t.getFieldList();
		for(String fieldStr: fieldList){

			Field field = t.getField(fieldStr);
			if (field == null) {
				log.error("Field: " + fieldStr + " doesn't exist in template!");
				continue;
			}
			MediaField mf = mapFrom(field, institutionId, uniqueCollectionId, collectionId);
			// Fields from a secondary entity are grouped under that entity's display name; fields
			// of the primary entity keep no parent name.
			if(!field.getEntityName().equals(t.getPrimaryEntityName())){
				mf.setParentName(t.getEntityDisplayName(field.getEntityName()));
			}
			// Post-increment here: with displayOrder at 1, three enabled fields get 1, 2 and 3,
			// and a disabled field between them gets -1 without using a position.
			if(field.isIsLUNAViewerEnabled()) {
				mf.setDisplayOrder(displayOrder++);
			} else {
				mf.setDisplayOrder(-1);
			}
			
			// display title values only if explicitly set in the editor
			if(titleFieldName != null && titleFieldName.equals(field.getName())){
				mf.setDisplayTitleField(true);
			}
			list.add(mf);
			// A later field with the same name replaces the earlier entry in the map, but both
			// stay in the returned list.
			mediaFieldMap.put(field.getName(), mf);
			log.debug("mapFieldList(..): adding field : disp name = "+mf.getDisplayName());

		}

		return list;
	}


	/**
	 * Each call takes the next id from the mapper's counter, so ids are unique only within one
	 * mapper.
	 */
	protected MediaField mapFrom(Field f, String institutionId, int uniqueCollectionId, int collectionId){

		MediaField mf = new MediaField();
		mf.setInstitutionId(institutionId);
		mf.setUniqueCollectionId(uniqueCollectionId); 
		mf.setCollectionId(collectionId);   
		mf.setFieldId(++fieldId);                     
		mf.setDisplayName(f.getDisplay());
		mf.setFieldName(f.getName());
		mf.setSearchable(f.isIsLUNASearchable());
		mf.setSortable(f.isIsLUNASortable());

		// Type 1 is used for every non-date type, and the date flag is set only on the date
		// branch.
		if (f.getFieldType() == Template.fieldType.DATE) {
			mf.setFieldType(3);  // media_field.type_id, 3 means it is a date field
			mf.setDateField(true);   //media_field.is_date
		} else {
			mf.setFieldType(1);
		}

		return mf;

	}

	/**
	 * Positions count only the names that match, so in the order {"a","missing","b"} a and b get 1
	 * and 2; the iteration order of a HashSet is unspecified.
	 */
	protected List<MediaField> extractPreviewMediaFields(Set<String> fieldNames){
		List<MediaField> previewMediaFields = null;
		// A null or empty set returns null, not an empty list.
		if(fieldNames != null && fieldNames.size() > 0){

			previewMediaFields = new ArrayList<MediaField>();
			int order = 1;
			for(String s: fieldNames){
				MediaField mf = mediaFieldMap.get(s);
				if(mf != null){mf.setPreviewField(true);
					mf.setPreviewFieldSort(order++);
					previewMediaFields.add(mf);
				}
			}
		}

		return previewMediaFields; 
	}

	// input: Set<String> fieldNames
	// output: List<MediaField>
	public List<MediaField> extractSummarydescriptionfieldNames(Set<String> fieldNames){
		// Same scheme as the preview lookup: null for empty input, unknown names skipped, 1-based
		// positions over matches only.
		List<MediaField> smmarydescriptionfields = null;
		if(fieldNames != null && fieldNames.size() > 0){

			smmarydescriptionfields = new ArrayList<MediaField>();
			int order = 1;
			for(String s: fieldNames){
				MediaField mf = mediaFieldMap.get(s);
				if (mf != null){
					mf.setSummaryDescriptionField(true);
					mf.setSummaryDescriptionFieldSort(order++);
					smmarydescriptionfields.add(mf);
				}
			}
		}
		
		return smmarydescriptionfields; 
	}

	// input: Set<String> fieldNames
	// output: List<MediaField>
	public List<MediaField> extractDefaultCollectionSortFields(Set<String> fieldNames){

		// Returns null for empty input, skips unknown names, and gives sort positions over the
		// matches only.
		List<MediaField> defaultCollectionSortFields = null;
		if(fieldNames != null && fieldNames.size()>0){
			defaultCollectionSortFields = new ArrayList<MediaField>();
			int order = 1;
			for(String s: fieldNames){
				MediaField mf = mediaFieldMap.get(s);
				if(mf != null){
					mf.setDefaultCollectionSort(order++);
					defaultCollectionSortFields.add(mf);
				}
			}
		}
		return defaultCollectionSortFields; 
	}


	/**
	 * The four role sets feed one result: a field named in several sets keeps the role of the last
	 * loop that reaches it, in the order what, when, where, who.
	 */
	protected List<MediaField> extractW4MediaFields(Set<String> whatFieldNames, Set<String> whenFieldNames, Set<String> whereFieldNames, Set<String> whoFieldNames){

		List<MediaField> w4MediaFields = null;
		Set<MediaField> w4MediaFieldSet = null;

		MediaField mf = null;
		// Only a non-empty what set starts the lookup; with no what names the method returns null
		// even when the other sets have names.
		if(whatFieldNames != null && whatFieldNames.size()>0){
			
			w4MediaFieldSet = new HashSet<MediaField>();
			for(String s: whatFieldNames){  // a media_field instance can have either what/when/where/who
				mf = mediaFieldMap.get(s);
				if(mf != null){
					mf.setW4Type(MediaField.W4Type.WHAT.toString()); 
					w4MediaFieldSet.add(mf);
				}
			}

			// The other three sets must not be null once the what set is non-empty, because they
			// are iterated without a check.
			for(String s: whenFieldNames){
				mf = mediaFieldMap.get(s);
				if(mf != null){
					mf.setW4Type(MediaField.W4Type.WHEN.toString());
					w4MediaFieldSet.add(mf);
				}
			}

			for(String s: whereFieldNames){
			  mf = mediaFieldMap.get(s);
				if(mf != null){
					mf.setW4Type(MediaField.W4Type.WHERE.toString());
				  	w4MediaFieldSet.add(mf);
				}
			}

			for(String s: whoFieldNames){
				mf = mediaFieldMap.get(s);
				if(mf != null){
					mf.setW4Type(MediaField.W4Type.WHO.toString());
					w4MediaFieldSet.add(mf);
				}
			}

			// Counts distinct MediaFields in the set, so 21 or more throws; names that match no
			// field do not count.
			if(w4MediaFieldSet.size() > 20){
				throw new RuntimeException("the number of w4 fields is up to "+CollectionMapper.MAX_W4_FIELDS);
			}
			if(w4MediaFieldSet.size() > 0){
				// The list copies the HashSet, so its order is not the order of the input names.
				w4MediaFields = new ArrayList<MediaField>(w4MediaFieldSet);
			}
		}
		return w4MediaFields; 
	}


	/**
	 * A new mapper starts its own field id counter at 0 before mapping.
	 */
	public static MediaCollection createMediaCollection(Collection collection, Template t, String mediaFilenameDisplay){

		// A fresh mapper gives the collection field ids from 1 and display orders from 1, whatever
		// was mapped before.
		CollectionMapper cMapper = new CollectionMapper();
		cMapper.setMediaFilenameDisplay(mediaFilenameDisplay);
		MediaCollection mc = cMapper.mapFrom(collection, t);

		return mc;
	}


	/**
	 * Derives the field roles from each field's position in the template list, maps the schema,
	 * and saves the result to a file; on any failure it logs and returns null.
	 */
	public static MediaCollection createMediaCollection(Schema schema){

		MediaCollection mc = null;

		java.util.Collection<String> fieldList = schema.getTemplate().getFieldList();

		CollectionMapper cMapper = new CollectionMapper();

		Set<String> previewFieldNames = new HashSet<String>();
		Set<String> summarydescriptionfieldNames = new HashSet<String>();
		Set<String> defaultCollectionSorfFieldNames = new HashSet<String>();
		Set<String> whatFieldNames = new HashSet<String>();
		Set<String> whenFieldNames = new HashSet<String>();
		Set<String> whereFieldNames = new HashSet<String>();
		Set<String> whoFieldNames = new HashSet<String>();

		// Positions 0-3 become preview fields, 4-5 summary, 6-7 sort, 8-9 what, 10 when, 11 where
		// and 12 who; later fields get no role. A template of 9 fields therefore has a single what
		// field and empty when, where and who sets.
		int i = 0;
		for(String s : fieldList){
			// The ranges do not overlap, so each field gets at most one role, and the two summary
			// names stay under MAX_SUMMARY_FIELDS.
			if(i>=0 && i<4){
				// preview field
				log.debug("createMediaCollection(..): adding previewFieldName: "+s);
				previewFieldNames.add(s);
			}
			if(i>=4 && i<6){
				// summary description field
				log.debug("createMediaCollection(..): adding summarydescriptionfieldNames: "+s);
				summarydescriptionfieldNames.add(s);
			}
			if(i>=6 && i<8){
				// default collection sort field
				log.debug("createMediaCollection(..): adding defaultCollectionSortFieldNames: "+s);
				defaultCollectionSorfFieldNames.add(s);
			}
			if(i>=8 && i<10){
				// what field
				log.debug("createMediaCollection(..): adding whatFieldNames: "+s);
				whatFieldNames.add(s);
			}
			if(i>=10 && i<11){
				// when field
				log.debug("createMediaCollection(..): adding whenFieldNames: "+s);
				whenFieldNames.add(s);
			}
			if(i>=11 && i<12){
				// where field
				log.debug("createMediaCollection(..): adding whereFieldNames: "+s);
				whereFieldNames.add(s);
			}
			if(i>=12 && i<13){
				// who field
				log.debug("createMediaCollection(..): adding whoFieldNames: "+s);
				whoFieldNames.add(s);
			}
			// skip all the remaining fields, if any
			i+=1;
		}
		// The role sets must be in place before mapFrom runs, because it reads them from the
		// mapper fields.
		cMapper.setPreviewMediaFieldNames(previewFieldNames);
		cMapper.setSummarydescriptionfieldNames(summarydescriptionfieldNames);
		cMapper.setDefaultcollectionsortFieldNames(defaultCollectionSorfFieldNames);
		cMapper.setWhatFieldNames(whatFieldNames);
		cMapper.setWhereFieldNames(whereFieldNames);
		cMapper.setWhenFieldNames(whenFieldNames);
		cMapper.setWhoFieldNames(whoFieldNames);

		try {
			Calendar c = Calendar.getInstance();
			Date date = c.getTime();
			DateFormat df = DateFormat.getInstance();

			LunaCollectionId lunaCollectionId = schema.getLunaCollectionId();
			// The same id check is repeated inside mapFrom, but here it stops the call before the
			// collection name is built.
			if(lunaCollectionId == null || lunaCollectionId.toString() == null){
				throw new RuntimeException("invalid lunaCollectionId "+lunaCollectionId);
			}
			String lunaCollectionIdStr = lunaCollectionId.toString();
			// The collection name joins the id string with the current date and time formatted by
			// the default DateFormat.
			mc = cMapper.mapFrom(schema, lunaCollectionIdStr+" submitted from Library Manager "+df.format(date), COLLECTION_MANAGER_DEFAULT_COLLECTION_TYPE, "Example Company", 
					true, "localhost", 3070, "temp name", "temp introduction text.");

			// writeObject handles its own IOExceptions, so a failed save still returns the mapped
			// collection.
			CollectionMapper.writeMediaCollection(mc, "C:\\temp\\collection-" + lunaCollectionIdStr+".ser");
			log.debug("createMediaCollection(..): saved Media Collection " + lunaCollectionIdStr);
		} catch (Exception e) {
			// Any failure above is logged here; mc is returned, and is null if mapping did not
			// finish.
			log.error(e.getMessage());
		}
		return mc;
	}


	/**
	 * Serializes a MediaCollection object.
	 * @param mc MediaCollection to be serialized
	 */
	public static void writeMediaCollection(MediaCollection mc,  String filePath) {
		// The whole object graph reachable from mc is written, so every object in it must be
		// Serializable.
		writeObject(mc, filePath);
	}


	/*
	 * Do serialization
	 */
	public static void writeObject(Object obj, String filePath) {

		// An existing file at filePath is overwritten.
		log.debug("writeObject(..): Saving the medica collection to: " + filePath);

		FileOutputStream fos = null;
		ObjectOutputStream out = null;

		try {
			// IOExceptions are printed and not passed on, so callers cannot tell whether the write
			// succeeded.
			fos = new FileOutputStream(filePath);
			out = new ObjectOutputStream(fos);
			out.writeObject(obj);

		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			// The object stream is closed before the file stream it wraps.
			try {
				if (out != null)
					out.close();

				if (fos != null)
					fos.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}


	/**
	 * Returns the deserialized collection, or null when the file cannot be opened or read, or
	 * names a class that cannot be loaded or is incompatible.
	 */
	public static MediaCollection readMediaCollection(String filePath) {

		MediaCollection mc = null;
		log.debug("readMediaCollection(..): start restoring the media collection from: " + filePath);

		FileInputStream fis = null;
		ObjectInputStream in = null;

		try {
			fis = new FileInputStream(filePath);
			in = new ObjectInputStream(fis);
			// The cast assumes the file was written by writeMediaCollection; any other object type
			// raises ClassCastException, which the handlers below do not catch.
			mc = (MediaCollection) in.readObject();
			in.close();

		} catch (InvalidClassException ice) {
			// InvalidClassException is a subclass of IOException, so it must be caught before the
			// general IOException handler.
			log.error("message = " + ice.getMessage());
			ice.printStackTrace();

		} catch (IOException e) {
			log.error("message = " + e.getMessage());
			e.printStackTrace();

		} catch (ClassNotFoundException e) {
			log.error("message = " + e.getMessage());
			e.printStackTrace();
		} finally {
			// Closing again in finally covers the paths where reading failed before the close in
			// the try block ran.
			try {
				if (in != null)
					in.close();

				if (fis != null)
					fis.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Callers must check for null, because every read failure is reported only through the
		// log.
		return mc;
	}

}
