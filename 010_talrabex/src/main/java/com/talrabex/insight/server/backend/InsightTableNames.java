package com.talrabex.insight.server.backend;

/**
 * The <code>InsightTableNames</code> class houses the database table names
 * and prefixes for the backend Insight Managment Tool (IMT) database.
 */
public interface InsightTableNames
{
    // base table prefixes

    /** The base table name for all Insight required tables. */
    public static final String PREFIX_INSIGHT_REQUIRED = "IR";

    /**
     * The base table name for all Insight temporary tables (temporary tables
     * may be required for system).
     */
    public static final String PREFIX_INSIGHT_TEMPORARY = "IT";

    /** The base table name for all tables derived from the source database. */
    public static final String PREFIX_INSIGHT_SOURCE = "IS";

    /** The base table name for all tables in the destination database. */
    public static final String PREFIX_DESTINATION_TABLE = "DT";

    /** The base table name for all copied destination tables. */
    public static final String PREFIX_INSIGHT_COPY = "IC";

    /** The base table name for all changes to be made to the destination database. */
    public static final String PREFIX_INSIGHT_DIFFERENCES = "ID";

    /** The base table name for all Insight administration tables. */
    public static final String PREFIX_INSIGHT_ADMINISTRATION = "IA";

    /** The base table name for Collection Creation tables */
    public static final String PREFIX_COLLECTION_CREATION = "CC";

    // tables that need to persist

    /** The MEDIA BATCHES table.  Used by Collection Creation */
    public static final String TABLE_MEDIA_BATCHES = PREFIX_COLLECTION_CREATION + "MEDIABATCHES";

    /** The MEDIA BATCH ELEMENTS table.  Used by Collection Creation */
    public static final String TABLE_MEDIA_BATCH_ELEMENTS = PREFIX_COLLECTION_CREATION + "MEDIABATCHELEMENTS";

    /** The administration accounts table used for Insight administration logins. */
    public static final String TABLE_ADMIN_ACCOUNTS = PREFIX_INSIGHT_ADMINISTRATION + "ADMINISTRATIONACCOUNTS";

    /** The name of the table that contains the info for configuring the Insight Collection */
    public static final String TABLE_COLLECTION_INFO = PREFIX_INSIGHT_REQUIRED + "COLLECTIONCONFIGURATIONINFO";

    /** The IRCOLLECTIONMEDIAMAP table maps collections to  "other" datasources (like RDBMS or TIFF) that image paths will be returned from */
    public static final String TABLE_COLLECTION_MEDIA_MAP = PREFIX_INSIGHT_REQUIRED+"COLLECTIONMEDIAMAP";


    // tables in the default Insight User Manager database, and those "required" for the core Insight system

    /** The IRCONNECTIONPOOLS table. */
    public static final String TABLE_CONNECTION_POOLS = PREFIX_INSIGHT_REQUIRED + "CONNECTIONPOOLS";

    /** The IRFIELDS table.  Holds the list of available Insight fields. */
    public static final String TABLE_FIELDS = PREFIX_INSIGHT_REQUIRED + "FIELDS";

    /** The IRTYPES table.  Holds the list of available Insight types. */
    public static final String TABLE_TYPES = PREFIX_INSIGHT_REQUIRED + "TYPES";

    /** The IRFIELDGROUPS table. */
    public static final String TABLE_FIELD_GROUPS = PREFIX_INSIGHT_REQUIRED + "FIELDGROUPS";

    /** The IRGROUPIMAGEMAP table. */
    public static final String TABLE_GROUP_IMAGE_MAP = PREFIX_INSIGHT_REQUIRED + "GROUPIMAGEMAP";

    /** The IRGROUPS table. */
    public static final String TABLE_GROUPS = PREFIX_INSIGHT_REQUIRED + "GROUPS";

    /** The IRIMAGEFILES table. */
    public static final String TABLE_IMAGE_FILES = PREFIX_INSIGHT_REQUIRED + "IMAGEFILES";

    /** The IRIMAGESERIES table. */
    public static final String TABLE_IMAGE_SERIES = PREFIX_INSIGHT_REQUIRED + "IMAGESERIES";

    /** The IRIMAGESERIESSLIDES table. */
    public static final String TABLE_IMAGE_SERIES_SLIDES = PREFIX_INSIGHT_REQUIRED + "IMAGESERIESSLIDES";

