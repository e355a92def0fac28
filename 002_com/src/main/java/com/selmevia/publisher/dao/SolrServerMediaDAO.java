package com.selmevia.publisher.dao;

import com.selmevia.publisher.common.dao.SolrMediaDAO;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.common.util.net.LunaURLContent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.xerces.util.XMLChar;

public class SolrServerMediaDAO extends SolrMediaDAO {
	

	/**
	 * A field named simpleSearchField or ending in _sortable marks a record whose sortable copies
	 * may already exist.
	 */
	protected Pattern adjustedRecordPattern = Pattern.compile("^simpleSearchField$|_sortable$");
	/**
	 * Uses find(), so unanchored alternatives match anywhere. For example, "urlSizeLarge" and
	 * "date_dt" are both excluded from sortable copies.
	 */
	protected Pattern excludingPattern = Pattern.compile("^simpleSearchField$|^_luna_|^id$|^urlSize|^urlSource|^refUrlSize|^referenceMediaId$|_dt$|_s$");
	
	// Lazy-constructed; see getTranscriptionProjectionReader().
	private TranscriptionProjectionReader transcriptionProjectionReader;

	@Override
	public PublisherMedia findByPrimaryKey(Long id) {
		return null;
	}

	public List<PublisherMedia> findAll(int startIndex, int fetchSize) {
		return null;
	}

	@Override
	public List<PublisherMedia> findByExample(PublisherMedia exampleInstance, String[] excludeProperty) {
		return null;
	}

	@Override
	public PublisherMedia save(PublisherMedia entity) {
		// Order matters. Sortable copies are made before the full-text fields exist, so
		// fullTextSearchField gets no sortable copy. Transcription comes last so its duplicate
		// check sees the book text.
		entity.prepareSolrInputDocument();
		addSortableFieldForBackwardCompatibility(entity);
		addFullTextSearchFieldForBook(entity);
		addFullTextSearchFieldForTranscription(entity);
		entity = super.save(entity);
		entity.setStatus(10); 
		
		logger.debug("save(..): saved media: " + entity);

		return entity;
	}

	@Override
	public void delete(PublisherMedia entity) {
		// Prepare the document here so callers do not have to before deleting.
		entity.prepareSolrInputDocument();
		super.delete(entity);
	}

