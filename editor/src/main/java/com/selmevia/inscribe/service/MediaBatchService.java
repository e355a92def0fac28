/*
 * Stores upload batches and their elements over JDBC. The methods that take a Collection are
 * instance methods and scope reads and deletes to it, while the write methods that take only a
 * batch or an id are static. Reads go through query, which builds MediaBatch objects for the
 * caller's collection and can load each batch's elements on the same connection, or through
 * elements, which first checks that the batch belongs to the collection. Every element write goes
 * through saveElement, which updates an element that has an id and inserts one that has none.
 * createMediaBatch must run before any element is saved, because the element rows and the Lps need
 * the batch id it obtains.
 */
package com.selmevia.inscribe.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import com.selmevia.inscribe.dao.InscribeDatabase;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Lps;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.domain.MediaBatchElementConstants;

/**
 * The upload batches of the collections (`media_batch`) and their elements
 * (`media_batch_element`). A new batch gets its media folder (Lps) "unique collection id/user
 * id/batch id".
 */
public class MediaBatchService {

    /**
     * The trailing space lets callers append a WHERE clause directly; the LEFT JOIN keeps batches
     * whose lps_id is NULL or has no lps row.
     */
    private static final String SELECT = "SELECT b.batch_id, b.user_id, b.batch_name, b.batch_status, b.base_dir, b.created_time, "
            + "b.lps_id, l.lps_value FROM media_batch b LEFT JOIN lps l ON l.lps_id = b.lps_id ";
    /**
     * The column order matches the positional reads in readElements.
     */
    private static final String ELEMENTS = "SELECT element_id, element_status, src_file_path, src_file_name, parent_element_id, media_id, "
            + "element_type, processed_time, checksum FROM media_batch_element ";

    /**
     * The instance methods need an object, but it holds no state.
     */
    public MediaBatchService() {
    }