    /** The IRINITIALSEARCHCRITERIA table. */
    public static final String TABLE_INITIAL_SEARCH = PREFIX_INSIGHT_REQUIRED + "INITIALSEARCHCRITERIA";

    /** The IRLPS table. */
    public static final String TABLE_LPS = PREFIX_INSIGHT_REQUIRED + "LPS";

    /** The IRMAXIDS table. */
    public static final String TABLE_MAX_IDS = PREFIX_INSIGHT_REQUIRED + "MAXIDS";

    /** The IROBJECTDIMENSION table. */
    public static final String TABLE_OBJECT_DIMENSION = PREFIX_INSIGHT_REQUIRED + "OBJECTDIMENSION";

    /** The IROBJECTIMAGEMAP table. */
    public static final String TABLE_OBJECT_IMAGE_MAP = PREFIX_INSIGHT_REQUIRED + "OBJECTIMAGEMAP";

    /** The IRPROFILE table. */
    public static final String TABLE_PROFILE = PREFIX_INSIGHT_REQUIRED + "PROFILE";

    /** The IRSPS table. */
    public static final String TABLE_SPS = PREFIX_INSIGHT_REQUIRED + "SPS";

    /** The IRTHESAURUSRELATIONTYPES table. */
    public static final String TABLE_THESAURUS_RELATION_TYPES = PREFIX_INSIGHT_REQUIRED + "THESAURUSRELATIONTYPES";

    /** The IRUSERGROUPS table. */
    public static final String TABLE_USER_GROUPS = PREFIX_INSIGHT_REQUIRED + "USERGROUPS";

    /** The IRVERSION table. */
    public static final String TABLE_VERSION = PREFIX_INSIGHT_REQUIRED + "VERSION";

    /** The IRVOCABULARY table. */
    public static final String TABLE_VOCABULARY = PREFIX_INSIGHT_REQUIRED + "VOCABULARY";

    /** The IRMEDIAINFO table. */
    public static final String TABLE_MEDIA_INFO = PREFIX_INSIGHT_REQUIRED + "MEDIAINFO";

    // tables in the default Insight User Manager database, and those used by the import process

    /** The ISJOINS table. */
    public static final String TABLE_JOINS = PREFIX_INSIGHT_SOURCE + "JOINS";

    /** The ISTABLES table. */
    public static final String TABLE_TABLES = PREFIX_INSIGHT_SOURCE + "TABLES";

    /** The ISCOLLECTIONS table keeps track of the image collection information */
    static final String TABLE_COLLECTIONS = PREFIX_INSIGHT_SOURCE + "COLLECTIONS";

    /** The ISSTOPLIST table.  Lists common terms that can be used to exclude searches.*/
    public static final String TABLE_STOP_LIST = PREFIX_INSIGHT_SOURCE + "STOPLIST";

    /** The ISHIERARCHIES table. */
    public static final String TABLE_HIERARCHIES = PREFIX_INSIGHT_SOURCE + "HIERARCHIES";

    // tables used by the import process in the temporary database

    /** The ITTERMOBJECTMAP table. */
    public static final String TABLE_TEMP_TOM = PREFIX_INSIGHT_TEMPORARY + "TERMOBJECTMAP";

    /** The ITTERMS table. */
    public static final String TABLE_TEMP_TERMS = PREFIX_INSIGHT_TEMPORARY + "TERMS";

    /** The ITVALUES table. */
    public static final String TABLE_TEMP_VALUES = PREFIX_INSIGHT_TEMPORARY + "VALUES";

    /** The ITVALUETOOBJECT table. */
    public static final String TABLE_TEMP_VTO = PREFIX_INSIGHT_TEMPORARY + "VALUETOOBJECT";

    /**
     * The ITHIERARCHYNODES temporary table houses the list of hierarchy entry terms, scope notes,
     * and any other information that might be displayed in the hierarchy browsing interface for a
     * particular link repository.  All information for a single hierarchy is stored in a single table.
     */
    public static final String TABLE_TEMP_HIERARCHY_NODES = PREFIX_INSIGHT_TEMPORARY + "HIERARCHYNODES";

