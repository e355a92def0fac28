/*
 * Reads, creates and deletes the media rows of a collection with their resolution rows and the
 * folder (lps) each media points at, and copies supplemental batch elements from one media to
 * another. Every read goes through query. It runs the shared SELECT with a WHERE clause from the
 * caller, builds Media objects from the rows, then loads each media's resolutions on the same
 * connection. createMedia resolves the folder id and the batch id before it inserts the media row,
 * then inserts the resolutions under the generated media id. Each method takes its own connection
 * from InscribeDatabase or uses its update helper, and no state is kept between calls.
 */
package com.selmevia.inscribe.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.selmevia.inscribe.dao.InscribeDatabase;
import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.Lps;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatchElementConstants;

/**
 * The media of the collections (`media`) with their resolution files (`media_resolution`) and
 * the folder (Lps) their files are in (`lps`).
 */
public class MediaService {

    /**
     * Ends with a space and no WHERE, so callers append a WHERE clause and an optional ORDER BY.
     * The LEFT JOIN keeps media without a folder, whose lps_id and lps_value then read as NULL.
     */
    private static final String SELECT = "SELECT m.media_id, m.unique_collection_id, m.batch_id, m.lps_id, l.lps_value, m.media_type, "
            + "m.file_name, m.status, m.title, m.description, m.copyright FROM media m LEFT JOIN lps l ON l.lps_id = m.lps_id ";

    public MediaService() {
    }

    /**
     * Each overload taking a LunaCollectionId only unwraps its unique collection id and delegates
     * to the int form.
     */
    public Media getMediaById(LunaCollectionId lunaCollectionId, long mediaId) throws SQLException {
        return getMediaById(lunaCollectionId.getUniqueCollectionId(), mediaId);
    }

    public Media getMediaById(int uniqueCollectionId, long mediaId) throws SQLException {
        // Both collection and media id must match, so a media id of another collection gives no
        // row and the method returns null.
        List<Media> found = query(SELECT + "WHERE m.unique_collection_id = ? AND m.media_id = ?", uniqueCollectionId, mediaId);
        return found.isEmpty() ? null : found.get(0);
    }

    public List<Media> getMediaByCollection(LunaCollectionId lunaCollectionId) throws SQLException {
        return getMediaByCollection(lunaCollectionId.getUniqueCollectionId());
    }

    public List<Media> getMediaByCollection(int uniqueCollectionId) throws SQLException {
        // Rows come ordered by media id, and query keeps that order in the returned list; an
        // unknown collection gives an empty list.
        return query(SELECT + "WHERE m.unique_collection_id = ? ORDER BY m.media_id", uniqueCollectionId);
    }

    public List<Media> getMediaByBatch(LunaCollectionId lunaCollectionId, long batchId) throws SQLException {
        return getMediaByBatch(lunaCollectionId.getUniqueCollectionId(), batchId);
    }

    public List<Media> getMediaByBatch(int uniqueCollectionId, long batchId) throws SQLException {
        // Same as the collection read, narrowed to one batch of that collection.
        return query(SELECT + "WHERE m.unique_collection_id = ? AND m.batch_id = ? ORDER BY m.media_id", uniqueCollectionId, batchId);
    }

