/*
 * Maps rows of `collection` to Collection objects and back over JDBC, storing list fields as
 * comma-joined text and the buy-button and OAI maps as JSON. Every read goes through query, which
 * loads the default collection's sps rows once per call and lays each collection's own rows over a
 * private copy of them. Every create or update builds its bind values with values, in COLUMNS
 * order, and then calls saveSps, which writes only the entries that differ from the default's.
 * Read failures are logged and rethrown unchecked, while database failures during writes reach the
 * caller as SQLException.
 */
package com.selmevia.inscribe.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmevia.inscribe.dao.InscribeDatabase;
import com.selmevia.inscribe.domain.CloudStorageProperty;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Sps;

/**
 * The editor's collections, in the tables `collection` and `collection_sps`. A collection gets
 * the server path settings of the default collection DEFAULT~0~0 for every key it does not set
 * itself.
 */
public class CollectionService {

    private static final Logger logger = Logger.getLogger(CollectionService.class);
    /**
     * One shared mapper serves both the JSON writes in values and the reads in read.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * The column order here binds three places together: values builds its array in this order,
     * the INSERT binds that array position by position, and updateCollection splits this string to
     * build its SET list. A new column needs a value at the same position in values and one more
     * placeholder in the INSERT.
     */
    private static final String COLUMNS = "lcid, unique_collection_id, collection_name, template_name, collection_type, repository_base_path, "
            + "short_description, header_graphic_url, theme, canonical_server_address, buy_button_base_url, title_field, "
            + "thumb_fields, sort_fields, summary_fields, who_fields, what_fields, where_fields, when_fields, "
            + "buy_button_params, oai_field_map, user_fields_displayed, user_fields_searchable, exif_displayed, exif_searchable, "
            + "iptc_displayed, iptc_searchable, xmp_displayed, xmp_searchable, cloud_enabled_types, local_enabled_types";

    /**
     * Only static methods, so no instances are made.
     */
    private CollectionService() {
    }

    public static Collection getCollectionById(LunaCollectionId lunaCollectionId) {
        // A null id returns null without querying; otherwise the id's string form is looked up.
        return lunaCollectionId == null ? null : getCollectionByLunaCollectionId(lunaCollectionId.toString());
    }

    public static Collection getCollectionByLunaCollectionId(String lunaCollectionId) {
        List<Collection> found = query("SELECT " + COLUMNS + " FROM collection WHERE lcid = ?", lunaCollectionId);
        // Null when no row has this lcid; otherwise the first row returned.
        return found.isEmpty() ? null : found.get(0);
    }