    /**
     * The ITHIERARCHYNODERELATIONS temporary table houses the list of hierarchy entries broader/narrower
     * (a.k.a. parent/child or super-ordinate/subordinate) relationships.  Like the ITHIERARCHYNODES
     * table, one hierarchy repository relationships are stored in each table.  The concept here is to
     * produce a tree.
     */
    public static final String TABLE_TEMP_HIERARCHY_NODE_RELS = PREFIX_INSIGHT_TEMPORARY + "HIERARCHYNODERELATIONS";

    /**
     * The ITHIERARCHYTOOBJECT temporary table is used to store the hierarchy entry to object (IID) relationship.
     */
    public static final String TABLE_TEMP_HTO = PREFIX_INSIGHT_TEMPORARY + "HIERARCHYTOOBJECT";

    /** The ITSEARCHRESULTS table. */
    public static final String TABLE_TEMP_SEARCH_RESULTS = PREFIX_INSIGHT_TEMPORARY + "SEARCHRESULTS";

    // tables created in the destination database

    /** The DTTERMOBJECTMAP table. */
    static final String TABLE_DEST_TOM = PREFIX_DESTINATION_TABLE + "TERMOBJECTMAP";

    /** The DTTERMS table. */
    static final String TABLE_DEST_TERMS = PREFIX_DESTINATION_TABLE + "TERMS";

    /** The DTVALUES table. */
    static final String TABLE_DEST_VALUES = PREFIX_DESTINATION_TABLE + "VALUES";

    /** The DTVALUETOOBJECT table. */
    static final String TABLE_DEST_VTO = PREFIX_DESTINATION_TABLE + "VALUETOOBJECT";

    /** The DTHIERARCHYNODES table. */
    static final String TABLE_DEST_HIERARCHY_NODES = PREFIX_DESTINATION_TABLE + "HIERARCHYNODES";

    /** The DTHIERARCHYNODERELATIONS table. */
    static final String TABLE_DEST_HIERARCHY_NODE_RELS = PREFIX_DESTINATION_TABLE + "HIERARCHYNODERELATIONS";

    /** The DTHIERARCHYTOOBJECT table. */
    static final String TABLE_DEST_HTO = PREFIX_DESTINATION_TABLE + "HIERARCHYTOOBJECT";

    /** The DTFLATOBJECTDATA table. */
    static final String TABLE_FLAT_OBJECT_DATA = PREFIX_DESTINATION_TABLE + "FLATOBJECTDATA";

    // tables created as part of the DatabaseDifferences utility

    /** The IDTEMPOLD table. */
    static final String TABLE_DIFF_OLD = PREFIX_INSIGHT_DIFFERENCES + "TEMPOLD";

    /** The IDTEMPNEW table. */
    static final String TABLE_DIFF_NEW = PREFIX_INSIGHT_DIFFERENCES + "TEMPNEW";

    // tables required by the Standards system

    /** The SLSTANDARDSLOOKUP table. */
    static final String TABLE_STANDARDS_LOOKUP = "SL" + "STANDARDSLOOKUP";

    /** The SLSTANDARDFIELDS table. */
    static final String TABLE_STANDARD_FIELDS = "SL" + "STANDARDFIELDS";

    /** The SLSTANDARDSSTARTUP table. */
    static final String TABLE_STANDARDS_STARTUP = "SL" + "STANDARDSSTARTUP";

    /** The SLFIELDSTANDARDRELATION table. */
    static final String TABLE_STANDARD_RELATION = "SL" + "FIELDSTANDARDRELATION";

    /** The SLCOLLECTIONSTANDARDMAP table. */
    static final String TABLE_COLLECTION_STANDARD_MAP = "SL" + "COLLECTIONSTANDARDMAP";

    /**
     * The IRIMAGETODOCUMENTMAP table.  Used by Multivalent to link images (IID's) to
     * individual PDF pages.
     */
    static final String TABLE_IMAGE_DOCUMENT_MAP = PREFIX_INSIGHT_REQUIRED + "IMAGETODOCUMENTMAP";

    /**
     * The ISDOCUMENTS table.  Used by Multivalent to list the available PDF documents and
     * the number of pages in each document.
     */
    static final String TABLE_DOCUMENTS = PREFIX_INSIGHT_SOURCE + "DOCUMENTS";

    /**
     * The ISDOCUMENTLEVELDESCRIPTIONS table.  Used by Multivalent to include bookmarks in
     * exported documents.
     */
    public static final String TABLE_DOCUMENT_LEVELS = PREFIX_INSIGHT_SOURCE + "DOCUMENTLEVELDESCRIPTIONS";

