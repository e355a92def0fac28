/*
 * Extends the Solr field bag with the id properties of one published media item.
 * prepareSolrInputDocument copies the institution, collection, unique collection, object and media
 * ids into fields that are still empty and composes the document id from them. It must therefore
 * run before getSolrInputDocument for those properties to reach the document. clone returns a copy
 * whose field lists can change without affecting the original.
 */
package com.selmevia.publisher.common.domain;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One media record of the publishing index. Its Solr id is
 * "institutionId~collectionId~uniqueCollectionId~objectId~mediaId".
 */
public class PublisherMedia extends SolrObject implements Cloneable {

	private static final long serialVersionUID = 1L;

	public static final String FULL_TEXT_SEARCH_FIELD = "fullTextSearchField";
	public static final String SIMPLE_SEARCH_FIELD = "simpleSearchField";
	public static final String _SORTABLE = "_sortable";
	/** Field holding the address of the media's full text (books and misc documents). */
	public static final String FULL_TEXT_URL = "fullTextUrl";

	protected String institutionId = null;
	protected Long collectionId = null;
	protected String uniqueCollectionId = null;
	protected Long objectId = null;
	protected Long mediaId = null;
	protected int status = 0;

	/**
	 * Reads the first value of the id field, so it stays null until prepareSolrInputDocument or a
	 * caller adds one.
	 */
	public String id() {
		Object id = getFieldValue("id");
		return id == null ? null : id.toString();
	}

	public String fullTextUrl() {
		Object url = getFieldValue(FULL_TEXT_URL);
		return url == null ? null : url.toString();
	}

	/** Adds the id fields this media carries as properties but not yet as fields. */
	@Override
	public void prepareSolrInputDocument() {
		// Fields already present take precedence over properties, so a second call adds nothing.
		putIfAbsent("institutionId", institutionId);
		putIfAbsent("collectionId", collectionId);
		putIfAbsent("uniqueCollectionId", uniqueCollectionId);
		putIfAbsent("objectId", objectId);
		putIfAbsent("mediaId", mediaId);
		// The id is composed only when institutionId and mediaId are both set; other missing parts
		// appear as the text null. For example, institutionId "inst", collectionId null,
		// uniqueCollectionId "34", objectId 5 and mediaId 9 give "inst~null~34~5~9".
		if (getFieldValue("id") == null && institutionId != null && mediaId != null) {
			addField("id", institutionId + "~" + collectionId + "~" + uniqueCollectionId + "~" + objectId + "~" + mediaId);
		}
	}

	private void putIfAbsent(String name, Object value) {
		if (value != null && getFieldValue(name) == null) {
			addField(name, value);
		}
	}

	@Override
	public PublisherMedia clone() {
		try {
			PublisherMedia copy = (PublisherMedia) super.clone();
			// super.clone copies only the fields reference, so a new map with new value lists is
			// built here; the value objects themselves are still shared with the original.
			copy.fields = new java.util.LinkedHashMap<String, List<Object>>();
			for (Map.Entry<String, List<Object>> e : fields.entrySet()) {
				copy.fields.put(e.getKey(), new ArrayList<Object>(e.getValue()));
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getInstitutionId() { return institutionId; }
	public void setInstitutionId(String institutionId) { this.institutionId = institutionId; }
	public Long getCollectionId() { return collectionId; }
	public void setCollectionId(Long collectionId) { this.collectionId = collectionId; }
	public String getUniqueCollectionId() { return uniqueCollectionId; }
	public void setUniqueCollectionId(String uniqueCollectionId) { this.uniqueCollectionId = uniqueCollectionId; }
	public Long getObjectId() { return objectId; }
	public void setObjectId(Long objectId) { this.objectId = objectId; }
	public Long getMediaId() { return mediaId; }
	public void setMediaId(Long mediaId) { this.mediaId = mediaId; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
}
