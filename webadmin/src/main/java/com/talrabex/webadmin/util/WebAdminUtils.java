package com.talrabex.webadmin.util;

import com.talrabex.webadmin.domain.MediaCollection;
import com.talrabex.webadmin.domain.RolePermission;
import com.talrabex.webadmin.domain.RoleProperties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns role properties into the permission rows of a role and back. A role "lcid:role" holds one
 * RolePermission row per granted permission, in the "verb:type:lcid" form the editor checks
 * (e.g. "edit:media:inst~1~1"); the resolutions are held as "view:resolution:N:lcid" and
 * "export:resolution:N:lcid".
 */
public class WebAdminUtils {

    private static final String VIEW_RESOLUTION = "view:resolution:";
    private static final String EXPORT_RESOLUTION = "export:resolution:";

    /** The permission (without ":lcid") that each flag grants, in the order of RoleProperties. */
    private static final String[] FLAG_PERMISSIONS = {
        "annotate:collection", "view:media", "create:media", "edit:media", "delete:media", "enable:media",
        "commit:media", "read:entity", "create:entity", "edit:entity", "delete:entity", "enable:entity",
        "export:source", "commit:entity"
    };

    private static boolean[] flags(RoleProperties rp) {
        return new boolean[] {
            rp.isCollectionLevelAnnotations(), rp.isEditorMediaView(), rp.isEditorMediaCreate(),
            rp.isEditorMediaEdit(), rp.isEditorMediaDelete(), rp.isEditorMediaEnable(), rp.isEditorMediaCommit(),
            rp.isEditorEntityRead(), rp.isEditorEntityCreate(), rp.isEditorEntityEdit(), rp.isEditorEntityDelete(),
            rp.isEditorEntityEnable(), rp.isEditorEntityExport(), rp.isEditorEntityCommit()
        };
    }

    private static void setFlag(RoleProperties rp, int i) {
        switch (i) {
            case 0: rp.setCollectionLevelAnnotations(true); break;
            case 1: rp.setEditorMediaView(true); break;
            case 2: rp.setEditorMediaCreate(true); break;
            case 3: rp.setEditorMediaEdit(true); break;
            case 4: rp.setEditorMediaDelete(true); break;
            case 5: rp.setEditorMediaEnable(true); break;
            case 6: rp.setEditorMediaCommit(true); break;
            case 7: rp.setEditorEntityRead(true); break;
            case 8: rp.setEditorEntityCreate(true); break;
            case 9: rp.setEditorEntityEdit(true); break;
            case 10: rp.setEditorEntityDelete(true); break;
            case 11: rp.setEditorEntityEnable(true); break;
            case 12: rp.setEditorEntityExport(true); break;
            default: rp.setEditorEntityCommit(true); break;
        }
    }

    /** The collection part of a role name "lcid:role", or "" for a global role. */
    private static String collectionIdOf(String roleName) {
        int i = roleName == null ? -1 : roleName.indexOf(':');
        return i < 0 ? "" : roleName.substring(0, i);
    }

    /**
     * The permission rows of one role: its name is roleName, each granted flag and both resolutions
     * give one row, every row carries the default-role flag.
     */
    public static List<RolePermission> constructRolePermissionList(RoleProperties rp) {
        String lcid = rp.getCollectionId();
        if (lcid == null || lcid.isEmpty()) {
            lcid = collectionIdOf(rp.getRoleName());
        }
        List<RolePermission> rps = new ArrayList<RolePermission>();
        boolean[] flags = flags(rp);
        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) {
                rps.add(new RolePermission(rp.getRoleName(), FLAG_PERMISSIONS[i] + ":" + lcid, rp.isDefaultRole()));
            }
        }
        rps.add(new RolePermission(rp.getRoleName(), VIEW_RESOLUTION + rp.getMaxViewableResolution() + ":" + lcid, rp.isDefaultRole()));
        rps.add(new RolePermission(rp.getRoleName(), EXPORT_RESOLUTION + rp.getMaxExportResolution() + ":" + lcid, rp.isDefaultRole()));
        return rps;
    }

    /**
     * Groups permission rows by role name into role properties, in the order the roles first
     * appear; collectionId, collectionName and role come from the role name "lcid:role".
     */
    public static List<RoleProperties> constructRolePropertiesList(List<RolePermission> rolePermissions,
            List<MediaCollection> mediaCollections) {
        Map<String, String> names = new LinkedHashMap<String, String>();
        for (MediaCollection mc : mediaCollections) {
            names.put(mc.getId(), mc.getCollectionName());
        }
        names.put("DEFAULT~0~0", "Independent Media Items");
        Map<String, RoleProperties> roles = new LinkedHashMap<String, RoleProperties>();
        for (RolePermission perm : rolePermissions) {
            RoleProperties rp = roles.get(perm.getRoleName());
            if (rp == null) {
                rp = new RoleProperties(perm.getRoleName());
                String lcid = collectionIdOf(perm.getRoleName());
                rp.setCollectionId(lcid);
                rp.setCollectionName(names.get(lcid));
                rp.setRole(lcid.isEmpty() ? perm.getRoleName() : perm.getRoleName().substring(lcid.length() + 1));
                roles.put(perm.getRoleName(), rp);
            }
            if (Boolean.TRUE.equals(perm.getDefaultRole())) {
                rp.setDefaultRole(true);
            }
            String p = perm.getPermission();
            if (p == null) {
                continue;
            }
            String suffix = ":" + rp.getCollectionId();
            String body = p.endsWith(suffix) ? p.substring(0, p.length() - suffix.length()) : p;
            if (body.startsWith(VIEW_RESOLUTION)) {
                rp.setMaxViewableResolution(body.substring(VIEW_RESOLUTION.length()));
            } else if (body.startsWith(EXPORT_RESOLUTION)) {
                rp.setMaxExportResolution(body.substring(EXPORT_RESOLUTION.length()));
            } else {
                for (int i = 0; i < FLAG_PERMISSIONS.length; i++) {
                    if (FLAG_PERMISSIONS[i].equals(body)) {
                        setFlag(rp, i);
                    }
                }
            }
        }
        return new ArrayList<RoleProperties>(roles.values());
    }
}
