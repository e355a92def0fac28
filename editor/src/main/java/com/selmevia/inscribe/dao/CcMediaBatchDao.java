/*
 * A singleton over the editor database. It hands out and closes connections through
 * InscribeDatabase, and answers each media batch read of a collection with a new
 * MediaBatchService.
 */
package com.selmevia.inscribe.dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.service.MediaBatchService;

/** Media batches of a collection, for callers that open and close a connection around the reads (the reads take their own). */
public final class CcMediaBatchDao {

    /**
     * Made eagerly when the class loads, so getInstance needs no locking.
     */
    private static final CcMediaBatchDao INSTANCE = new CcMediaBatchDao();

    private CcMediaBatchDao() {
    }

    public static CcMediaBatchDao getInstance() {
        return INSTANCE;
    }

    /**
     * Comes from the DataSource set on InscribeDatabase, otherwise from DriverManager. The caller
     * closes it.
     */
    public Connection getConnection() throws SQLException {
        return InscribeDatabase.getConnection();
    }

    /**
     * Null is ignored and a failing close is swallowed, so this can sit in a finally block.
     */
    public void closeConnection(Connection conn) {
        InscribeDatabase.close(conn);
    }

    public List<MediaBatch> getMediaBatchesByUser(Collection collection, long userId, Connection conn) throws SQLException {
        return new MediaBatchService().getMediaBatchesByUser(collection, userId);
    }

    public List<MediaBatch> getMediaBatchesByCollection(Collection collection, Connection conn) throws SQLException {
        return new MediaBatchService().getMediaBatchesByCollection(collection);
    }

    public MediaBatch getMediaBatchByBatchId(long batchId, Collection collection, Connection conn) throws SQLException {
        return new MediaBatchService().getMediaBatchByBatchId(batchId, collection);
    }
}
