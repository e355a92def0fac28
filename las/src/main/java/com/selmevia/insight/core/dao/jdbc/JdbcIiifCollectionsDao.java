/*
 * Harvests remote IIIF collections into shared public collections. For each address,
 * fetchExternalPublicContent reads the JSON, finds or creates its collection through the
 * MediaCollectionDao, imports each manifest listed under items (or manifests) into a SHARED_MEDIA
 * row and a PublisherMedia document, then commits the media DAO and saves the crawl times. A
 * manifest that fails is logged and skipped, while an address that cannot be read ends the whole
 * run with an IiifException. progressLogs is replaced at the start of each run.
 */
package com.selmevia.insight.core.dao.jdbc;

import com.selmevia.insight.core.dao.MediaCollectionDao;
import com.selmevia.insight.core.domain.SharedExtendedCollectionProperties;
import com.selmevia.insight.core.domain.SharedMediaCollection;
import com.selmevia.insight.core.utils.IiifUtils;
import com.selmevia.publisher.common.dao.MediaDAO;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.distribution.IiifException;
import com.selmevia.publisher.distribution.iiif.Presentation3Util;
import com.selmevia.publisher.distribution.task.IiifTaskLog;

import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Imports a remote IIIF collection (Presentation 3, or 2 "manifests") as a shared public
 * collection: the collection row (SHARED_COLLECTIONS), one media row per manifest (SHARED_MEDIA)
 * and one document per manifest in the public index. Each imported address leaves a progress log.
 */
public class JdbcIiifCollectionsDao {

	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * Null until setDataSource; used for the SHARED_MEDIA rows only, while collection rows go
	 * through collectionDao.
	 */
	protected JdbcTemplate jdbcTemplate = null;
	protected MediaCollectionDao collectionDao = null;
	protected MediaDAO mediaDAO = null;

	/**
	 * Settings read only when a collection is first created for an address.
	 */
	protected String collectionName = null;
	protected String institutionName = null;
	protected String collectionType = null;
	/**
	 * Kept in insertion order: error entries for failed manifests, then a completed entry for the
	 * address.
	 */
	protected Set<IiifTaskLog> progressLogs = new LinkedHashSet<IiifTaskLog>();

	public void fetchExternalPublicContent(List<String> uris) {
		// A new set per run, so getProgressLogs shows only the latest run.
		progressLogs = new LinkedHashSet<IiifTaskLog>();
		for (String uri : uris) {
			Date start = new Date();
			JSONObject collection = read(uri);
			SharedMediaCollection mc = findOrCreateCollection(uri, collection);
			int imported = 0;
			// Presentation 3 lists members under items, Presentation 2 under manifests; with
			// neither, the loop runs zero times, yet the collection still gets its times and an
			// entry saying 0 manifests.
			JSONArray items = collection.has("items") ? collection.getJSONArray("items") : collection.optJSONArray("manifests");
			for (int i = 0; items != null && i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				// The type comes from type (version 3) or @type (version 2), so both "Manifest"
				// and "sc:Manifest" match; members of other types, or with none, are skipped.
				String type = item.optString("type", item.optString("@type"));
				if (type.endsWith("Manifest")) {
					String manifestUri = String.valueOf(Presentation3Util.getID(item));
					try {
						importManifest(mc, manifestUri);
						imported++;
					} catch (Exception e) {
						logger.error("could not import " + manifestUri, e);
						addLog(new Date(), "error.task-execution", "could not import " + manifestUri + ": " + e.getMessage());
					}
				}
			}
			// One commit per address, after all its manifests have been saved to the media DAO.
			mediaDAO.commitTransaction();
			// The cast holds for both paths of findOrCreateCollection, which set
			// SharedExtendedCollectionProperties.
			SharedExtendedCollectionProperties props = (SharedExtendedCollectionProperties) mc.getExtendedCollectionProperties();
			props.setLastCrawl(start);
			props.setLastProcessed(new Date());
			collectionDao.saveMediaCollection(mc);
			// The entry spans from the start of this address to now.
			addLog(start, "completed", "imported " + imported + " manifests from " + uri);
		}
	}