    /**
     * The ISDOCUMENTPAGES table.  Used by Multivalent to list the available PDF pages and
     * the number of attached IID's mapped from each page.
     */
    static final String TABLE_DOCUMENT_PAGES = PREFIX_INSIGHT_SOURCE + "DOCUMENTPAGES";

    /**
     * The IRLINKFIELDS table. Used to determine the repository keys and the associated
     * FieldGroups for each repository key
     */
    static final String TABLE_LINK_FIELDS = PREFIX_INSIGHT_REQUIRED + "LINKFIELDS";

    /**
     * The IRLINKREPOSITORY table. Used by LinkRepositories to store data from a
     * Term Folder. Can use the LINKFIELDS table to determine which Search Fields
     * should be searched on for KeyFields stored in the Term Folder for the
     * Repository Table
     */
    static final String TABLE_LINK_REPOSITORY = PREFIX_INSIGHT_REQUIRED + "LINKREPOSITORY";

    /**
     * The ISCOLLECTIONENTITYMAP table. Used by the remaining entity tables
     * to store data for the catalog system. Use the CollectionName and
     * CollectionNum to keep track of entities in different collections
     */
    static final String TABLE_COLLECTION_ENTITY_MAP = PREFIX_INSIGHT_SOURCE + "COLLECTIONENTITYMAP";

    /**
     * The ISTEMPLATEENTITYTYPEMAP table. Used by the remaining entity tables to
     * store the mappings for templates and entity types for a particular
     * collection.
     **/
    static final String TABLE_CATALOG_TEMPLATES = PREFIX_INSIGHT_SOURCE + "TEMPLATEENTITYTYPEMAP";

    /**
     * The ISENTITYTYPES table. Used by the remaining entity tables to store
     * a list of all the entity types for all the collections. The CollectionNum
     * and CollectionName should be used to keep track of different collections
     * when running the queries
     */
    static final String TABLE_ENTITY_TYPES = PREFIX_INSIGHT_SOURCE + "ENTITYTYPES";

    /**
     * The ISENTITYRELATIONSHIPS table. Used by the remaining entity tables
     * to store all of the relationships between the entities in different
     * collections
     */
    static final String TABLE_ENTITY_REL = PREFIX_INSIGHT_SOURCE + "ENTITYRELATIONSHIPS";

    /**
     * The ISENTITYFIELDS table. Used by the remaining entity tables to store
     * information about all the values stored from different fields
     */
    static final String TABLE_ENTITY_FIELDS = PREFIX_INSIGHT_SOURCE + "ENTITYFIELDS";

    /**
     * The DTENTITYTOENTITYMAP table. This is where all the entity to entity
     * relationships are stored
     */
    static final String TABLE_DEST_ETE_MAP = PREFIX_DESTINATION_TABLE + "ENTITYTOENTITYMAP";

    /**
     * The DTTERMTOENTITYMAP table. This is where all the entity to term
     * relationships are stored
     */
    static final String TABLE_DEST_TTE_MAP = PREFIX_DESTINATION_TABLE + "TERMTOENTITYMAP";

    /**
     * The DTVALUETOENTITYMAP table. This is where all the entity to value
     * relationships are stored
     */
    static final String TABLE_DEST_VTE_MAP = PREFIX_DESTINATION_TABLE + "VALUETOENTITYMAP";

    /**
     * The ITENTITYTOENTITYMAP table. The same as the TABLE_DEST_ETE_MAP table
     * but stored in a temporary location
     */
    static final String TABLE_TEMP_ETE_MAP = PREFIX_INSIGHT_TEMPORARY + "ENTITYTOENTITYMAP";

    /**
     * The ITTERMTOENTITYMAP table. The same as TABLE_DEST_TTE_MAP but stored
     * in temporary location
     */
    static final String TABLE_TEMP_TTE_MAP = PREFIX_INSIGHT_TEMPORARY + "TERMTOENTITYMAP";

    /**
     * The ITVALUETOENTITYMAP table. The same as the TABLE_DEST_VTE_MAP table
     * but stored in a temporary location
     */
    static final String TABLE_TEMP_VTE_MAP = PREFIX_INSIGHT_TEMPORARY + "VALUETOENTITYMAP";

