package com.selmevia.inscribe.service;

import com.selmevia.inscribe.dao.InscribeDatabase;
import com.selmevia.inscribe.domain.Label;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/** The users' labels of media (tables `media_label`, `media_label_item`). */
public class LabelService {

    public Label getLabel(int labelId) throws SQLException {
        List<Label> found = query("SELECT label_id, user_id, name, label_type FROM media_label WHERE label_id = ?", labelId);
        return found.isEmpty() ? null : found.get(0);
    }

    public Label getLabelByName(int userId, String name, Label.labelType type) throws SQLException {
        List<Label> found = query("SELECT label_id, user_id, name, label_type FROM media_label WHERE user_id = ? AND name = ? AND label_type = ?",
                userId, name, type.name());
        return found.isEmpty() ? null : found.get(0);
    }

    public List<Label> getLabelsByUser(int userId, Label.labelType type) throws SQLException {
        return query("SELECT label_id, user_id, name, label_type FROM media_label WHERE user_id = ? AND label_type = ? ORDER BY name", userId, type.name());
    }

    /** Stores a new label; returns its id. */
    public int createLabel(int userId, String name, Label.labelType type) throws SQLException {
        try (Connection conn = InscribeDatabase.getConnection();
                PreparedStatement ps = conn.prepareStatement("INSERT INTO media_label (user_id, name, label_type) VALUES (?,?,?)",
                        Statement.RETURN_GENERATED_KEYS)) {
            InscribeDatabase.bind(ps, userId, name, type.name());
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                keys.next();
                return keys.getInt(1);
            }
        }
    }

    public void addMedia(int labelId, String mediaId) throws SQLException {
        removeMedia(labelId, mediaId);
        InscribeDatabase.update("INSERT INTO media_label_item (label_id, media_id) VALUES (?,?)", labelId, mediaId);
    }

    public void removeMedia(int labelId, String mediaId) throws SQLException {
        InscribeDatabase.update("DELETE FROM media_label_item WHERE label_id = ? AND media_id = ?", labelId, mediaId);
    }

    private List<Label> query(String sql, Object... values) throws SQLException {
        List<Label> labels = new ArrayList<Label>();
        try (Connection conn = InscribeDatabase.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            InscribeDatabase.bind(ps, values);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Label label = new Label();
                    label.setId(rs.getInt(1));
                    label.setUserId(rs.getInt(2));
                    label.setName(rs.getString(3));
                    label.setType(Label.labelType.valueOf(rs.getString(4)));
                    labels.add(label);
                }
            }
            for (Label label : labels) {
                try (PreparedStatement items = conn.prepareStatement("SELECT media_id FROM media_label_item WHERE label_id = ? ORDER BY media_id")) {
                    InscribeDatabase.bind(items, label.getId());
                    try (ResultSet rs = items.executeQuery()) {
                        while (rs.next()) {
                            label.getMediaIds().add(rs.getString(1));
                        }
                    }
                }
            }
        }
        return labels;
    }
}
