/*
 * Extends Media with the collection and record it belongs to and with a composite id of the form
 * collection~record~media, where a missing record or media id leaves an empty slot. Constructors
 * copy a Media and, in the longer forms, work out the committed flag and status; the instance
 * getId builds the id lazily. The static helpers build such ids and split them apart. They treat
 * the first three tilde-separated tokens as the collection id, the fourth as the record id and the
 * fifth as the media id.
 */
package com.selmevia.orion.editor.domain;

import com.talrabex.insight.server.ImageFile;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.orion.editor.support.CollectionTools;

import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

@XmlRootElement(name = "inscribeMedia")
public class InscribeMedia extends Media {
	private String id;
	private String recordId;
	private LunaCollectionId lunaCollectionId;
	private Map<String, String> summaryFields;
	private boolean committed = false;
	private boolean starred;
	
	public static final String ID_SEPERATOR = "~"; 

	public InscribeMedia(){
		
	}
	
	/**
	 * Built on the first call and cached, so later changes to the record or media id do not change
	 * it.
	 */
	public String getId() throws Exception {
		if(id == null)
			id =  constructId();
		
		return id;
	}
	
	public InscribeMedia(LunaCollectionId lunaCollectionId) throws Exception{
		if(lunaCollectionId ==null)
			throw new Exception("Invalid Inscribe Media");
		
		this.lunaCollectionId = lunaCollectionId;
	}
	
	/**
	 * A null collection id throws. The recordId goes through CollectionTools.stripType for records
	 * before it is stored, and the media's fields and urls are copied one by one instead of the
	 * Media being kept.
	 */
	public InscribeMedia(LunaCollectionId lunaCollectionId, String recordId, Media media) throws Exception {
		if(lunaCollectionId ==null)
			throw new Exception("Invalid Inscribe Media");
		
		this.lunaCollectionId = lunaCollectionId;
		
		if(StringUtils.isNotEmpty(recordId))
			this.recordId = CollectionTools.stripType(Template.entityType.Record, recordId);
		
		if(media != null){
			this.setMediaId(media.getMediaId());
			this.setCollectionId(media.getCollectionId());
			this.setFileName(media.getFileName());
			this.setStatus(media.getStatus());
			this.setDescription(media.getDescription());
			this.setTitle(media.getTitle());
			this.setCopyright(media.getCopyright());
			this.setType(media.getType());
			for(String url: media.getUrls())
				this.addMediaUrl(url);
		}
		// The result is discarded, so this call only turns a null recordId into an empty string;
		// getId still builds the id on first use.
		constructId();
	}	

	/**
	 * The status passed in replaces the copied media status at the end.
	 */
	public InscribeMedia(LunaCollectionId lunaCollectionId, String recordId, Media media, boolean isRecordCommitted, short status) throws Exception {
		this(lunaCollectionId, recordId, media);
		// Any non-null recordId, even an empty one, takes this branch. For example, status 1 with
		// attached media at status 0 is lowered to 0.
		if(recordId != null){//if record is not null is used to determine the committed status.
			this.committed = isRecordCommitted;
			if(status == 1 && media != null && media.getStatus() == 0)
					status = 0;//updates after records and media is attached stay uncommitted until the commit process has run again.
		}else{//if there is no record, the status and committed flag is used to determine the committed status 
			// Without a record, media must be an InscribeMedia or the cast throws. When
			// lunaCollectionId.isValidCollection() is true, status becomes 0 whatever was passed.
			this.committed = ((InscribeMedia)media).isCommitted();
			if (lunaCollectionId.isValidCollection())
				status =  0;
		}
		this.setStatus(status);
	}
	
	public InscribeMedia(LunaCollectionId lunaCollectionId, String recordId, Media media, boolean isRecordCommitted, short status,  Map<String, String> summaryFields) throws Exception {
		this(lunaCollectionId, recordId, media, isRecordCommitted, status);
		this.summaryFields = summaryFields;
	}
	
	private String constructId() throws Exception {
		if(recordId == null)
			recordId = "";		
		// A non-positive mediaId leaves the last slot empty. If the collection id prints as
		// c1~c2~c3, record r9 with no media gives c1~c2~c3~r9~.
		return lunaCollectionId.toString() + ID_SEPERATOR + recordId + ID_SEPERATOR + (mediaId > 0 ? mediaId : "");
	}

	/**
	 * Returns the url of the media by size if mediaId is set.
	 * If mediaId is not set a default thumbnail is returned.
	 */
	@Override
	public String getUrlBySize(int size) {
		//return default image if mediaId is not set
		if(mediaId > 0)
			return super.getUrlBySize(size);
		else
			return "/editor/images/luna-media-icons/default-thumbnail.gif";
	}