    public static Collection getCollectionByUniqueId(int uniqueCollectionId) {
        // If several collections carry this unique id, ORDER BY lcid makes the one with the lowest
        // lcid (in the database's ordering) the result.
        List<Collection> found = query("SELECT " + COLUMNS + " FROM collection WHERE unique_collection_id = ? ORDER BY lcid", uniqueCollectionId);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Every collection, keyed by its id string. */
    public static Hashtable<String, Collection> getAllCollections() {
        Hashtable<String, Collection> all = new Hashtable<String, Collection>();
        // Each collection comes from query, so it already holds its merged sps map.
        for (Collection c : query("SELECT " + COLUMNS + " FROM collection")) {
            all.put(c.getCollectionIdString(), c);
        }
        return all;
    }

    public static void createNewCollection(Collection collection) throws SQLException {
        // values supplies one bind value for each placeholder, in COLUMNS order; the sps rows are
        // written after the collection row.
        InscribeDatabase.update("INSERT INTO collection (" + COLUMNS + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                values(collection));
        saveSps(collection);
    }

    public static void updateCollection(Collection collection) throws SQLException {
        Object[] v = values(collection);
        // values puts lcid first, but the UPDATE needs it last for WHERE lcid = ?. Example: [lcid,
        // uid, name, ...] becomes [uid, name, ..., lcid], so the first 30 values fill the SET list
        // and the last fills the WHERE.
        Object[] shifted = new Object[v.length];
        System.arraycopy(v, 1, shifted, 0, v.length - 1);
        shifted[v.length - 1] = v[0];
        // The split pattern also drops the space after each comma in COLUMNS, leaving bare column
        // names.
        String[] names = COLUMNS.split(",\\s*");
        StringBuilder set = new StringBuilder();
        // Starting at 1 leaves lcid out of the SET list, so an update never changes a collection's
        // key; this gives "unique_collection_id = ?, collection_name = ?, ...".
        for (int i = 1; i < names.length; i++) {
            set.append(i > 1 ? ", " : "").append(names[i]).append(" = ?");
        }
        InscribeDatabase.update("UPDATE collection SET " + set + " WHERE lcid = ?", shifted);
        saveSps(collection);
    }

    public static void deleteCollection(Collection collection) throws SQLException {
        // Both statements use the id string, removing the sps rows and then the collection row.
        InscribeDatabase.update("DELETE FROM collection_sps WHERE lcid = ?", collection.getCollectionIdString());
        InscribeDatabase.update("DELETE FROM collection WHERE lcid = ?", collection.getCollectionIdString());
    }

    /**
     * Rewrites the collection's sps rows: it deletes them all, then inserts only the entries that
     * differ from the default collection's entry under the same key. Example: if the default maps
     * key K to url U and this collection's K also has U, no row is written, K comes back from the
     * default on read, and the collection follows any later change to the default's K. For the
     * default collection itself defaults stays empty, so every entry is stored.
     */
    private static void saveSps(Collection collection) throws SQLException {
        Map<String, Sps> defaults = new HashMap<String, Sps>();
        if (!Collection.DEFAULT_LCID.toString().equals(collection.getCollectionIdString())) {
            Collection def = getCollectionByLunaCollectionId(Collection.DEFAULT_LCID.toString());
            if (def != null && def.getSpsMap() != null) {
                defaults.putAll(def.getSpsMap());
            }
        }
        InscribeDatabase.update("DELETE FROM collection_sps WHERE lcid = ?", collection.getCollectionIdString());
        // The collection's own sps map must be non-null here; only the default's map is
        // null-checked.
        for (Sps sps : collection.getSpsMap().values()) {
            if (sameSps(sps, defaults.get(sps.getKey()))) {
                continue;
            }
            InscribeDatabase.update("INSERT INTO collection_sps (lcid, format, media_type, size, url) VALUES (?,?,?,?,?)",
                    collection.getCollectionIdString(), sps.getFormat(), sps.getMediaType(), sps.getSize(), sps.getUrl());
        }
    }

    private static boolean sameSps(Sps a, Sps b) {
        // No default under the key (b null) counts as a difference, so the entry is stored;
        // otherwise all four fields must be equal for the entry to be skipped.
        return b != null && Objects.equals(a.getFormat(), b.getFormat()) && Objects.equals(a.getMediaType(), b.getMediaType())
                && Objects.equals(a.getSize(), b.getSize()) && Objects.equals(a.getUrl(), b.getUrl());
    }

    private static Object[] values(Collection c) {
        // Any exception while building the array, including a JSON write failure, is rethrown as
        // an unchecked IllegalArgumentException.
        try {
            // With no cloud property both type columns are NULL, which read takes as no property;
            // a property with empty lists is stored as "" and reads back as a property with empty
            // lists.
            CloudStorageProperty cloud = c.getCloudStorageProperty();
            return new Object[] { c.getCollectionIdString(), c.getId().getUniqueCollectionId(), c.getCollectionName(), c.getTemplateName(),
                    c.getCollectionType(), c.getRepositoryBasePath(), c.getShortDescription(), c.getHeaderGraphicUrl(), c.getTheme(),
                    c.getCanonicalServerAddress(), c.getBuyButtonBaseUrl(), c.getTitleField(), join(c.getThumbFields()),
                    join(c.getSortFields()), join(c.getSummaryFields()), join(c.getWhoFields()), join(c.getWhatFields()),
                    join(c.getWhereFields()), join(c.getWhenFields()), JSON.writeValueAsString(c.getBuyButtonParamMap()),
                    JSON.writeValueAsString(c.getOaiFieldMap()), c.getIsUserDefinedFieldsDisplayed(), c.getIsUserDefinedFieldsSearchable(),
                    c.getIsExifDisplayed(), c.getIsExifSearchable(), c.getIsIptcDisplayed(), c.getIsIptcSearchable(), c.getIsXmpDisplayed(),
                    c.getIsXmpSearchable(), cloud == null ? null : join(cloud.getCloudEnabledTypes()),
                    cloud == null ? null : join(cloud.getLocalEnabledTypes()) };
        } catch (Exception e) {
            throw new IllegalArgumentException("collection " + c + " can't be stored", e);
        }
    }

    private static String join(List<String> list) {
        // A null list is stored as "" rather than NULL, and split turns both back into an empty
        // list. Example: ["title", "date"] becomes "title,date".
        return list == null ? "" : StringUtils.join(list, ",");
    }

    private static List<String> split(String s) {
        // Copies into an ArrayList so callers get a list they can grow; Arrays.asList alone is
        // fixed-size.
        return s == null || s.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(s.split(",")));
    }

