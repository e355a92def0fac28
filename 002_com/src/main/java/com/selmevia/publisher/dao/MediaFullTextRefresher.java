package com.selmevia.publisher.dao;

import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.common.solr.PublisherSolrServerAdapter;
import com.selmevia.publisher.common.util.net.LunaURLContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.apache.xerces.util.XMLChar;

/**
 * Rebuilds ONLY the {@code fullTextSearchField} (book full text + transcription) on an existing
 * Solr document, without a full reindex.
 *
 * The live document is read via a SolrQuery with {@code fields=*}; every stored field EXCEPT
 * {@code fullTextSearchField} (and the internal fields in {@link #FIELDS_TO_DROP}) is cloned, a freshly
 * rebuilt {@code fullTextSearchField} is added and the document is re-added via
 * {@link PublisherSolrServerAdapter} to the core it was found in, then committed.
 *
 * Book full text is re-derived by building a transient PublisherMedia from the stored fields and
 * re-running the same LunaURLContent call the save path uses. A fullTextUrl() that yields no
 * extractable text FAILS the refresh (logged, nothing written) rather than deleting the field.
 */
public class MediaFullTextRefresher {

	protected final Log logger = LogFactory.getLog(getClass());

	/** Internal fields that are never re-added. */
	private static final Set<String> FIELDS_TO_DROP = new HashSet<String>(Arrays.asList(
			"_version_", "_root_", "_luna_who_text", "_luna_what_text", "_luna_where_text", "_luna_when_text"));

	private PublisherSolrServerAdapter privateAdapter;
	private PublisherSolrServerAdapter publicAdapter;
	private TranscriptionProjectionReader projectionReader;

	public void setPrivateAdapter(PublisherSolrServerAdapter privateAdapter) {
		this.privateAdapter = privateAdapter;
	}

	public void setPublicAdapter(PublisherSolrServerAdapter publicAdapter) {
		this.publicAdapter = publicAdapter;
	}

	public void setProjectionReader(TranscriptionProjectionReader projectionReader) {
		this.projectionReader = projectionReader;
	}

	/**
	 * Fixed stripe of plain ReentrantLocks. Two refreshes for the same mediaId hash to the
	 * same stripe and serialize; refreshes for different stripes run in parallel. Memory is bounded
	 * by the stripe count instead of one lock per mediaId.
	 */
	private static final int LOCK_STRIPES = 256;
	private final java.util.concurrent.locks.ReentrantLock[] locks = newStripes(LOCK_STRIPES);

	private static java.util.concurrent.locks.ReentrantLock[] newStripes(int n) {
		java.util.concurrent.locks.ReentrantLock[] a = new java.util.concurrent.locks.ReentrantLock[n];
		for (int i = 0; i < n; i++) {
			a[i] = new java.util.concurrent.locks.ReentrantLock();
		}
		return a;
	}

	private java.util.concurrent.locks.ReentrantLock lockFor(String mediaId) {
		// Clearing the sign bit keeps the index in 0..255 even for a negative hashCode, where
		// Math.abs(Integer.MIN_VALUE) would stay negative. For example, a hashCode of -1 becomes
		// 2147483647, and 2147483647 % 256 = 255.
		return locks[(mediaId.hashCode() & 0x7fffffff) % LOCK_STRIPES];
	}

	/**
	 * Rebuild {@code fullTextSearchField} for one media document and commit. Serialized per mediaId
	 * via a striped lock (see {@link #locks}). Returns true if the document was rewritten, false if
	 * refused/failed/not found.
	 */
	public boolean refresh(String mediaId) {
		// Returns before lockFor, which would throw on a null id through hashCode.
		if (mediaId == null || mediaId.trim().length() == 0) {
			return false;
		}
		java.util.concurrent.locks.ReentrantLock lock = lockFor(mediaId);
		// lock() sits outside the try, so unlock only runs once the lock is held. The lock is
		// reentrant, so a nested refresh on the same thread does not deadlock.
		lock.lock();
		try {
			return refreshLocked(mediaId);
		} finally {
			lock.unlock();
		}
	}