	/**
	 * Only an id with exactly five tokens and a non-empty fifth gives a result. For
	 * c1~c2~c3~r9~42, true gives 42 and false gives c1~c2~c3~~42 with the record slot emptied;
	 * anything else gives null.
	 */
	public static String getMediaId(String id, boolean stripCollectionId) {
		String mediaId = null;
		
		if(!StringUtils.isEmpty(id)){
			String[] idArray = org.apache.commons.lang.StringUtils.splitPreserveAllTokens(id, ID_SEPERATOR);
			if(idArray.length == 5 && StringUtils.isNotEmpty(idArray[4])){
				if(stripCollectionId){
					mediaId = idArray[4];
				}else{
					mediaId = idArray[0]+ID_SEPERATOR + idArray[1] + ID_SEPERATOR + idArray[2] + ID_SEPERATOR + ID_SEPERATOR + idArray[4];
				}
			}
		}
		
		return mediaId;
	}
	
	/**
	 * Needs more than three tokens and a non-empty fourth. For c1~c2~c3~r9~42, true gives r9 and
	 * false gives c1~c2~c3~r9; a media-only id such as c1~c2~c3~~42 gives null.
	 */
	public static String getRecordId(String id, boolean stripCollectionId) {
		String recordId = null;
		
		if(!StringUtils.isEmpty(id)){
			String[] idArray = StringUtils.splitByWholeSeparatorPreserveAllTokens(id, ID_SEPERATOR);
			if(idArray.length > 3 && StringUtils.isNotEmpty(idArray[3])){
				if(stripCollectionId)
					recordId = idArray[3];
				else
					recordId = idArray[0]+ID_SEPERATOR + idArray[1] + ID_SEPERATOR + idArray[2] + ID_SEPERATOR + idArray[3];
			}
		}
		
		return recordId;
	}
	
	public static String getCollectionIdString(String id) {
		String collId = null;
		
		if(!StringUtils.isEmpty(id)){
			// The limit of four keeps everything after the third separator in one token, so only
			// the first three tokens are joined again; an id with three or fewer tokens gives
			// null.
			String[] idArray = StringUtils.splitByWholeSeparatorPreserveAllTokens(id, ID_SEPERATOR, 4);
			if(idArray != null && idArray.length > 2)
				collId = idArray[0]+ID_SEPERATOR + idArray[1] + ID_SEPERATOR + idArray[2];
		}
		
		return collId;
	}
	
	public static LunaCollectionId getCollectionId(String id) {
		LunaCollectionId collId = null;
		
		if(!StringUtils.isEmpty(id)){
			collId = new LunaCollectionId(getCollectionIdString(id));
		}
		
		return collId;
	}
	
	/**
	 * Unlike the instance version, a null mediaId leaves the media slot empty, and the collection
	 * string is only checked for being non-empty.
	 */
	public static String constructId(String collectionIdString, String recordId, String mediaId) throws Exception {
		if(StringUtils.isEmpty(collectionIdString))
			throw new Exception("Invalid Inscribe Media");
		
		if(recordId == null)
			recordId = "";
		
		return collectionIdString + ID_SEPERATOR + recordId + ID_SEPERATOR + (mediaId != null ? mediaId : "");
	}
	
	public static String constructId(LunaCollectionId lunaCollectionId, String recordId, String mediaId) throws Exception {
		if(lunaCollectionId == null || !lunaCollectionId.isValid())
			throw new Exception("Invalid Inscribe Media");
		
		if(recordId == null)
			recordId = "";
		
		return lunaCollectionId.toString() + ID_SEPERATOR + recordId + ID_SEPERATOR + (mediaId != null ? mediaId : "");
	}
		
	/**
	 * Replaces each InscribeMedia with the collection id and then each hyphen with a tilde,
	 * including hyphens inside the collection id text. So InscribeMedia-r9-42 becomes the
	 * collection id followed by ~r9~42.
	 */
	public static String convertToId(LunaCollectionId lunaCollectionId, String inscribeMediaId) throws Exception {
		if(lunaCollectionId == null || !lunaCollectionId.isValid())
			throw new Exception("Invalid Inscribe Media");
		
		String s = StringUtils.replace(inscribeMediaId, "InscribeMedia", lunaCollectionId.toString());
		s = StringUtils.replace(s, "-","~");
		return s;
	}
	
	
	public String getRecordId() {
		return recordId;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	public boolean isCommitted() {
		return committed;
	}

	public void setCommitted(boolean isCommitted) {
		this.committed = isCommitted;
	}
	
	public LunaCollectionId getLunaCollectionId() throws Exception {
		return lunaCollectionId;
	}

	@Override
	public String toString(){
		return "[Record ID :" + recordId + " media ID: " + super.mediaId +"]";
	}

	public @JsonIgnore Map<String, String> getSummaryFields() {
		return summaryFields;
	}

	public @JsonIgnore void setSummaryFields(Map<String, String> summaryFieldMap) {
		this.summaryFields = summaryFieldMap;
	}
	
	public boolean isStarred() {
		return starred;
	}

	public void setStarred(boolean starred) {
		this.starred = starred;
	}

	@JsonProperty
	public String getMediaType(){
		// Null unless both the media id and the type are positive.
		if(mediaId > 0 && getType() > 0)
			return ImageFile.getMediaTypeToString(getType());
		
		return null;
	}
}
