package com.selmevia.inscribe.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A user's list of media (a label, or the system list of starred media), which the owner may
 * share: sharedUsers maps a user id (decimal string) to a BitSet whose set bits are PERMISSION
 * indexes. Media ids are the editor's "inst~coll~unique~record~media" ids.
 */
public class Label implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum labelType { DEFAULT, SYSTEM }

    public enum systemLabel { STARRED }

    public enum PERMISSION {
        VIEW, EDIT;

        /** The bit of this permission in a shared user's BitSet. */
        public int getIndex() {
            return this == VIEW ? 1 : 2;
        }

        @Override
        public String toString() {
            return this == VIEW ? "Can View" : "Can Edit";
        }
    }

    /** One media of a label, split out of its id. */
    public static class LabelMedia implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String collectionIdString;
        private final String recordId;
        private final String mediaId;

        public LabelMedia(String collectionIdString, String recordId, String mediaId) {
            this.collectionIdString = collectionIdString;
            this.recordId = recordId;
            this.mediaId = mediaId;
        }

        public String getCollectionIdString() { return collectionIdString; }
        public String getRecordId() { return recordId; }
        public String getMediaId() { return mediaId; }
    }

    private int id;
    private int userId;
    private String name;
    private String description;
    private labelType type = labelType.DEFAULT;
    private List<String> mediaIds = new ArrayList<String>();
    private Map<String, BitSet> sharedUsers = new HashMap<String, BitSet>();

    public Label() {
    }

    public static boolean isValidPermissionIndex(int index) {
        for (PERMISSION p : PERMISSION.values()) {
            if (p.getIndex() == index) {
                return true;
            }
        }
        return false;
    }

    /** Grants one permission; an index that is none removes the user. */
    public void addUser(String userId, int permissionIndex) {
        if (!isValidPermissionIndex(permissionIndex)) {
            sharedUsers.remove(userId);
        } else {
            BitSet bits = new BitSet();
            bits.set(permissionIndex);
            sharedUsers.put(userId, bits);
        }
    }

    /** The owner, and every user the label is shared with. */
    public boolean hasAccess(int userId) {
        return this.userId == userId || sharedUsers.containsKey(String.valueOf(userId));
    }

    /** The owner has every permission; a shared user those whose bit is set. */
    public boolean checkPermission(int userId, PERMISSION permission) {
        if (this.userId == userId) {
            return true;
        }
        BitSet bits = sharedUsers.get(String.valueOf(userId));
        return bits != null && bits.get(permission.getIndex());
    }

    public List<LabelMedia> getMedias() {
        List<LabelMedia> medias = new ArrayList<LabelMedia>();
        for (String mediaId : mediaIds) {
            String[] parts = mediaId.split("~", -1);
            if (parts.length == 5) {
                medias.add(new LabelMedia(parts[0] + "~" + parts[1] + "~" + parts[2], parts[3], parts[4]));
            }
        }
        return medias;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public labelType getType() { return type; }
    public void setType(labelType type) { this.type = type; }
    public List<String> getMediaIds() { return mediaIds; }
    public void setMediaIds(List<String> mediaIds) { this.mediaIds = mediaIds; }
    public Map<String, BitSet> getSharedUsers() { return sharedUsers; }
    public void setSharedUsers(Map<String, BitSet> sharedUsers) { this.sharedUsers = sharedUsers; }
}
