/*
 * Reads labels back fully populated: query selects the matching label rows and then, on the same
 * connection, loads each label's media ids and sharing entries. Writes are single statements
 * through InscribeDatabase.update, and the multi-step ones (updateMedia, updateUsers, deleteLabel)
 * run their statements in a fixed order.
 */
package com.selmevia.inscribe.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

import com.selmevia.inscribe.dao.InscribeDatabase;
import com.selmevia.inscribe.domain.Label;

/** The users' media labels (`media_label`), their media (`media_label_item`) and sharing (`media_label_user`). */
public class MediaLabelService {

    /**
     * Every reader appends its WHERE clause to this prefix, and query reads the five columns by
     * position.
     */
    private static final String COLUMNS = "SELECT l.label_id, l.user_id, l.name, l.description, l.label_type FROM media_label l ";

    public Label getLabel(int labelId) throws SQLException {
        // Null when no label has this id.
        List<Label> found = query(COLUMNS + "WHERE l.label_id = ?", labelId);
        return found.isEmpty() ? null : found.get(0);
    }

    public List<Label> getLabelsByOwner(int userId) throws SQLException {
        // Only DEFAULT labels the user owns, by name; shared and system labels are left out.
        return query(COLUMNS + "WHERE l.user_id = ? AND l.label_type = ? ORDER BY l.name", userId, Label.labelType.DEFAULT.name());
    }

    /** The labels of a type that the user owns or that are shared with the user. */
    public List<Label> getLabelsForUser(int userId, Label.labelType type) throws SQLException {
        // The owner is compared as an int, but the sharing table's user id is bound as text,
        // because updateUsers writes it from the String map keys.
        return query(COLUMNS + "WHERE l.label_type = ? AND (l.user_id = ? OR l.label_id IN "
                + "(SELECT label_id FROM media_label_user WHERE user_id = ?)) ORDER BY l.name",
                type.name(), userId, String.valueOf(userId));
    }

    public Label getSystemLabel(int userId, Label.systemLabel systemLabel) throws SQLException {
        // The system label is matched by the enum constant's name.
        List<Label> found = query(COLUMNS + "WHERE l.user_id = ? AND l.label_type = ? AND l.name = ?",
                userId, Label.labelType.SYSTEM.name(), systemLabel.name());
        return found.isEmpty() ? null : found.get(0);
    }

    /** The ids of the labels, of those given, that hold one of the media. */
    public List<String> getLabelIdsForMedia(List<Integer> labelIds, String[] mediaIds) throws SQLException {
        List<String> ids = new ArrayList<String>();
        // Empty input returns an empty list without querying, since an empty IN list would make
        // invalid SQL.
        if (labelIds.isEmpty() || mediaIds == null || mediaIds.length == 0) return ids;
        StringBuilder sql = new StringBuilder("SELECT DISTINCT label_id FROM media_label_item WHERE label_id IN (");
        // Label ids come first in values because their placeholders come first. Example: labels
        // [3, 9] and media {"a", "b", "c"} give "label_id IN (?,?) AND media_id IN (?,?,?)" bound
        // to 3, 9, "a", "b", "c".
        List<Object> values = new ArrayList<Object>(labelIds);
        for (int i = 0; i < labelIds.size(); i++) sql.append(i == 0 ? "?" : ",?");
        sql.append(") AND media_id IN (");
        for (int i = 0; i < mediaIds.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
            values.add(mediaIds[i]);
        }
        sql.append(")");
        try (Connection conn = InscribeDatabase.getConnection(); PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            InscribeDatabase.bind(ps, values.toArray());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) ids.add(rs.getString(1));
            }
        }
        return ids;
    }

    public int insertLabel(int userId, String name, Label.labelType type) throws SQLException {
        // Returns the generated label id; the description is left unset.
        try (Connection conn = InscribeDatabase.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "INSERT INTO media_label (user_id, name, label_type) VALUES (?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            InscribeDatabase.bind(ps, userId, name, type.name());
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    public void updateLabel(Label label) throws SQLException {
        InscribeDatabase.update("UPDATE media_label SET name = ?, description = ? WHERE label_id = ?",
                label.getName(), label.getDescription(), label.getId());
    }

    public void updateMedia(int labelId, List<String> mediaIds, boolean add) throws SQLException {
        for (String mediaId : mediaIds) {
            if (add) {
                // Deleting before inserting means adding a media that is already in the label
                // still leaves exactly one row.
                InscribeDatabase.update("DELETE FROM media_label_item WHERE label_id = ? AND media_id = ?", labelId, mediaId);
                InscribeDatabase.update("INSERT INTO media_label_item (label_id, media_id) VALUES (?, ?)", labelId, mediaId);
            } else {
                InscribeDatabase.update("DELETE FROM media_label_item WHERE label_id = ? AND media_id = ?", labelId, mediaId);
            }
        }
    }

    public void updateUsers(int labelId, Map<String, BitSet> users) throws SQLException {
        // Replaces all sharing rows: every old row is deleted, then one row is inserted for each
        // map entry.
        InscribeDatabase.update("DELETE FROM media_label_user WHERE label_id = ?", labelId);
        for (Map.Entry<String, BitSet> user : users.entrySet()) {
            // The permission stored is the index of the lowest set bit. Example: bits {1, 3} store
            // 1, and an empty BitSet stores -1.
            InscribeDatabase.update("INSERT INTO media_label_user (label_id, user_id, permission) VALUES (?, ?, ?)",
                    labelId, user.getKey(), user.getValue().nextSetBit(0));
        }
    }

    public void deleteLabel(int labelId) throws SQLException {
        // Items and sharing rows are removed before the label row itself.
        InscribeDatabase.update("DELETE FROM media_label_item WHERE label_id = ?", labelId);
        InscribeDatabase.update("DELETE FROM media_label_user WHERE label_id = ?", labelId);
        InscribeDatabase.update("DELETE FROM media_label WHERE label_id = ?", labelId);
    }

    private static List<Label> query(String sql, Object... values) throws SQLException {
        List<Label> labels = new ArrayList<Label>();
        try (Connection conn = InscribeDatabase.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                InscribeDatabase.bind(ps, values);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Label label = new Label();
                        label.setId(rs.getInt(1));
                        label.setUserId(rs.getInt(2));
                        label.setName(rs.getString(3));
                        label.setDescription(rs.getString(4));
                        // valueOf throws IllegalArgumentException for text that names no labelType
                        // constant.
                        label.setType(Label.labelType.valueOf(rs.getString(5)));
                        labels.add(label);
                    }
                }
            }
            // After the label result set closes, two more queries run per label to fill its media
            // ids and users.
            for (Label label : labels) {
                // Media ids are appended in media_id order to the label's list.
                try (PreparedStatement ps = conn.prepareStatement("SELECT media_id FROM media_label_item WHERE label_id = ? ORDER BY media_id")) {
                    ps.setInt(1, label.getId());
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) label.getMediaIds().add(rs.getString(1));
                    }
                }
                try (PreparedStatement ps = conn.prepareStatement("SELECT user_id, permission FROM media_label_user WHERE label_id = ?")) {
                    ps.setInt(1, label.getId());
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) label.addUser(rs.getString(1), rs.getInt(2));
                    }
                }
            }
        }
        return labels;
    }
}