    /**
     * Stores a new media with its resolution files and sets its id, which is also returned
     * (0 when nothing was stored). The batch of the media is taken from its Lps when it has none.
     */
    public long createMedia(Media media) throws SQLException {
        try (Connection conn = InscribeDatabase.getConnection()) {
            Lps lps = media.getLps();
            // A folder given only by its value (id 0 or less) is looked up or created first, so
            // the batch lookup and the insert below can use its id; the id is written back into
            // the Lps object.
            if (lps != null && lps.getLpsId() <= 0 && lps.getLpsValue() != null) {
                lps.setLpsId(lpsId(conn, lps.getLpsValue()));
            }
            long batchId = media.getBatchId();
            // With no batch of its own, the media takes the batch linked to its folder, and the
            // first row returned wins when several match. When none matches, batchId keeps its old
            // value and is stored unchanged.
            if (batchId <= 0 && lps != null && lps.getLpsId() > 0) {
                try (PreparedStatement ps = conn.prepareStatement("SELECT batch_id FROM media_batch WHERE lps_id = ?")) {
                    ps.setLong(1, lps.getLpsId());
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            batchId = rs.getLong(1);
                            media.setBatchId(batchId);
                        }
                    }
                }
            }
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO media (unique_collection_id, batch_id, lps_id, media_type, file_name, status, "
                    + "title, description, copyright) VALUES (?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
                // The lps_id column gets SQL NULL unless a positive folder id is known; batchId is
                // bound even when it is still 0 or negative.
                InscribeDatabase.bind(ps, media.getCollectionId(), batchId, lps == null || lps.getLpsId() <= 0 ? null : lps.getLpsId(),
                        media.getType(), media.getFileName(), media.getStatus(), media.getTitle(), media.getDescription(), media.getCopyright());
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    // If the driver returns no generated key, the method returns 0 and inserts no
                    // resolution, although the media row is already inserted and the Media object
                    // keeps its previous id.
                    if (!keys.next()) {
                        return 0;
                    }
                    media.setMediaId(keys.getLong(1));
                }
            }
            // Resolutions are inserted only after the id is known, since each row carries the new
            // media id; they use the connection of the media insert.
            for (ImageResFile file : media.getImageFiles()) {
                insertResolution(conn, media.getMediaId(), file);
            }
            return media.getMediaId();
        }
    }

    public void deleteMediaById(long mediaId) throws SQLException {
        // Resolution rows go first so none is left referring to a media row that is already gone;
        // an unknown id deletes nothing.
        InscribeDatabase.update("DELETE FROM media_resolution WHERE media_id = ?", mediaId);
        InscribeDatabase.update("DELETE FROM media WHERE media_id = ?", mediaId);
    }

    /** Deletes every media of a collection with its resolution files. */
    public void deleteCollectionMedia(LunaCollectionId lunaCollectionId) throws SQLException {
        int unique = lunaCollectionId.getUniqueCollectionId();
        // MySQL multi-table DELETE: it finds the resolution rows through the join on media, so it
        // must run before the media rows are deleted or the join would match nothing.
        InscribeDatabase.update("DELETE r FROM media_resolution r JOIN media m ON m.media_id = r.media_id WHERE m.unique_collection_id = ?", unique);
        InscribeDatabase.update("DELETE FROM media WHERE unique_collection_id = ?", unique);
    }

    public static void deleteMediaResolution(long mediaId, ImageResFile imageRes, LunaCollectionId lunaCollectionId) throws SQLException {
        // The join on media also requires the collection, so a resolution is deleted only when its
        // media belongs to that collection; size and file name together pick the resolution.
        InscribeDatabase.update("DELETE r FROM media_resolution r JOIN media m ON m.media_id = r.media_id "
                + "WHERE r.media_id = ? AND r.resolution_size = ? AND r.res_file_name = ? AND m.unique_collection_id = ?",
                mediaId, imageRes.getResolutionSize(), imageRes.getResFileName(), lunaCollectionId.getUniqueCollectionId());
    }

    /**
     * Gives the destination media the supplemental files of the source media that it lacks: each
     * SUPPL element under the source media's element is added under the destination media's
     * element of its batch, by file name.
     */
    public void copySupplFiles(Media srcMedia, Media destMedia) throws SQLException {
        // SUPPL marks supplemental elements: the parent lookup excludes them and the child queries
        // select only them.
        String type = MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SUPPL.toString();
        // Shared query for the SUPPL children of a media's elements in one batch. Columns 1 to 5
        // are path, name, status, processed time and checksum, read by position below.
        String supplOf = "SELECT s.src_file_path, s.src_file_name, s.element_status, s.processed_time, s.checksum "
                + "FROM media_batch_element s JOIN media_batch_element p ON p.element_id = s.parent_element_id "
                + "WHERE p.media_id = ? AND p.batch_id = ? AND s.element_type = ?";
        try (Connection conn = InscribeDatabase.getConnection()) {
            long parentId = -1;
            // The newest non-SUPPL element of the destination media in its batch (highest
            // element_id, first row of the descending order) becomes the parent of every copied
            // element.
            try (PreparedStatement ps = conn.prepareStatement("SELECT element_id FROM media_batch_element WHERE media_id = ? AND batch_id = ? "
                    + "AND element_type <> ? ORDER BY element_id DESC")) {
                InscribeDatabase.bind(ps, destMedia.getMediaId(), destMedia.getBatchId(), type);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        parentId = rs.getLong(1);
                    }
                }
            }
            // Without such a parent element there is nothing to attach copies to, so nothing is
            // copied.
            if (parentId < 0) {
                return;
            }
            // File names of the supplements the destination already has; a source supplement with
            // one of these names is skipped. The list is not extended while copying, so two source
            // supplements with the same new name are both copied.
            List<String> present = new ArrayList<String>();
            try (PreparedStatement ps = conn.prepareStatement(supplOf)) {
                InscribeDatabase.bind(ps, destMedia.getMediaId(), destMedia.getBatchId(), type);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        present.add(rs.getString(2));
                    }
                }
            }
            try (PreparedStatement ps = conn.prepareStatement(supplOf)) {
                InscribeDatabase.bind(ps, srcMedia.getMediaId(), srcMedia.getBatchId(), type);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        if (present.contains(rs.getString(2))) {
                            continue;
                        }
                        // The copy keeps status, path, name, processed time and checksum of the
                        // source element but takes batch, media and parent from the destination.
                        // It is prepared per row while the source result set is still open on the
                        // same connection.
                        try (PreparedStatement ins = conn.prepareStatement("INSERT INTO media_batch_element (batch_id, media_id, element_status, "
                                + "src_file_path, src_file_name, parent_element_id, element_type, processed_time, checksum) VALUES (?,?,?,?,?,?,?,?,?)")) {
                            InscribeDatabase.bind(ins, destMedia.getBatchId(), destMedia.getMediaId(), rs.getInt(3), rs.getString(1), rs.getString(2),
                                    parentId, type, rs.getTimestamp(4), rs.getString(5));
                            ins.executeUpdate();
                        }
                    }
                }
            }
        }
    }

    /** The id of the Lps row of a folder, made when there is none. */
    static long lpsId(Connection conn, String lpsValue) throws SQLException {
        // MySQL INSERT IGNORE skips a row the table refuses, such as a duplicate under a unique
        // key, without an error, so this is a no-op when the row can't be added.
        try (PreparedStatement ps = conn.prepareStatement("INSERT IGNORE INTO lps (lps_value) VALUES (?)")) {
            ps.setString(1, lpsValue);
            ps.executeUpdate();
        }
        // The id is read back by value rather than from generated keys, which covers both a fresh
        // row and one that was already there.
        try (PreparedStatement ps = conn.prepareStatement("SELECT lps_id FROM lps WHERE lps_value = ?")) {
            ps.setString(1, lpsValue);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    /**
     * The bind order must follow the INSERT column list: name, size, format, width, height, media
     * type, sps_url.
     */
    private static void insertResolution(Connection conn, long mediaId, ImageResFile file) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO media_resolution (media_id, res_file_name, resolution_size, format, "
                + "width, height, media_type, sps_url) VALUES (?,?,?,?,?,?,?,?)")) {
            InscribeDatabase.bind(ps, mediaId, file.getResFileName(), file.getResolutionSize(), file.getFormat(), file.getWidth(),
                    file.getHeight(), file.getMediaType(), file.getSpsUrl());
            ps.executeUpdate();
        }
    }

    private static List<Media> query(String sql, Object... values) throws SQLException {
        // Keyed by media id: entries keep the order of the SQL rows, and a repeated id replaces
        // the earlier object at its first position.
        Map<Long, Media> medias = new LinkedHashMap<Long, Media>();
        try (Connection conn = InscribeDatabase.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                InscribeDatabase.bind(ps, values);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // getLong returns 0 for SQL NULL, so wasNull tells a media with no folder
                        // (Lps null) from one whose folder id is 0.
                        long lpsId = rs.getLong("lps_id");
                        Lps lps = rs.wasNull() ? null : new Lps(lpsId, rs.getString("lps_value"));
                        Media media = new Media(rs.getInt("unique_collection_id"), rs.getLong("media_id"), rs.getInt("media_type"), lps,
                                rs.getString("file_name"));
                        media.setBatchId(rs.getLong("batch_id"));
                        media.setStatus(rs.getShort("status"));
                        media.setTitle(rs.getString("title"));
                        media.setDescription(rs.getString("description"));
                        media.setCopyright(rs.getString("copyright"));
                        medias.put(media.getMediaId(), media);
                    }
                }
            }
            // Resolutions are loaded after the media result set is closed, one query per media on
            // the same connection, so N media cost N extra queries.
            for (Media media : medias.values()) {
                try (PreparedStatement ps = conn.prepareStatement("SELECT res_file_name, resolution_size, format, width, height, media_type, sps_url "
                        + "FROM media_resolution WHERE media_id = ? ORDER BY resolution_size")) {
                    ps.setLong(1, media.getMediaId());
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            // A row with an sps_url (column 7) uses the overload that takes the
                            // URL and no media type; otherwise column 6, the media type, is passed
                            // and the URL is left out. For example, size 200, jpg, 400x300 with a
                            // URL takes the first form.
                            if (rs.getString(7) != null) {
                                media.addImageResolution(rs.getString(1), rs.getInt(2), rs.getString(3), rs.getInt(4), rs.getInt(5), rs.getString(7));
                            } else {
                                media.addImageResolution(rs.getInt(6), rs.getString(1), rs.getInt(2), rs.getString(3), rs.getInt(4), rs.getInt(5));
                            }
                        }
                    }
                }
            }
        }
        // Copies the map's values into a new list, so the list handed back does not depend on the
        // map.
        return new ArrayList<Media>(medias.values());
    }
}
