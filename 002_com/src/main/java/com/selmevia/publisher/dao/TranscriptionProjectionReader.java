package com.selmevia.publisher.dao;

import com.selmevia.publisher.common.util.db.DBUtil;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.query.NativeQuery;

/**
 * Reads the active transcription projection text and revision for a media id through the
 * current Hibernate session.
 */
public class TranscriptionProjectionReader {

	private static final Log logger = LogFactory.getLog(TranscriptionProjectionReader.class);

	static final String TABLE = "IMAGE_TRANSCRIPTION_FULLTEXT_PROJECTION";

	/**
	 * Only rows flagged active = 1 are read.
	 */
	static final String SELECT_ACTIVE_TEXT =
			"SELECT text, revision FROM " + TABLE + " WHERE media_id = :mediaId AND active = 1";

	// Result: the projection text plus whether any row matched. `present` distinguishes the absent
	// case from a read error, which read() surfaces as an exception.
	public static final class ProjectionRead {
		/**
		 * The shared absent value has empty text, revision -1 and present false.
		 */
		public static final ProjectionRead ABSENT = new ProjectionRead("", -1L, false);

		private final String text;
		private final long revision;
		private final boolean present;

		private ProjectionRead(String text, long revision, boolean present) {
			this.text = text;
			this.revision = revision;
			this.present = present;
		}

		public String getText() {
			return text;
		}

		public long getRevision() {
			return revision;
		}

		public boolean isPresent() {
			return present;
		}
	}

	/**
	 * Return the active projection text for a media id, or an empty string when no active row exists.
	 */
	public String activeTextFor(String mediaId) {
		return read(mediaId).getText();
	}

	/**
	 * Like {@link #activeTextFor} but also reports the matched row's revision and whether a row
	 * matched at all.
	 */
	public ProjectionRead read(String mediaId) {
		// A blank id returns ABSENT without opening a session.
		if (mediaId == null || mediaId.trim().length() == 0) {
			return ProjectionRead.ABSENT;
		}
		Session session = DBUtil.getCurrentSession();
		boolean ownTransaction = false;
		boolean transactionCompleted = false;
		try {
			if (!session.getTransaction().isActive()) {
				ownTransaction = true;
				session.beginTransaction();
			}
			NativeQuery<?> q = session.createNativeQuery(SELECT_ACTIVE_TEXT);
			q.setParameter("mediaId", mediaId);
			// Committed before the rows are inspected, so the transaction begun here is closed on
			// every successful path.
			List<?> rows = q.list();
			if (ownTransaction) {
				session.getTransaction().commit();
				transactionCompleted = true;
			}
			// With several active rows only the first is used; the query sets no order.
			if (rows == null || rows.isEmpty() || rows.get(0) == null) {
				return ProjectionRead.ABSENT;
			}
			Object[] row = (Object[]) rows.get(0);
			// A present row can still carry empty text or revision -1 when its columns are null.
			String text = row[0] == null ? "" : row[0].toString();
			// Cast through Number so any numeric column type the driver returns becomes a long.
			long revision = row[1] == null ? -1L : ((Number) row[1]).longValue();
			return new ProjectionRead(text, revision, true);
		} catch (Exception e) {
			// A read error is not the absent case; rethrow so the caller decides how to proceed.
			logger.error("read failed mediaId=" + mediaId + " revision=unknown operation=projectionRead", e);
			// Every failure, including a bad cast of the row, surfaces as IllegalStateException;
			// nothing here maps an error to ABSENT.
			throw new IllegalStateException("projection read failed for " + mediaId, e);
		} finally {
			// Guarded rollback so a rollback failure can never mask the original read exception.
			if (ownTransaction && !transactionCompleted) {
				// Only a transaction begun here and not committed is rolled back.
				try {
					session.getTransaction().rollback();
				} catch (Exception e) {
					logger.error("read cleanup failed mediaId=" + mediaId
							+ " revision=unknown operation=projectionRead", e);
				}
			}
		}
	}
}