	private boolean refreshLocked(String mediaId) {
		// Find the existing document in whichever core holds it (private first, then public).
		PublisherSolrServerAdapter adapter = privateAdapter;
		// The private core is searched first, so a document present in both cores is rewritten
		// only in the private one. `adapter` remembers which core matched so the write goes back
		// to that core.
		SolrDocument existing = findIn(privateAdapter, mediaId);
		if (existing == null) {
			adapter = publicAdapter;
			existing = findIn(publicAdapter, mediaId);
		}
		if (existing == null) {
			logger.warn("refresh: media document not found in either core mediaId=" + mediaId
					+ " operation=refresh");
			return false;
		}

		// Read the projection before any write; a read failure fails this media with nothing written.
		TranscriptionProjectionReader.ProjectionRead projection;
		// The projection is read before any Solr write, so a read failure leaves the document
		// untouched.
		try {
			projection = projectionReader.read(mediaId);
		} catch (Exception ex) {
			logger.error("refresh: projection read failed mediaId=" + mediaId
					+ " revision=unknown operation=refresh", ex);
			return false;
		}
		// Only used in log lines. An absent projection logs "n/a" instead of its -1 revision.
		final String revisionLabel = projection.isPresent() ? String.valueOf(projection.getRevision()) : "n/a";

		// Clone every stored field except fullTextSearchField and the dropped internal fields.
		try {
			SolrInputDocument rebuilt = new SolrInputDocument();
			for (String field : existing.getFieldNames()) {
				// _version_ and _root_ are Solr-managed, and the _luna_ fields are never carried
				// over to the rebuilt document.
				if (FIELDS_TO_DROP.contains(field)) {
					continue;
				}
				if (PublisherMedia.FULL_TEXT_SEARCH_FIELD.equals(field)) {
					continue;
				}
				// Preserve multi-valued fields as multiple values.
				Object single = existing.getFieldValue(field);
				// Values are copied one by one only when there are two or more. Otherwise the
				// first value is copied, and a field whose value is null is omitted.
				java.util.Collection<Object> multi = existing.getFieldValues(field);
				if (multi != null && multi.size() > 1) {
					for (Object v : multi) {
						rebuilt.addField(field, v);
					}
				} else if (single != null) {
					rebuilt.addField(field, single);
				}
			}

			// The old fullTextSearchField values were skipped above, so these become its only
			// values: book text first, then transcription.
			for (String content : rebuildFullText(existing, projection)) {
				rebuilt.addField(PublisherMedia.FULL_TEXT_SEARCH_FIELD, content);
			}

			UpdateResponse response = adapter.add(rebuilt);
			// A null response means nothing was written, so no commit follows. If the commit
			// itself throws, the catch returns false even though the add was already sent.
			if (response == null) {
				logger.error("refresh: Solr add returned null (write failed after retries) mediaId="
						+ mediaId + " revision=" + revisionLabel + " operation=refresh");
				return false;
			}
			// Commit so the rebuilt full-text field is visible to search.
			adapter.commit();
			logger.info("refresh: rebuilt fullTextSearchField mediaId=" + mediaId
					+ " revision=" + revisionLabel + " operation=refresh");
			return true;
		} catch (Exception ex) {
			// Log and fail this one media.
			logger.error("refresh: failed mediaId=" + mediaId
					+ " revision=" + revisionLabel + " operation=refresh", ex);
			return false;
		}
	}

