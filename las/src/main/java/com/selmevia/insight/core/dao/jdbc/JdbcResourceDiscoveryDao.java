/*
 * Walks each stream's pages from last to first by their prev links, and each page's items from end
 * to start, so activities come newest first and the walk stops at the first one that ended no
 * later than lastCrawl. A failing manifest is logged and skipped, and each stream ends with a
 * media commit and the saved crawl times.
 */
package com.selmevia.insight.core.dao.jdbc;

import com.selmevia.insight.core.domain.SharedExtendedCollectionProperties;
import com.selmevia.insight.core.domain.SharedMediaCollection;
import com.selmevia.publisher.distribution.task.IiifTaskLog;

import java.time.OffsetDateTime;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Crawls an IIIF Change Discovery stream (an OrderedCollection of activities): from its last page
 * backwards, the newest activity of each manifest that ended after the collection's last crawl
 * imports it (Create, Update, ...) or removes it (Delete, Remove). lastCrawl becomes the crawl's
 * start, lastProcessed the end time of the newest activity processed.
 */
public class JdbcResourceDiscoveryDao extends JdbcIiifCollectionsDao {

	@Override
	public void fetchExternalPublicContent(List<String> uris) {
		// A fresh insertion-ordered set for each call keeps this run's log entries in the order
		// they were added.
		progressLogs = new LinkedHashSet<IiifTaskLog>();
		for (String uri : uris) {
			Date start = new Date();
			JSONObject stream = read(uri);
			SharedMediaCollection mc = findOrCreateCollection(uri, stream);
			SharedExtendedCollectionProperties props = (SharedExtendedCollectionProperties) mc.getExtendedCollectionProperties();
			Date lastCrawl = props.getLastCrawl();
			Date newest = null;
			int imported = 0, removed = 0;
			Set<String> seen = new HashSet<String>();
			JSONObject last = stream.optJSONObject("last");
			String pageId = last == null ? null : last.getString("id");
			crawl:
			while (pageId != null) {
				JSONObject page = read(pageId);
				JSONArray items = page.optJSONArray("orderedItems");
				for (int i = items == null ? -1 : items.length() - 1; i >= 0; i--) {
					JSONObject activity = items.getJSONObject(i);
					Date end = activity.has("endTime") ? Date.from(OffsetDateTime.parse(activity.getString("endTime")).toInstant()) : null;
					// Activities without endTime never stop the walk. With lastCrawl at 10:00, an
					// activity ending at 10:05 is processed, while one ending at exactly 10:00
					// ends every remaining page of this stream.
					if (lastCrawl != null && end != null && !end.after(lastCrawl)) {
						break crawl;
					}
					JSONObject object = activity.getJSONObject("object");
					String objectUri = object.getString("id");
					// seen keeps only the first, and so the newest, activity for each manifest, so
					// an older Create met after a newer Delete of the same id is skipped.
					if (!"Manifest".equals(object.optString("type")) || !seen.add(objectUri)) {
						continue;
					}
					String type = activity.optString("type");
					try {
						if ("Delete".equals(type) || "Remove".equals(type)) {
							removed += removeManifest(mc, objectUri) ? 1 : 0;
						} else {
							importManifest(mc, objectUri);
							imported++;
						}
					} catch (Exception e) {
						logger.error("could not process " + objectUri, e);
						addLog(new Date(), "error.task-execution", "could not process " + objectUri + ": " + e.getMessage());
					}
					if (end != null && (newest == null || end.after(newest))) {
						newest = end;
					}
				}
				JSONObject prev = page.optJSONObject("prev");
				pageId = prev == null ? null : prev.getString("id");
			}
			mediaDAO.commitTransaction();
			// lastCrawl takes the time from before the stream was read, so an activity that ends
			// while the crawl runs still counts as newer on the next run.
			props.setLastCrawl(start);
			if (newest != null) {
				props.setLastProcessed(newest);
			}
			collectionDao.saveMediaCollection(mc);
			addLog(start, "completed", "imported " + imported + " and removed " + removed + " manifests from " + uri);
		}
	}
}