    /** Stores a new batch with its elements; sets the batch's id and Lps. */
    public static void createMediaBatch(MediaBatch batch) throws SQLException {
        // The whole creation uses one connection: first the insert for the id, then the Lps built
        // from that id, then the elements tagged with it.
        try (Connection conn = InscribeDatabase.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO media_batch (lcid, user_id, batch_name, batch_status, base_dir) "
                    + "VALUES (?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
                InscribeDatabase.bind(ps, batch.getCollection().getCollectionIdString(), batch.getUserId(), batch.getBatchName(),
                        batch.getBatchStatus(), batch.getBaseDir());
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    // Expects exactly one generated key row for the single inserted batch.
                    keys.next();
                    batch.setBatchId(keys.getLong(1));
                }
            }
            // The Lps needs the generated batch id, so it can only be built after the insert; the
            // user id is narrowed from long to int.
            Lps lps = new Lps(batch.getCollection().getId(), (int) batch.getUserId(), batch.getBatchId());
            // MediaService.lpsId supplies the id for this Lps value on the same connection, and
            // the UPDATE below records it on the batch row.
            lps.setLpsId(MediaService.lpsId(conn, lps.getLpsValue()));
            batch.setLps(lps);
            try (PreparedStatement ps = conn.prepareStatement("UPDATE media_batch SET lps_id = ? WHERE batch_id = ?")) {
                InscribeDatabase.bind(ps, lps.getLpsId(), batch.getBatchId());
                ps.executeUpdate();
            }
            // Elements with no id are inserted here and receive their generated ids.
            for (MediaBatchElement element : batch.getBatchElements()) {
                saveElement(conn, batch.getBatchId(), element);
            }
        }
    }

    /** Saves the batch's name and status and all its elements (new ones are added). */
    public static boolean updateMediaBatch(MediaBatch batch) throws SQLException {
        // Returns only whether the name update hit a row; the status and the elements are written
        // whatever that result is.
        boolean updated = updateMediaBatchName(batch);
        updateMediaBatchStatus(batch);
        updateBatchElement(batch);
        return updated;
    }

    public static boolean updateMediaBatchName(MediaBatch batch) throws SQLException {
        // True when the UPDATE reports at least one row for this batch id.
        return InscribeDatabase.update("UPDATE media_batch SET batch_name = ? WHERE batch_id = ?", batch.getBatchName(), batch.getBatchId()) > 0;
    }

    public static void updateMediaBatchStatus(MediaBatch batch) throws SQLException {
        InscribeDatabase.update("UPDATE media_batch SET batch_status = ? WHERE batch_id = ?", batch.getBatchStatus(), batch.getBatchId());
    }

    /** Saves every element of the batch: an element without an id is added, the others updated. */
    public static void updateBatchElement(MediaBatch batch) throws SQLException {
        // One connection is shared by all the element saves.
        try (Connection conn = InscribeDatabase.getConnection()) {
            for (MediaBatchElement element : batch.getBatchElements()) {
                saveElement(conn, batch.getBatchId(), element);
            }
        }
    }

    public static boolean updateBatchElement(long batchId, MediaBatchElement element) throws SQLException {
        // A null element writes nothing and returns false; otherwise saveElement's result is
        // returned.
        if (element == null) {
            return false;
        }
        try (Connection conn = InscribeDatabase.getConnection()) {
            return saveElement(conn, batchId, element);
        }
    }

    public static void deleteBatchElement(long batchId, long batchElementId) throws SQLException {
        // Removes the element and every element whose parent is that element, only within this
        // batch; deeper descendants are not matched.
        InscribeDatabase.update("DELETE FROM media_batch_element WHERE batch_id = ? AND (element_id = ? OR parent_element_id = ?)",
                batchId, batchElementId, batchElementId);
    }

    /**
     * An id above 0 means the element is stored, so it is updated, and the result tells whether a
     * row of this batch matched. No insert follows a missed update. Any other id inserts a row and
     * writes the generated id back. Example: a new element with id 0 is inserted and gets, say,
     * 57, so the next save runs UPDATE ... WHERE element_id = 57.
     */
    private static boolean saveElement(Connection conn, long batchId, MediaBatchElement e) throws SQLException {
        // The processed time is carried over by epoch milliseconds; null stays null.
        Timestamp processed = e.getProcessedTime() == null ? null : new Timestamp(e.getProcessedTime().getTime());
        if (e.getBatchElementId() > 0) {
            try (PreparedStatement ps = conn.prepareStatement("UPDATE media_batch_element SET media_id = ?, element_status = ?, src_file_path = ?, "
                    + "src_file_name = ?, parent_element_id = ?, element_type = ?, processed_time = ?, checksum = ? WHERE element_id = ? AND batch_id = ?")) {
                InscribeDatabase.bind(ps, e.getMediaId(), e.getElementStatus(), e.getSrcFilePath(), e.getSrcFileName(), e.getParentElementId(),
                        e.getElementType(), processed, e.getChecksum(), e.getBatchElementId(), batchId);
                return ps.executeUpdate() > 0;
            }
        }
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO media_batch_element (batch_id, media_id, element_status, src_file_path, "
                + "src_file_name, parent_element_id, element_type, processed_time, checksum) VALUES (?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
            InscribeDatabase.bind(ps, batchId, e.getMediaId(), e.getElementStatus(), e.getSrcFilePath(), e.getSrcFileName(), e.getParentElementId(),
                    e.getElementType(), processed, e.getChecksum());
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                keys.next();
                e.setBatchElementId(keys.getLong(1));
            }
            return true;
        }
    }

    public MediaBatch getMediaBatchById(long batchId, Collection collection) throws SQLException {
        // This overload includes the elements.
        return getMediaBatchById(batchId, collection, false);
    }

    /** The batch of the collection, with its elements unless withoutElements. */
    public MediaBatch getMediaBatchById(long batchId, Collection collection, boolean withoutElements) throws SQLException {
        // Null unless the batch belongs to this collection; withoutElements true skips the element
        // query.
        List<MediaBatch> found = query(collection, !withoutElements, SELECT + "WHERE b.batch_id = ? AND b.lcid = ?", batchId,
                collection.getCollectionIdString());
        return found.isEmpty() ? null : found.get(0);
    }

    public MediaBatch getMediaBatchByBatchId(long batchId, Collection collection) throws SQLException {
        return getMediaBatchById(batchId, collection, false);
    }

    public MediaBatch getMediaBatchByName(String batchName, Collection collection) throws SQLException {
        // Batch names can repeat, so the batch with the highest id is returned.
        List<MediaBatch> found = query(collection, true, SELECT + "WHERE b.batch_name = ? AND b.lcid = ? ORDER BY b.batch_id DESC", batchName,
                collection.getCollectionIdString());
        return found.isEmpty() ? null : found.get(0);
    }

    public List<MediaBatch> getMediaBatchesByCollection(Collection collection) throws SQLException {
        // Ascending by id, with elements: one extra query per batch.
        return query(collection, true, SELECT + "WHERE b.lcid = ? ORDER BY b.batch_id", collection.getCollectionIdString());
    }

    public List<MediaBatch> getMediaBatchesByUser(Collection collection, long userId) throws SQLException {
        return query(collection, true, SELECT + "WHERE b.lcid = ? AND b.user_id = ? ORDER BY b.batch_id", collection.getCollectionIdString(), userId);
    }

    /** Deletes the batch and its elements (not its media); false when the collection has no such batch. */
    public boolean deleteMediaBatch(long batchId, Collection collection) throws SQLException {
        // The batch row is deleted first and scoped to the collection. media_batch_element has no
        // lcid, so elements are deleted only once that row matched, which keeps this from removing
        // another collection's elements.
        if (InscribeDatabase.update("DELETE FROM media_batch WHERE batch_id = ? AND lcid = ?", batchId, collection.getCollectionIdString()) == 0) {
            return false;
        }
        InscribeDatabase.update("DELETE FROM media_batch_element WHERE batch_id = ?", batchId);
        return true;
    }

    /** The element a media of the batch was made from (not a supplemental file). */
    public MediaBatchElement getRawMediaBatchElement(long batchId, long mediaId, Collection collection) throws SQLException {
        // Supplemental elements are excluded by comparing the enum's string; if several match, the
        // highest element id wins.
        List<MediaBatchElement> found = elements(collection, "WHERE batch_id = ? AND media_id = ? AND element_type <> ? ORDER BY element_id DESC",
                batchId, mediaId, MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SUPPL.toString());
        return found.isEmpty() ? null : found.get(0);
    }

    /** The supplemental files of a media of the batch: the elements under the media's own element (its batch element id). */
    public List<MediaBatchElement> getMediaSupplElements(long batchId, long parentElementId, Collection collection) throws SQLException {
        return elements(collection, "WHERE batch_id = ? AND element_type = ? AND parent_element_id = ? ORDER BY element_id",
                batchId, MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SUPPL.toString(), parentElementId);
    }

    public MediaBatchElement getMediaBatchElementByFilename(Long batchId, String fileName, Collection collection) throws SQLException {
        // If several elements have this file name, the one with the highest id is returned.
        List<MediaBatchElement> found = elements(collection, "WHERE batch_id = ? AND src_file_name = ? ORDER BY element_id DESC", batchId, fileName);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * values[0] must be the batch id as a Long. A batch outside the collection returns an empty
     * list, the same as no match.
     */
    private List<MediaBatchElement> elements(Collection collection, String where, Object... values) throws SQLException {
        try (Connection conn = InscribeDatabase.getConnection()) {
            if (!batchInCollection(conn, (Long) values[0], collection)) {
                return new ArrayList<MediaBatchElement>();
            }
            return readElements(conn, ELEMENTS + where, values);
        }
    }

    private static boolean batchInCollection(Connection conn, long batchId, Collection collection) throws SQLException {
        // True if a batch row with this id and lcid exists.
        try (PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM media_batch WHERE batch_id = ? AND lcid = ?")) {
            InscribeDatabase.bind(ps, batchId, collection.getCollectionIdString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    private static List<MediaBatchElement> readElements(Connection conn, String sql, Object... values) throws SQLException {
        List<MediaBatchElement> list = new ArrayList<MediaBatchElement>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            InscribeDatabase.bind(ps, values);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Values are read by position; a NULL parent_element_id reads as 0, as JDBC
                    // getInt does.
                    list.add(new MediaBatchElement(rs.getLong(1), rs.getInt(2), rs.getString(3), rs.getString(4), rs.getInt(5), rs.getLong(6),
                            rs.getString(7), rs.getTimestamp(8), rs.getString(9)));
                }
            }
        }
        return list;
    }

    /**
     * Each batch gets the collection passed in, not one read from the row, so the SQL must filter
     * on that collection's lcid, as every caller's does.
     */
    static List<MediaBatch> query(Collection collection, boolean withElements, String sql, Object... values) throws SQLException {
        List<MediaBatch> batches = new ArrayList<MediaBatch>();
        try (Connection conn = InscribeDatabase.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                InscribeDatabase.bind(ps, values);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        MediaBatch batch = new MediaBatch(collection, rs.getLong("user_id"), rs.getString("batch_name"), rs.getInt("batch_status"),
                                rs.getString("base_dir"));
                        batch.setBatchId(rs.getLong("batch_id"));
                        batch.setCreatedTime(rs.getTimestamp("created_time"));
                        long lpsId = rs.getLong("lps_id");
                        // getLong returns 0 for NULL, so wasNull tells a missing Lps apart from a
                        // real id; with no Lps the batch's Lps is left unset.
                        if (!rs.wasNull()) {
                            batch.setLps(new Lps(lpsId, rs.getString("lps_value")));
                        }
                        batches.add(batch);
                    }
                }
            }
            // Elements are loaded after the batch result set is closed, with one query per batch
            // on the same connection.
            if (withElements) {
                for (MediaBatch batch : batches) {
                    batch.setBatchElements(readElements(conn, ELEMENTS + "WHERE batch_id = ? ORDER BY element_id", batch.getBatchId()));
                }
            }
        }
        return batches;
    }
}
