package com.talrabex.insight.inscribe;

/* Stand-in: legacy client/server API class of the collection and user servers (see README, stand-ins). */
/** What a collection server failed to give for an inscribe (Mede) session. */
public enum MedeResources {
    MEDE_PRIVILEGES_NOT_FOUND, MEDE_USER_ID_NOT_FOUND, MEDE_APPROVAL_LEVEL_NOT_FOUND,
    MEDE_ENTITY_TYPES_NOT_FOUND, MEDE_ENTITY_TYPE_RELATIONSHIPS_NOT_FOUND, MEDE_FIELDS_NOT_FOUND
}
