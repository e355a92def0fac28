/*
 * Reads and deletes users' saved search filters over JDBC, and every read goes through query,
 * which builds one Filter per row.
 */
package com.selmevia.inscribe.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.selmevia.inscribe.dao.InscribeDatabase;
import com.selmevia.inscribe.domain.Filter;

/** The searches users saved (`media_filter`). */
public class MediaFilterService {

    public MediaFilterService() {
    }

    public List<Filter> getFiltersByUser(int userId) throws SQLException {
        // A user's filters sorted by name; an empty list when there are none.
        return query("SELECT filter_id, user_id, name, query FROM media_filter WHERE user_id = ? ORDER BY name", userId);
    }

    public Filter getFilter(int filterId) throws SQLException {
        List<Filter> found = query("SELECT filter_id, user_id, name, query FROM media_filter WHERE filter_id = ?", filterId);
        // Null when no filter has this id.
        return found.isEmpty() ? null : found.get(0);
    }

    public void deleteFilter(int filterId) throws SQLException {
        InscribeDatabase.update("DELETE FROM media_filter WHERE filter_id = ?", filterId);
    }

    private static List<Filter> query(String sql, Object... values) throws SQLException {
        List<Filter> filters = new ArrayList<Filter>();
        try (Connection conn = InscribeDatabase.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            InscribeDatabase.bind(ps, values);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // The row's four columns go to the Filter constructor in SELECT order: id,
                    // user id, name, query text.
                    filters.add(new Filter(rs.getInt(1), rs.getInt(2), rs.getString(3), rs.getString(4)));
                }
            }
        }
        return filters;
    }
}
