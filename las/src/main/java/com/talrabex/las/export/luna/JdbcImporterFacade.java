/*
 * Writes one collection's media to a database in a single transaction. The SQL uses MySQL's ON
 * DUPLICATE KEY UPDATE and REPLACE. setDataSource must be called before saveMedia. saveMedia
 * rejects an empty list, runs save inside the transaction, and turns any RuntimeException into a
 * failed ActionResponse carrying the exception's message. save upserts the collection rows, then
 * deletes and rewrites the collection's fields, media and field values, so the result mirrors the
 * given list.
 */
package com.talrabex.las.export.luna;

import com.selmevia.insight.core.domain.ActionResponse;
import com.selmevia.insight.core.domain.ExtendedCollectionProperties;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.domain.logic.ImporterFacade;

import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Saves loaded media into the media database in one transaction: the collection
 * (MEDIACOLLECTIONS), its extended properties, its fields (MEDIAFIELDS) and its media (MEDIA,
 * MEDIAFIELDVALUES), replacing what an earlier load of the same collection saved.
 */
public class JdbcImporterFacade implements ImporterFacade {
	protected final Log logger = LogFactory.getLog(getClass());
	protected JdbcTemplate jdbc = null;
	protected TransactionTemplate transaction = null;

	/**
	 * Both are built on the same DataSource, so the JdbcTemplate updates run inside the
	 * transaction that the TransactionTemplate opens.
	 */
	public void setDataSource(DataSource dataSource) {
		jdbc = new JdbcTemplate(dataSource);
		transaction = new TransactionTemplate(new DataSourceTransactionManager(dataSource));
	}

	public ActionResponse saveMedia(final List<Media> media) {
		// Nothing is written for a null or empty list.
		if (media == null || media.isEmpty()) {
			return new ActionResponse(false, "error.no-entity-record-in-archive-file");
		}
		try {
			// A RuntimeException from save rolls the whole transaction back before it is caught
			// below.
			transaction.execute(new TransactionCallback<Object>() {
				public Object doInTransaction(TransactionStatus status) {
					save(media);
					return null;
				}
			});
			return new ActionResponse(true, media.size() + " media saved");
		} catch (RuntimeException e) {
			logger.error("saveMedia(..): " + e.getMessage(), e);
			return new ActionResponse(false, e.getMessage());
		}
	}

	protected void save(List<Media> media) {
		// The collection of the first media is used for all media in the list.
		MediaCollection c = media.get(0).getCollection();
		// For an id "inst-coll-42" the step after this line gives "42"; an id with no dash gives
		// the whole id.
		String id = c.getId();
		// The collection id is <institution>-<collection>-<unique collection id>
		String uniqueCollectionId = id.substring(id.lastIndexOf('-') + 1);
		// Without a collection name, the id is stored as the name.
		jdbc.update("INSERT INTO MEDIACOLLECTIONS (id, collectionName) VALUES (?, ?) ON DUPLICATE KEY UPDATE collectionName = VALUES(collectionName)",
			id, c.getCollectionName() != null ? c.getCollectionName() : id);
		ExtendedCollectionProperties ecp = c.getExtendedCollectionProperties();
		// Without extended properties, an existing row for the collection is left as it was.
		if (ecp != null) {
			jdbc.update("INSERT INTO EXTENDEDCOLLECTIONPROPERTIES (collectionId, introductionText, theme) VALUES (?, ?, ?)"
				+ " ON DUPLICATE KEY UPDATE introductionText = VALUES(introductionText), theme = VALUES(theme)",
				id, ecp.getIntroductionText(), ecp.getTheme());
		}
		// Deleting before inserting means fields no longer in the collection disappear. These rows
		// are keyed by the three parts, not by the full id.
		jdbc.update("DELETE FROM MEDIAFIELDS WHERE institutionId = ? AND uniqueCollectionId = ? AND collectionId = ?",
			c.getInstitutionId(), uniqueCollectionId, c.getCollectionId());
		if (c.getMediaFields() != null) {
			for (MediaField f : c.getMediaFields()) {
				// Fields without a name are not stored.
				if (f.getFieldName() == null) {
					continue;
				}
				jdbc.update("INSERT INTO MEDIAFIELDS (institutionId, uniqueCollectionId, collectionId, fieldId, displayName, fieldName, w4Type,"
					+ " fieldType, dateField, previewField, summaryDescriptionField, summaryDescriptionFieldSort, standardField,"
					+ " displayTitleField, displayOrder, sortable) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					c.getInstitutionId(), uniqueCollectionId, c.getCollectionId(), f.getFieldId(), f.getDisplayName(), f.getFieldName(),
					f.getW4Type(), f.getFieldType(), f.isDateField(), f.isPreviewField(), f.isSummaryDescriptionField(),
					f.getSummaryDescriptionFieldSort(), f.isStandardField(), f.isDisplayTitleField(), f.getDisplayOrder(), f.isSortable());
			}
		}
		// This must come before the MEDIA delete, because the subquery finds the values through
		// MEDIA rows.
		jdbc.update("DELETE FROM MEDIAFIELDVALUES WHERE mediaId IN (SELECT id FROM MEDIA WHERE collectionId = ?)", id);
		jdbc.update("DELETE FROM MEDIA WHERE collectionId = ?", id);
		for (Media m : media) {
			LunaMedia lm = (LunaMedia) m;
			// If the list holds the same media id twice, the second REPLACE overwrites the first.
			jdbc.update("REPLACE INTO MEDIA (id, collectionId, institutionId, objectId, displayTitle, urlSize0, urlSize1, urlSize2, urlSize3)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", lm.getId(), id, lm.getInstitutionId(), lm.getObjectId(), lm.getDisplayTitle(),
				lm.getUrlSize0(), lm.getUrlSize1(), lm.getUrlSize2(), lm.getUrlSize3());
			// Clears values already written for this id, so a repeated id keeps only the last
			// entry's values.
			jdbc.update("DELETE FROM MEDIAFIELDVALUES WHERE mediaId = ?", lm.getId());
			for (MediaFieldValue v : lm.getFieldValues()) {
				// Values with no field are skipped.
				if (v.getField() != null) {
					jdbc.update("INSERT INTO MEDIAFIELDVALUES (mediaId, fieldId, value) VALUES (?, ?, ?)", lm.getId(), v.getField().getFieldId(), v.getValue());
				}
			}
		}
	}
}