	/**
	 * Add the sortable copy field for backward compatibility to every field not matched by the excluding pattern.
	 * @param pm
	 */
	protected void addSortableFieldForBackwardCompatibility(PublisherMedia pm) {
		logger.debug("populateAdditionalFields(..)");
		Set<String> fieldnameSet = pm.getFieldNames();
		
		// checking the values of the field: this should be done to make sure that the soft copy has not been created. 
		boolean alreadyAdjustedRecord = false;
		List<String> filedsNeedingToBeAdjusted = new ArrayList<String>();
		List<String> alreadyAdjustedFields = new ArrayList<String>();
		Iterator<String> it = fieldnameSet.iterator();
		while(it.hasNext()){
			String fieldName = it.next();
			Matcher matcher = adjustedRecordPattern.matcher(fieldName);
			Matcher excludingMatcher = excludingPattern.matcher(fieldName);
			try{
				// Any single match sets the flag. It only triggers the warning below; sortable
				// copies are still added.
				while(matcher.find()){
					alreadyAdjustedFields.add(fieldName);
					if(!alreadyAdjustedRecord){
						alreadyAdjustedRecord = true;
						break;
					}
				}
				
				// no need to populate a soft copy if the corresponding field has been a multi value or a date value, or is the field of 'simpleSearchField' or primary index field
				boolean shouldExclude = false;
				if(excludingMatcher.find()){
					shouldExclude = true;
				}
				
				if(!shouldExclude){
					filedsNeedingToBeAdjusted.add(fieldName);
				}
				
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		// Add id_sortable field; this ID field is not considered to be created during the batch upload therefore it is not included in the excluding list.
		pm.addField("id_sortable", pm.getInstitutionId() + "~" + pm.getCollectionId() + "~" + pm.getUniqueCollectionId() + "~" + pm.getObjectId() + "~" + pm.getMediaId());
		
		if(alreadyAdjustedRecord){
			logger.warn("Check the data for PublisherMedia, id: " + pm.id() + 
				". The fields and values might have been already adjusted for backward compatibility since the fields include: " + alreadyAdjustedFields);
		}
		
		// create soft copy field and values for those that need to be adjusted.
		Iterator<String> fieldNameIterator = filedsNeedingToBeAdjusted.iterator();
		// Names were collected into a separate list first, so the addField calls here and the
		// id_sortable add above do not disturb iteration over the field-name set.
		while(fieldNameIterator.hasNext()){
			String fieldName = fieldNameIterator.next();
			pm.addField(fieldName + PublisherMedia._SORTABLE, pm.getFieldValue(fieldName));
		}
		
		logger.debug("prepareSolrInputDocumentForBackwardCompatibility(..): prepared publisher media = " + pm);
	}

	protected void addFullTextSearchFieldForBook(PublisherMedia pm){

		pm.getSolrInputDocument();
		String url = pm.fullTextUrl();
		if(url!=null){
			LunaURLContent luc = new LunaURLContent();
			String fieldValue = null;
			try {
				logger.info("prepareSolrInputDocument(): obtaining fulltext data at: " + url);
				if("Book".equals(pm.getFieldValue("mediaType"))){
					fieldValue = luc.bookText(url);
				}else if("MISC".equals(pm.getFieldValue("mediaType"))){
					logger.debug("exports full text index field value for misc.");
					fieldValue = luc.fullText(url);
				}
				if(fieldValue!=null){
					logger.info("prepareSolrInputDocument(): obtained fulltext data: length = " + fieldValue.length());
				}
			} catch (Exception e) {
				// Unlike the refresher, a failed fetch here only prints the trace. The media is
				// saved without book text.
				e.printStackTrace();
			}
			if(fieldValue!=null){

				// The same cleaning runs on book and transcription text, so their values compare
				// equal in the duplicate check below.
				String newValue = stripInvalidXmlCharacters(fieldValue);
				if(!newValue.equals(fieldValue)){
					logger.info("Invalid XML character(s) detected and removed!");
					fieldValue = newValue;
				}
				
				pm.addField(PublisherMedia.FULL_TEXT_SEARCH_FIELD, fieldValue);
			}
			
		}
		
	}
	
	/** Lazy accessor so the DBUtil-backed reader is not touched at bean-construction time. */
	protected TranscriptionProjectionReader getTranscriptionProjectionReader() {
		// Created on first use.
		if (transcriptionProjectionReader == null) {
			transcriptionProjectionReader = new TranscriptionProjectionReader();
		}
		return transcriptionProjectionReader;
	}

	/**
	 * Append the active transcription projection text for the media to fullTextSearchField.
	 * Nothing is added when the projection has no text or the same cleaned text is already present.
	 * A read error degrades to no transcription text rather than failing the save.
	 */
	protected void addFullTextSearchFieldForTranscription(PublisherMedia pm) {
		if (pm == null) {
			return;
		}
		String mediaId = pm.id();
		if (mediaId == null || mediaId.trim().length() == 0) {
			return;
		}

		String text;
		try {
			// activeTextFor returns an empty string when no active row exists, which the blank
			// check below filters out.
			text = getTranscriptionProjectionReader().activeTextFor(mediaId);
		} catch (Exception ex) {
			// A projection read failure must not fail this media's save; index without transcription text.
			logger.error("addFullTextSearchFieldForTranscription: projection read failed, indexing without transcription text mediaId="
					+ mediaId + " revision=unknown operation=contribute", ex);
			return;
		}

		if (text == null || text.trim().length() == 0) {
			return;
		}

		// Strip invalid chars the same way addFullTextSearchFieldForBook does before the field add.
		String cleaned = stripInvalidXmlCharacters(text);
		if(!cleaned.equals(text)){
			logger.info("Invalid XML character(s) detected and removed from transcription projection!");
		}

		// Idempotence guard: skip if the cleaned transcription text is already a fullTextSearchField value.
		List<String> existing = pm.getFieldValueList(PublisherMedia.FULL_TEXT_SEARCH_FIELD);
		// An exact match on an already-present value keeps repeated calls from adding the
		// transcription twice.
		if (existing != null && existing.contains(cleaned)) {
			logger.info("addFullTextSearchFieldForTranscription(): already present, skipping mediaId = " + mediaId);
			return;
		}

		logger.info("addFullTextSearchFieldForTranscription(): mediaId = " + mediaId + ", length = " + cleaned.length());
		pm.addField(PublisherMedia.FULL_TEXT_SEARCH_FIELD, cleaned);
	}

	@Override
	public List<PublisherMedia> save(List<PublisherMedia> entities) {
		// A null list is passed through as null without calling super.save.
		if(entities==null){
			return null;
		}
		
		Iterator<PublisherMedia> iter = entities.iterator();
		int removalCount = 0;
		while(iter.hasNext()){
			PublisherMedia entity = iter.next();
			try{
				// Any preparation failure removes the entity from the caller's own list, so it is
				// neither saved nor returned.
				entity.prepareSolrInputDocument();
				addSortableFieldForBackwardCompatibility(entity);
				addFullTextSearchFieldForBook(entity);
				addFullTextSearchFieldForTranscription(entity);
			}catch(Exception e){
				logger.error("Removing this potentially problematic entity before save()");
				iter.remove();
				removalCount++;
			}
		}
		
		// The size is taken after removals, so it counts only the entities being saved.
		logger.warn("# of removed entities in this batch: " + removalCount + " # of entities to save: " + entities.size());
		
		entities = super.save(entities);
		
		Iterator<PublisherMedia> it = entities.iterator();
		while(it.hasNext()){
			PublisherMedia entity = it.next();
			entity.setStatus(10); 
		}
		return entities;
	}

	public static String stripInvalidXmlCharacters(String input) {
	    StringBuilder sb = new StringBuilder();
	    for (int i = 0; i < input.length(); ) {
	        int ch = input.codePointAt(i);
	        i += Character.charCount(ch);
	        if (org.apache.xerces.util.XMLChar.isValid(ch)) {
	            sb.appendCodePoint(ch);
	        }
	    }
	    return sb.toString();
	}
}