	protected JSONObject read(String uri) {
		try {
			return IiifUtils.readJson(new URL(uri));
		} catch (Exception e) {
			// Any read or parse failure becomes an IiifException naming the address, with the
			// original as its cause.
			throw new IiifException("could not read " + uri + ": " + e.getMessage(), e);
		}
	}

	protected void addLog(Date start, String result, String notes) {
		IiifTaskLog log = new IiifTaskLog();
		log.setStartTime(start);
		log.setEndTime(new Date());
		log.setResult(result);
		// StringUtils.abbreviate keeps the notes to at most 255 characters, ending in "..." when
		// cut.
		log.setNotes(StringUtils.abbreviate(notes, 255));
		progressLogs.add(log);
	}

	/** The shared collection of this address; a new one takes its name from the task or the label. */
	protected SharedMediaCollection findOrCreateCollection(String uri, JSONObject resource) {
		// An existing collection keeps its stored name, type and institution.
		SharedMediaCollection mc = collectionDao.getSharedCollection(uri);
		if (mc == null) {
			mc = new SharedMediaCollection();
			mc.setInstitutionId(StringUtils.defaultIfBlank(institutionName, "shared"));
			mc.setUniqueCollectionId("iiif");
			String label = StringUtils.join(Presentation3Util.getLabel(resource), "; ");
			// The task's collectionName wins when not blank; otherwise the labels joined by "; ",
			// cut to 255 characters.
			mc.setCollectionName(StringUtils.abbreviate(StringUtils.defaultIfBlank(collectionName, label), 255));
			mc.setCollectionType(collectionType);
			SharedExtendedCollectionProperties props = new SharedExtendedCollectionProperties();
			props.setUri(uri);
			mc.setExtendedCollectionProperties(props);
			// Saving assigns the collection id, which the SHARED_MEDIA queries later parse as a
			// Long.
			collectionDao.saveMediaCollection(mc);
		}
		return mc;
	}

	protected Long findMediaId(SharedMediaCollection mc, String manifestUri) {
		// Looks the media up by collection and manifest address; the first id is used if several
		// match.
		List<Long> ids = jdbcTemplate.queryForList("SELECT MEDIA_ID FROM SHARED_MEDIA WHERE COLLECTION_ID = ? AND MANIFEST_URI = ?",
		        Long.class, Long.valueOf(mc.getCollectionId()), manifestUri);
		return ids.isEmpty() ? null : ids.get(0);
	}