    /**
     * The IRAPPROVALLEVELS table. Stores display names for each approval levels.
     */
    public static final String TABLE_APPROVAL_LEVELS = PREFIX_INSIGHT_REQUIRED+ "APPROVALLEVELS";

    /**
     * The IRENTITYCHANGES table.  Records changes to entities.
     */
    public static final String TABLE_ENTITY_CHANGES = PREFIX_INSIGHT_REQUIRED + "ENTITYCHANGES";

    /**
     * The IRENTITYLOCKS table.  Tells whether an entity is locked (only entites and templates can be locked)
     */
    public static final String TABLE_ENTITY_LOCKS = PREFIX_INSIGHT_REQUIRED + "ENTITYLOCKS";

    /**
     * The IRENTITYMEDIAMAP table.  Maps entities to IIDs.  This way we know which entity
     * goes with which IID.
     */
    public static final String TABLE_ENTITY_MEDIA_MAP = PREFIX_INSIGHT_REQUIRED + "ENTITYMEDIAMAP";

    /**
     * The IRUSERS table. Used to store user related information
     **/
    static final String TABLE_USERS = PREFIX_INSIGHT_REQUIRED + "USERS";

    /**
     * Interface fields are implicitly public, static and final, so the constants above declared
     * without public are just as visible as these. Each value is a compile-time constant that
     * callers copy into their own class files, so a changed name reaches only code that is
     * recompiled. The USER_TABLE names below are plain literals with no prefix constant.
     * "USERLIST" shares no text with TABLE_USERS, which is "IRUSERS".
     */
    public static final String USER_TABLE_USERS = "USERLIST";

    /**
     * "USERGROUPS" differs from TABLE_USER_GROUPS, which is PREFIX_INSIGHT_REQUIRED plus the same
     * suffix and so reads "IRUSERGROUPS"; the two constants name different tables.
     */
    public static final String USER_TABLE_GROUPS = "USERGROUPS";

    public static final String USER_TABLE_SHARES = "USERSHARES";

    /**
     * Begins with the full text of USER_TABLE_SHARES, so the two names are told apart only by a
     * whole-name match.
     */
    public static final String USER_TABLE_SHARE_FOLDERS = "USERSHAREFOLDERS";

    /**
     * Differs from USER_TABLE_SERVER_MAP only by the word SERVER; they name separate tables.
     */
    public static final String USER_TABLE_GROUP_MAP = "USERGROUPMAP";

    public static final String USER_TABLE_SERVER_MAP = "USERGROUPSERVERMAP";

    /**
     * The value carries no USER text although the constant sits with the USER_TABLE names, so
     * search for "VIRTUALCOLLECTIONMAP" itself when tracing it.
     */
    public static final String USER_TABLE_VIRTUAL_COLLECTION_MAP = "VIRTUALCOLLECTIONMAP";

    public static final String USER_TABLE_SHARE_MAP = "USERSHAREMAP";

    /**
     * Distinct from TABLE_COLLECTIONS, which is PREFIX_INSIGHT_SOURCE plus the same suffix and
     * reads "ISCOLLECTIONS".
     */
    public static final String USER_TABLE_COLLECTIONS = "COLLECTIONS";

    /**
     * Same text as TABLE_ADMIN_ACCOUNTS ("IA" + "ADMINISTRATIONACCOUNTS"), but written out as a
     * literal. Changing PREFIX_INSIGHT_ADMINISTRATION or that suffix does not update this value,
     * so edit both if they are to stay equal.
     */
    public static final String USER_TABLE_ADMIN_ACCOUNTS = "IAADMINISTRATIONACCOUNTS";

    /**
     * Like the SL names above, the "SS" start of this and the next name has no prefix constant.
     * Editing the PREFIX_ constants never affects them.
     */
    public static final String USER_TABLE_SUBSCRIPTION_RECORD = "SSSUBSCRIPTIONRECORD";

    /**
     * The table text reads "SSTRANSACTIONMONITOR" while the constant name says
     * SUBSCRIPTION_MONITOR, so search by the literal when tracing the table.
     */
    public static final String USER_TABLE_SUBSCRIPTION_MONITOR  = "SSTRANSACTIONMONITOR";

    /**
     * "UMVERSION" is separate from TABLE_VERSION, which resolves to "IRVERSION"; the two constants
     * name different tables.
     */
    public static final String USER_TABLE_VERSION = "UMVERSION";
}
