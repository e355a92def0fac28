package com.selmevia.orion.editor.support;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.lucene.SolrSearchResponse;

import java.util.Collection;
import java.util.List;

public interface SearchDAO {
	public void initialize();
	public void saveRecord(LunaCollectionId cid, Template template,
			Template.entityType type,String entityName,Record r, List<String> images,
			List<MediaVo> mediaToAdd,List<MediaVo> mediaToRemove,User user);
	public void saveRecord(LunaCollectionId cid, Template template,
			Template.entityType type,String entityName,Record r, List<String> images,
			List<MediaVo> mediaToAdd,List<MediaVo> mediaToRemove,User user,boolean commit);
	public void updateInscribeMedia(LunaCollectionId collectionId, Template template, Record r,
			MediaVo image, User user, boolean now);
	public void saveMedia(LunaCollectionId cid,String recordId,MediaVo image,User user,
			boolean commit) throws Exception;
	public void deleteRecord(Template.entityType type,String recordId,boolean now);
	public void deleteByIds(List<String> ids,boolean now);
	public void shutdown();
	public void commit();
	public SolrSearchResponse findRecords(LunaCollectionId cid,
			Template t,Template.entityType type,String entity, String q,
			Collection<String> filter,Collection<String> sort,Collection<String> facetfields, 
			int start, int rows); 
	public SolrSearchResponse findRecords(LunaCollectionId cid,
			Template t,Template.entityType type,String entity, String q,String recId,
			Collection<String> filter,Collection<String> sort,Collection<String> facetfields, 
			int start, int rows); 
	public String getInternalFieldName(String field,Template t,Template.entityType type);
	SearchResponseDAO getUniqueValueList(LunaCollectionId cid,
									 Template t,Template.entityType type,String entity, 
									 String field, String q, int rows);
	Collection<String> getAllIndexedFieldNames();
	/**
	 * Names of the internal index fields. toString() gives the stored form, so callers compare
	 * field names against toString(), not name().
	 */
	public static enum INTERNAL {
		/**
		 * Unique identifier for the document
		 */
		_ID,
		
		/**
		 * CID of the document
		 */
		_COLLECTION,
		
		/**
		 * Type of entity E.g. record or Media
		 */
		_TYPE,
		
		/**
		 * Name of the entity E.g. for LUNA records its the record-type, for media"Media"etc
		 */
		_ENTITY,
		
		/**
		 * Field name for representing the tokenized text of indexed fields
		 */
		_TEXT,
		
		/**
		 * Time Stamp of last update of the document
		 */
		_LAST_MODIFIED,
		
		/**
		 * Digest of the document which is used for updating the document when it changes
		 */
		_DIGEST,
		
		/**
		 * ID of the Record containing the media
		 */
		_RECORDID,
		
		/**
		 * Name of the Entity of the related document
		 */
		_RELATED_ENTITY,
		
		/**
		 * ID of the related record
		 */
		_RELATED_RECORD,
		
		/**
		 * Form status 
		 */
		_STATUS,
		
		
		/**
		 * Commit flag on the record
		 */
		_COMMIT,
		
		/**
		 * MediaID from INSCRIBE
		 */
		_MEDIAID,
		
		/**
		 * Status form INSCRIBE on media
		 */
		_MEDIA_STATUS,
		
		/**
		 * Commit or not on Media
		 */
		_MEDIA_COMMIT,
		
		/**
		 * BatchId from INSCRIBE on Record
		 */
		_RECORD_BATCHID,
		
		/**
		 * BatchId from INSCRIBE on Media
		 */
		_MEDIA_BATCHID,

		/**
		 * The users a media is restricted to
		 */
		_MEDIA_RESTRICTED_TO,
		
		/**
		 * User who created the record.
		 */
		_RECORD_CREATED_BY,
		
		/**
		 * User who created the Media.
		 */
		_MEDIA_CREATED_BY,
		
		/**
		 * User who updated the record.
		 */
		_RECORD_MODIFIED_BY,
		
		
		/**
		 * User who updated the Media
		 */
		_MEDIA_MODIFIED_BY;
		
		
		
		/**
		 * Prefixes "ln" to the constant name, so _ID becomes "ln_ID" and _LAST_MODIFIED becomes
		 * "ln_LAST_MODIFIED".
		 */
		public String toString() {
			return new String ("ln" + this.name().toUpperCase());
		}
		
		/**
		 * Matches with or without the "ln" prefix and in any case: "ln_id", "ln_ID" and "_id" all
		 * return true, while "ln_foo" returns false. key must not be null, because startsWith runs
		 * outside the try.
		 */
		public static boolean isKey(String key) {
			// Drops only the two letters "ln" and keeps the underscore, so the rest can match a
			// constant name such as "_ID".
			if (key.startsWith("ln_"))
				key = key.substring(2);
			try {
				// valueOf throws IllegalArgumentException for an unknown name, and the catch turns
				// that into false.
				valueOf(key.toUpperCase());
				return true;
			} catch (Exception ex) {
				return false;
			}
		}
		
	}
	/**
	 * Type suffixes found at the end of index field names. SolrRecordUtil keeps template fields by
	 * the "_s" suffix, and the result tag hides "_autocomplete" columns.
	 */
	static final String STRING_SUFFIX = "_s"; 
	static final String AUTO_SUFFIX = "_autocomplete";
	static final String INT_SUFFIX = "_i";
	static final String LOC_SUFFIX = "_p";
	static final String FLOAT_SUFFIX = "_f"; 
	static final String LONG_SUFFIX = "_l"; 
	static final String DATE_SUFFIX = "_dt";
	/**
	 * Solr query syntax that matches every document.
	 */
	static final String FIND_ALL = "*:*"; 
	static final String LIBRARY_SEARCH_PARAM_PREFIX = "q_library_";
}