    private static List<Collection> query(String sql, Object... values) {
        List<Collection> result = new ArrayList<Collection>();
        // One connection serves the main select and every sps load.
        try (Connection conn = InscribeDatabase.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            InscribeDatabase.bind(ps, values);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(read(rs));
                }
            }
            // The default's rows are loaded once, after the collection result set is closed, even
            // when the default collection is not among the results.
            Map<String, Sps> defaultSps = loadSps(conn, Collection.DEFAULT_LCID.toString());
            for (Collection c : result) {
                // Defaults are copied first and the collection's own rows are put on top, so an
                // own row replaces the default under the same key and new keys follow the default
                // keys in iteration order. Each collection gets its own copy, so changing one map
                // leaves the others unchanged.
                Map<String, Sps> sps = new LinkedHashMap<String, Sps>(defaultSps);
                sps.putAll(loadSps(conn, c.getCollectionIdString()));
                c.setSpsMap(sps);
            }
        } catch (Exception e) {
            logger.error("could not read collections", e);
            // Rethrown unchecked, which is why the public getters declare no SQLException.
            throw new IllegalStateException("could not read collections", e);
        }
        return result;
    }

    /**
     * Entries are keyed by Sps.getKey(), so a later row with the same key replaces an earlier one.
     */
    private static Map<String, Sps> loadSps(Connection conn, String lcid) throws SQLException {
        Map<String, Sps> map = new LinkedHashMap<String, Sps>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT format, media_type, size, url FROM collection_sps WHERE lcid = ?")) {
            ps.setString(1, lcid);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // NULL media_type or size columns read as 0, as JDBC getInt does.
                    Sps sps = new Sps(rs.getString(1), rs.getInt(2), rs.getInt(3), rs.getString(4));
                    map.put(sps.getKey(), sps);
                }
            }
        }
        return map;
    }

    private static Collection read(ResultSet rs) throws Exception {
        Collection c = new Collection(new LunaCollectionId(rs.getString("lcid")), rs.getString("collection_name"), rs.getString("repository_base_path"));
        c.setTemplateName(rs.getString("template_name"));
        c.setCollectionType(rs.getString("collection_type"));
        c.setShortDescription(rs.getString("short_description"));
        c.setHeaderGraphicUrl(rs.getString("header_graphic_url"));
        c.setTheme(rs.getString("theme"));
        c.setCanonicalServerAddress(rs.getString("canonical_server_address"));
        c.setBuyButtonBaseUrl(rs.getString("buy_button_base_url"));
        c.setTitleField(rs.getString("title_field"));
        c.setThumbFields(split(rs.getString("thumb_fields")));
        c.setSortFields(split(rs.getString("sort_fields")));
        c.setSummaryFields(split(rs.getString("summary_fields")));
        c.setWhoFields(split(rs.getString("who_fields")));
        c.setWhatFields(split(rs.getString("what_fields")));
        c.setWhereFields(split(rs.getString("where_fields")));
        c.setWhenFields(split(rs.getString("when_fields")));
        String params = rs.getString("buy_button_params");
        // A NULL column leaves the map the Collection already has.
        if (params != null) {
            // The TypeReference keeps the generic types, so Jackson builds a LinkedHashMap that
            // keeps the keys in JSON order.
            c.setBuyButtonParamMap(JSON.readValue(params, new TypeReference<LinkedHashMap<String, String>>() { }));
        }
        String oai = rs.getString("oai_field_map");
        if (oai != null) {
            c.setOaiFieldMap(JSON.readValue(oai, new TypeReference<HashMap<String, ArrayList<String>>>() { }));
        }
        // JDBC getBoolean returns false for SQL NULL, so a NULL flag reads as false.
        c.setIsUserDefinedFieldsDisplayed(rs.getBoolean("user_fields_displayed"));
        c.setIsUserDefinedFieldsSearchable(rs.getBoolean("user_fields_searchable"));
        c.setIsExifDisplayed(rs.getBoolean("exif_displayed"));
        c.setIsExifSearchable(rs.getBoolean("exif_searchable"));
        c.setIsIptcDisplayed(rs.getBoolean("iptc_displayed"));
        c.setIsIptcSearchable(rs.getBoolean("iptc_searchable"));
        c.setIsXmpDisplayed(rs.getBoolean("xmp_displayed"));
        c.setIsXmpSearchable(rs.getBoolean("xmp_searchable"));
        String cloud = rs.getString("cloud_enabled_types");
        // Only a non-null cloud_enabled_types column creates the property; local_enabled_types is
        // read only in that case.
        if (cloud != null) {
            c.setCloudStorageProperty(new CloudStorageProperty(split(cloud), split(rs.getString("local_enabled_types"))));
        }
        return c;
    }
}
