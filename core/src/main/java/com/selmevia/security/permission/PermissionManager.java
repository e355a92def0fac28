package com.selmevia.security.permission;

/**
 * Names of the roles and permissions that the apps check beside the collection-scoped
 * "verb:type:lcid" permissions.
 */
public class PermissionManager {

    private static final String ROLE_SUPER_ADMIN = "superadmin";
    private static final String LUNA_TEMPLATE_MANAGER = "manage:template";
    private static final String LUNA_COLLECTION_MANAGER = "manage:collection";

    public static String getRoleSuperAdmin() {
        return ROLE_SUPER_ADMIN;
    }

    public static String getLunaTemplateManager() {
        return LUNA_TEMPLATE_MANAGER;
    }

    public static String getLunaCollectionManager() {
        return LUNA_COLLECTION_MANAGER;
    }
}
