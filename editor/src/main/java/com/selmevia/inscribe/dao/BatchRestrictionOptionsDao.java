package com.selmevia.inscribe.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import org.springframework.stereotype.Repository;

import com.selmevia.inscribe.domain.BatchRestrictionOptions;

/** The automatic restriction options of the batches (`batch_restriction_options`). */
@Repository
public class BatchRestrictionOptionsDao {

    /** The options of a batch, or null when it has none. */
    public BatchRestrictionOptions findById(long batchId) throws SQLException {
        try (Connection conn = InscribeDatabase.getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT query, restriction_type, permitted_users, run_at FROM batch_restriction_options "
                     + "WHERE batch_id = ?")) {
            ps.setLong(1, batchId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                BatchRestrictionOptions opts = new BatchRestrictionOptions();
                opts.setBatchId(batchId);
                opts.setQuery(rs.getString(1));
                opts.setRestrictionType(rs.getString(2));
                String users = rs.getString(3);
                opts.setPermittedUserList(users == null || users.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(users.split(","))));
                opts.setRunAt(rs.getTimestamp(4).toLocalDateTime());
                return opts;
            }
        }
    }
}
