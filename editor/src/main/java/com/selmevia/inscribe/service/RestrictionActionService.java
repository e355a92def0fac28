package com.selmevia.inscribe.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.lang.StringUtils;

import com.selmevia.inscribe.dao.InscribeDatabase;
import com.selmevia.inscribe.domain.RestrictionAction;

/** The restriction runs (`restriction_action`) and their status. */
public class RestrictionActionService {

    private RestrictionActionService() {
    }

    /** Stores a new action and returns its id. */
    public static long createAction(RestrictionAction action) throws SQLException {
        try (Connection conn = InscribeDatabase.getConnection();
             PreparedStatement ps = conn.prepareStatement("INSERT INTO restriction_action (query, lcid, user_id, status, search_type, page_size, "
                     + "page_offset, restriction_option, permitted_users, modification_name, description) VALUES (?,?,?,?,?,?,?,?,?,?,?)",
                     Statement.RETURN_GENERATED_KEYS)) {
            InscribeDatabase.bind(ps, action.getQuery(), action.getCollectionId(), action.getUserId(), action.getStatus(), action.getSearchType(),
                    action.getPageSize(), action.getOffset(), action.getOption(), StringUtils.join(action.getPermittedUserList(), ","),
                    action.getModificationName(), action.getDescription());
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                keys.next();
                return keys.getLong(1);
            }
        }
    }

    public static void updateActionStatus(RestrictionAction action) throws SQLException {
        InscribeDatabase.update("UPDATE restriction_action SET status = ?, updated_time = CURRENT_TIMESTAMP WHERE action_id = ?",
                action.getStatus(), action.getId());
    }
}
