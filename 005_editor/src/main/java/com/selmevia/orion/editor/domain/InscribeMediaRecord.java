/*
 * Groups a record id, its collection, an optional Media and a map of field values under the same
 * collection~record~media id as InscribeMedia. getId and toString both need lunaCollectionId to be
 * set.
 */
package com.selmevia.orion.editor.domain;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.jaxb.StringListMapAdapter;

import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "inscribeMediaRecord")
public class InscribeMediaRecord {

	private static final long serialVersionUID = 1L;
	public static final String ID_SEPERATOR = "~";

	private String recordId;
	LunaCollectionId lunaCollectionId;
	private Media media;
	private long mediaId;
	private String id;
	private Map<String, Object> fieldValueMap;

	public InscribeMediaRecord(String recordId,
			LunaCollectionId lunaCollectionId, Media media,
			Map<String, Object> fieldValueMap) {
		super();
		this.recordId = recordId;
		this.lunaCollectionId = lunaCollectionId;
		this.media = media;
		this.fieldValueMap = fieldValueMap;
		// The id is built eagerly. If that fails, for example with a null collection id, the stack
		// trace is printed and id stays null, so getId tries again later.
		try{
			id = constructId();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public String getId() throws Exception {
		if(id == null)
			id = constructId();
		return id;

	}

	/**
	 * Uses the mediaId field when it is positive, then the attached media's id, and returns 0 when
	 * neither is there.
	 */
	public long getMediaId() {
		if(mediaId > 0)
			return mediaId;
		else if(media != null)
			return media.getMediaId();
		else
			return 0;
	}

	public String getRecordId() {
		return recordId;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	public LunaCollectionId getLunaCollectionId() {
		return lunaCollectionId;
	}

	public void setLunaCollectionId(LunaCollectionId lunaCollectionId) {
		this.lunaCollectionId = lunaCollectionId;
	}

	public Media getMedia() {
		return media;
	}

	public void setMedia(Media media) {
		this.media = media;
	}

	public InscribeMediaRecord() {
	}

	public InscribeMediaRecord(String recordId) {
		super();
		this.recordId = recordId;
	}

	public InscribeMediaRecord(String recordId,
			Map<String, Object> fieldValueMap) {
		super();
		this.recordId = recordId;
		this.fieldValueMap = fieldValueMap;
	}

	/**
	 * Field values are converted with StringListMapAdapter for XML binding.
	 */
	@XmlJavaTypeAdapter(StringListMapAdapter.class)
	public Map<String, Object> getFieldValueMap() {
		return fieldValueMap;
	}

	public void setFieldValueMap(Map<String, Object> fieldValueMap) {
		this.fieldValueMap = fieldValueMap;
	}

	/**
	 * Turns a null recordId into an empty string on the field. The media slot is empty when there
	 * is no media or its id is not positive.
	 */
	private String constructId() throws Exception {
		if (recordId == null)
			recordId = "";
		return lunaCollectionId.toString()
				+ ID_SEPERATOR
				+ recordId
				+ ID_SEPERATOR
				+ (media != null && media.getMediaId() > 0 ? media.getMediaId()
						: "");
	}

	@Override
	public String toString(){
		// getId can throw when no collection id is set; the error is printed and an empty string
		// is returned.
		try {
			return "[Record ID :" + recordId + " media ID: " + (media != null ? media.getMediaId(): "null") + " ID: " + getId() + " media filename: "+(media != null ? media.getFileName() : "null") +"]";
		} catch (Exception e) {
			e.printStackTrace();
		}
        return "";
	}

}