	/** Stores the manifest as a media of the collection (row and public document). */
	protected void importManifest(SharedMediaCollection mc, String manifestUri) {
		JSONObject manifest = read(manifestUri);
		String label = StringUtils.join(Presentation3Util.getLabel(manifest), "; ");
		JSONObject image = firstImage(manifest);
		String imageUrl = image == null ? null : String.valueOf(Presentation3Util.getID(image));
		// Reusing the row found by address keeps the same MEDIA_ID, and so the same document keys,
		// across harvests.
		Long mediaId = findMediaId(mc, manifestUri);
		if (mediaId == null) {
			jdbcTemplate.update("INSERT INTO SHARED_MEDIA (COLLECTION_ID, MANIFEST_URI) VALUES (?, ?)",
			        Long.valueOf(mc.getCollectionId()), manifestUri);
			mediaId = findMediaId(mc, manifestUri);
		}
		// Refreshes the row on every harvest; the label is cut to 1024 characters, and image is
		// null when the manifest has no first painting body.
		jdbcTemplate.update("UPDATE SHARED_MEDIA SET LABEL = ?, IMAGE_URL = ?, WIDTH = ?, HEIGHT = ?, LAST_HARVESTED = ? WHERE MEDIA_ID = ?",
		        StringUtils.abbreviate(label, 1024), imageUrl, Presentation3Util.getWidth(image), Presentation3Util.getHeight(image),
		        new Date(), mediaId);

		// The document is keyed by the collection and the media id, which also serves as its
		// object id.
		PublisherMedia pm = newMedia(mc, mediaId);
		pm.addField("mediaCollectionId", mc.getId());
		pm.addField("mediaType", "Image");
		pm.addField("manifestUrl", manifestUri);
		pm.addField("displayName", label);
		if (imageUrl != null) {
			pm.addField("urlSource", imageUrl);
		}
		// Search text is the label, then each summary and metadata value, space-separated, e.g.
		// "Harbour view" with summary "Painted 1890" gives "Harbour view Painted 1890".
		StringBuilder search = new StringBuilder(label);
		for (String s : Presentation3Util.getSummary(manifest)) {
			pm.addField("summary", s);
			search.append(' ').append(s);
		}
		JSONArray metadata = Presentation3Util.getMetadata(manifest);
		for (int i = 0; metadata != null && i < metadata.length(); i++) {
			for (Pair p : Presentation3Util.getLabelValuePairs(metadata.getJSONObject(i))) {
				pm.addField("metadata", p.getLeft() + ": " + p.getRight());
				search.append(' ').append(p.getRight());
			}
		}
		if (Presentation3Util.getRights(manifest) != null) {
			pm.addField("rights", Presentation3Util.getRights(manifest));
		}
		pm.addField(PublisherMedia.SIMPLE_SEARCH_FIELD, search.toString());
		mediaDAO.save(pm);
	}

	/** Removes the manifest's media (row and public document); false when it has none. */
	protected boolean removeManifest(SharedMediaCollection mc, String manifestUri) {
		Long mediaId = findMediaId(mc, manifestUri);
		if (mediaId == null) {
			return false;
		}
		mediaDAO.delete(newMedia(mc, mediaId));
		jdbcTemplate.update("DELETE FROM SHARED_MEDIA WHERE MEDIA_ID = ?", mediaId);
		return true;
	}

	/**
	 * Both importManifest and removeManifest build the document keys here, so a delete names the
	 * same document a save wrote.
	 */
	protected PublisherMedia newMedia(SharedMediaCollection mc, Long mediaId) {
		PublisherMedia pm = new PublisherMedia();
		pm.setInstitutionId(mc.getInstitutionId());
		pm.setCollectionId(Long.valueOf(mc.getCollectionId()));
		pm.setUniqueCollectionId(mc.getUniqueCollectionId());
		pm.setObjectId(mediaId);
		pm.setMediaId(mediaId);
		return pm;
	}

	/** The body of the first painting annotation of the first canvas, or null. */
	protected JSONObject firstImage(JSONObject manifest) {
		// Walks the first canvas, its first painting page and its first annotation; an empty or
		// missing level at any step gives null.
		JSONArray canvases = Presentation3Util.getCanvases(manifest);
		if (canvases == null || canvases.length() == 0) {
			return null;
		}
		JSONArray pages = Presentation3Util.getPaintingPages(canvases.getJSONObject(0));
		if (pages == null || pages.length() == 0) {
			return null;
		}
		JSONArray annotations = Presentation3Util.getPaintingAnnotations(pages.getJSONObject(0));
		return annotations == null || annotations.length() == 0 ? null : Presentation3Util.getBody(annotations.getJSONObject(0));
	}

	public Set<IiifTaskLog> getProgressLogs() { return progressLogs; }
	public void setCollectionName(String collectionName) { this.collectionName = collectionName; }
	public void setInstitutionName(String institutionName) { this.institutionName = institutionName; }
	public void setCollectionType(String collectionType) { this.collectionType = collectionType; }
	public void setDataSource(DataSource dataSource) { this.jdbcTemplate = new JdbcTemplate(dataSource); }
	public void setCollectionDao(MediaCollectionDao collectionDao) { this.collectionDao = collectionDao; }
	public void setMediaDAO(MediaDAO mediaDAO) { this.mediaDAO = mediaDAO; }
}