	/**
	 * Derive the full-text content strings that {@link #refresh} appends to the cloned Solr doc:
	 * book full text first, then transcription text, each with invalid XML characters stripped.
	 * Makes no Solr call.
	 */
	protected List<String> rebuildFullText(SolrDocument existing, TranscriptionProjectionReader.ProjectionRead projection) {
		List<String> out = new ArrayList<String>();

		// Book full text, re-derived from the stored fields.
		String bookText = bookTextFor(existing);
		// bookTextFor throws on blank retrieved text, so this check only filters out the null
		// returned for a media without a full-text URL.
		if (bookText != null && bookText.trim().length() > 0) {
			String clean = stripInvalidXmlCharacters(bookText);
			out.add(clean);
		}

		// Transcription text from the projection.
		String transcriptionText = projection.getText();
		// An absent projection carries an empty string, so no transcription value is added.
		if (transcriptionText != null && transcriptionText.trim().length() > 0) {
			out.add(stripInvalidXmlCharacters(transcriptionText));
		}

		return out;
	}

	/**
	 * Re-derive the book full-text content string for a media doc, or null if it has no full-text URL.
	 * Throws if the URL is set but no text could be retrieved.
	 */
	protected String bookTextFor(SolrDocument existing) {
		// The transient media gets every stored value, including the old fullTextSearchField and
		// internal fields. Null values are skipped, so fullTextUrl() sees the same data the save
		// path did.
		PublisherMedia media = new PublisherMedia();
		for (String field : existing.getFieldNames()) {
			java.util.Collection<Object> vals = existing.getFieldValues(field);
			if (vals == null) {
				continue;
			}
			for (Object v : vals) {
				if (v != null) {
					media.addField(field, v);
				}
			}
		}
		// A fullTextUrl() that yields no extractable text fails the refresh (throws -> caller logs
		// and writes nothing) rather than silently dropping the field.
		String url = media.fullTextUrl();
		if (url == null) {
			return null;
		}
		LunaURLContent luc = new LunaURLContent();
		String text = null;
		try {
			// Only "Book" and "MISC" fetch text. Any other mediaType with a URL leaves text null
			// and so throws below.
			if ("Book".equals(media.getFieldValue("mediaType"))) {
				text = luc.bookText(url);
			} else if ("MISC".equals(media.getFieldValue("mediaType"))) {
				text = luc.fullText(url);
			}
		} catch (Exception ex) {
			throw new IllegalStateException("could not re-derive book full text for " + media.id()
					+ " (refusing to write, this would erase it)", ex);
		}
		if (text == null || text.trim().length() == 0) {
			throw new IllegalStateException("fullTextUrl() is set for " + media.id()
					+ " but no book text was retrieved (refusing to write, this would erase it)");
		}
		return text;
	}

	/** Minimal escape for embedding a value in a Solr phrase query. */
	static String escapeSolrLiteral(String v) {
		// Backslashes are doubled before quotes are escaped; otherwise the backslash added for a
		// quote would be doubled too. For example, a"b becomes a\"b.
		return v.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/** Same as SolrServerMediaDAO.stripInvalidXmlCharacters. */
	private static String stripInvalidXmlCharacters(String input) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < input.length(); ) {
			int ch = input.codePointAt(i);
			i += Character.charCount(ch);
			// Works per code point. Control characters such as U+0001 are dropped, while tab, LF
			// and CR are kept.
			if (XMLChar.isValid(ch)) {
				sb.appendCodePoint(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns null both for an unset adapter and for a failed query, so the caller treats a query
	 * error as "not found in this core".
	 */
	private SolrDocument findIn(PublisherSolrServerAdapter adapter, String mediaId) {
		if (adapter == null) {
			return null;
		}
		try {
			SolrQuery query = new SolrQuery("id:\"" + escapeSolrLiteral(mediaId) + "\"");
			query.setFields("*");
			// Only the first match is used, even if several documents share the id.
			query.setRows(1);
			QueryResponse response = adapter.query(query, false);
			SolrDocumentList results = response.getResults();
			if (results == null || results.isEmpty()) {
				return null;
			}
			return results.get(0);
		} catch (Exception ex) {
			logger.error("findIn: query failed mediaId=" + mediaId + " revision=unknown operation=refresh", ex);
			return null;
		}
	}
}
