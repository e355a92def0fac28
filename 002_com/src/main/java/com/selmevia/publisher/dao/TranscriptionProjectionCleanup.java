package com.selmevia.publisher.dao;

import com.selmevia.publisher.common.util.db.DBUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.query.NativeQuery;

/**
 * Best-effort deletion of transcription projection rows for a single media or for all media
 * of a collection. Any failure is logged and swallowed so it never fails the caller.
 */
public class TranscriptionProjectionCleanup {

	private static final Log logger = LogFactory.getLog(TranscriptionProjectionCleanup.class);

	/**
	 * Same table name as TranscriptionProjectionReader.TABLE; the two must stay equal.
	 */
	static final String TABLE = "IMAGE_TRANSCRIPTION_FULLTEXT_PROJECTION";

	/**
	 * Exact match on one media id, with no wildcard handling.
	 */
	private static final String DELETE_ONE =
			"DELETE FROM " + TABLE + " WHERE media_id = :key";

	// LIKE prefix match; the LIKE wildcards % and _ in the key are escaped so the prefix matches literally.
	private static final String DELETE_BY_COLLECTION_PREFIX =
			"DELETE FROM " + TABLE + " WHERE media_id LIKE :key ESCAPE '\\'";

	public void deleteForMedia(String mediaId) {
		if (mediaId == null || mediaId.trim().length() == 0) {
			return;
		}
		run(DELETE_ONE, mediaId, mediaId);
	}

	public void deleteForCollection(String collectionKey) {
		if (collectionKey == null || collectionKey.trim().length() == 0) {
			return;
		}
		// The key is trimmed, escaped, then terminated with "~" so that "42" matches "42~..." and
		// not "420~...". For example, "a_b" becomes "a\_b~%".
		String prefix = escapeLikeWildcards(collectionKey.trim());
		if (!prefix.endsWith("~")) {
			prefix = prefix + "~";
		}
		// The raw key is logged rather than the escaped pattern.
		run(DELETE_BY_COLLECTION_PREFIX, prefix + "%", collectionKey);
	}

	private static String escapeLikeWildcards(String s) {
		return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}

	private void run(String sql, String paramValue, String logId) {
		// Runs the statement in its own transaction unless one is already active. Any failure is
		// logged and swallowed; the rollback is guarded so a rollback failure cannot mask the original
		// exception.
		Session session = null;
		boolean ownTransaction = false;
		boolean transactionCompleted = false;
		try {
			session = DBUtil.getCurrentSession();
			// Inside a caller's active transaction the delete joins it and is not committed here;
			// the caller's commit or rollback decides.
			if (!session.getTransaction().isActive()) {
				ownTransaction = true;
				session.beginTransaction();
			}
			NativeQuery<?> q = session.createNativeQuery(sql);
			q.setParameter("key", paramValue);
			int removed = q.executeUpdate();
			if (ownTransaction) {
				session.getTransaction().commit();
				transactionCompleted = true;
			}
			logger.info("TranscriptionProjectionCleanup: removed " + removed
					+ " row(s) key=" + logId + " operation=projectionCleanup");
		} catch (Exception e) {
			// Best-effort cleanup: log and swallow.
			logger.error("TranscriptionProjectionCleanup failed key=" + logId
					+ " operation=projectionCleanup", e);
		} finally {
			// Only a transaction begun here is rolled back; a caller's transaction is left alone.
			if (ownTransaction && !transactionCompleted) {
				try {
					session.getTransaction().rollback();
				} catch (Exception e) {
					logger.error("TranscriptionProjectionCleanup cleanup failed key=" + logId
							+ " operation=projectionCleanup", e);
				}
			}
		}
	}
}
