package com.talrabex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.talrabex.insight.client.security.iface.InsightSecurityException;
import com.talrabex.insight.core.catalog.CollectionTemplate;
import com.talrabex.insight.server.Field;
import com.talrabex.insight.server.ImageFile;
import com.talrabex.insight.server.InsightUser;
import com.talrabex.insight.server.InsightVersion;
import com.talrabex.insight.server.SessionResults;
import com.talrabex.insight.server.TrinityCollectionInfo;
import com.talrabex.insight.server.collectionmanagement.CollectionBuildingIOException;
import com.talrabex.insight.server.collectionmanagement.CollectionBuildingObject;
import com.talrabex.insight.server.inscribe.Entity;
import com.talrabex.insight.server.inscribe.EntityField;
import com.talrabex.insight.server.inscribe.EntityKey;
import com.talrabex.insight.server.inscribe.EntitySearchQuery;
import com.talrabex.insight.server.inscribe.EntitySearchResult;
import com.talrabex.insight.server.inscribe.EntityType;
import com.talrabex.insight.server.inscribe.MedePrivileges;
import com.talrabex.insight.server.security.InsightSecuritySettings;
import com.talrabex.insight.server.usergroup.UserGroupKey;
import com.talrabex.insight.server.usergroup.UserGroupShell;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Stand-in for the legacy user server and collection servers behind the
 * com.talrabex.insight.client.* / insight.server.* client classes (their protocol can't be had).
 * The client classes of this module POST serialized calls to /legacy (see LegacyCall); this
 * handler answers them from local data under &lt;stubs.data&gt;/legacy:
 * <ul>
 * <li>users.properties: &lt;user&gt;.password, &lt;user&gt;.id, &lt;user&gt;.collections (comma
 * list of institution-collection-vc keys), groups (the user groups), group.&lt;name&gt;.write and
 * .delete (privileges, default true)</li>
 * <li>&lt;institution&gt;-&lt;collection&gt;-&lt;vc&gt;/collection.properties: name, uniqueId,
 * version, standard, description, descriptionUrl, server (host:port, default the address called),
 * types, type.N.name/.primary/.fields (its field ids in order), field.N.name/.type/.standard/.sortable, thumbFields,
 * records, record.N.type, record.N.&lt;fieldId&gt; (values split by |), record.N.images,
 * image.N (an image file beside collection.properties, served at GET
 * /legacy/image/&lt;key&gt;/&lt;file&gt;)</li>
 * </ul>
 */
public class LegacyServerStandIn implements HttpHandler {

    public void handle(HttpExchange exchange) throws IOException {
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                serveImage(exchange);
                return;
            }
            Object result;
            try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody())) {
                Object[] call = (Object[]) in.readObject();
                result = answer(exchange.getRequestHeaders().getFirst("Host"), call);
            } catch (Exception e) {
                result = e;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(result);
            }
            exchange.sendResponseHeaders(200, bytes.size());
            try (OutputStream os = exchange.getResponseBody()) {
                bytes.writeTo(os);
            }
        } finally {
            exchange.close();
        }
    }

    protected File dataDir() {
        return new File(System.getProperty("stubs.data", "stubs/data"), "legacy");
    }

    protected Properties load(File file) throws IOException {
        Properties p = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                p.load(new java.io.InputStreamReader(in, "UTF-8"));
            }
        }
        return p;
    }

    protected static List<String> list(Properties p, String key) {
        List<String> list = new ArrayList<String>();
        for (String s : p.getProperty(key, "").split(",")) {
            if (s.trim().length() > 0) {
                list.add(s.trim());
            }
        }
        return list;
    }

    protected Object answer(String host, Object[] call) throws Exception {
        String op = (String) call[0];
        Properties users = load(new File(dataDir(), "users.properties"));
        switch (op) {
            case "ping":
                return Boolean.TRUE;
            case "securitySettings":
                return new InsightSecuritySettings(host);
            case "collections": {
                String user = login(users, (String) call[1], (String) call[2]);
                Vector<TrinityCollectionInfo> collections = new Vector<TrinityCollectionInfo>();
                for (String key : list(users, user + ".collections")) {
                    collections.add(collection(host, key, false));
                }
                return collections;
            }
            case "user": {
                String user = login(users, (String) call[1], (String) call[2]);
                return new InsightUser(users.getProperty(user + ".id", user), user);
            }
            case "userGroupKeys": {
                ArrayList<UserGroupKey> keys = new ArrayList<UserGroupKey>();
                for (String g : list(users, "groups")) {
                    keys.add(new UserGroupKey(g));
                }
                return keys;
            }
            case "userGroups": {
                Vector<UserGroupShell> shells = new Vector<UserGroupShell>();
                for (String g : list(users, "groups")) {
                    shells.add(new UserGroupShell(g, !"false".equals(users.getProperty("group." + g + ".write")),
                            !"false".equals(users.getProperty("group." + g + ".delete"))));
                }
                return shells;
            }
            default:
                return answerCollection(host, op, (TrinityCollectionInfo) call[1], call);
        }
    }

    /** The user name when the password is the user's; a bad login throws. */
    protected String login(Properties users, String user, String password) throws InsightSecurityException {
        String stored = user == null ? null : users.getProperty(user + ".password");
        if (stored == null || !stored.equals(password)) {
            throw new InsightSecurityException("Invalid user name or password.");
        }
        return user;
    }

    protected Properties collectionData(String key) throws IOException {
        File file = new File(new File(dataDir(), key), "collection.properties");
        if (!file.isFile()) {
            throw new IOException("No collection " + key);
        }
        return load(file);
    }

    protected TrinityCollectionInfo collection(String host, String key, boolean complete) throws IOException {
        Properties p = collectionData(key);
        String[] ids = key.split("-", 3);
        TrinityCollectionInfo tci = new TrinityCollectionInfo(ids[0], ids[1], ids[2]);
        String server = p.getProperty("server", host);
        tci.setServerAddress(server.substring(0, server.lastIndexOf(':')));
        tci.setServerPort(Integer.parseInt(server.substring(server.lastIndexOf(':') + 1)));
        tci.setCollectionName(p.getProperty("name", key));
        tci.setUserGroupProfileID(key);
        if (complete) {
            String[] v = p.getProperty("version", "6.0.0").split("\\.");
            tci.setServerVersion(new InsightVersion(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2])));
            tci.setUniqueCollectionID(Integer.valueOf(p.getProperty("uniqueId", "0")));
            tci.setCommonStandard(p.getProperty("standard"));
            tci.setInfoComplete(true);
        }
        return tci;
    }

    protected Object answerCollection(String host, String op, TrinityCollectionInfo tci, Object[] call) throws Exception {
        String key = tci.getKey();
        Properties p = collectionData(key);
        switch (op) {
            case "medeEnabled":
                return Boolean.valueOf(!"false".equals(p.getProperty("mede")));
            case "endSession":
                return null;
            case "startSession": {
                TrinityCollectionInfo started = collection(host, key, false);
                started.sessionResults = new SessionResults();
                started.sessionResults.profileID = key;
                started.sessionResults.timeoutMinutes = Integer.parseInt(p.getProperty("timeoutMinutes", "30"));
                return started;
            }
            case "commonStandard":
                return p.getProperty("standard");
            case "configurationInfo":
                return collection(host, key, true);
            case "privileges": {
                InsightUser user = (InsightUser) call[2];
                int id;
                try {
                    id = Integer.parseInt(user.getUserID());
                } catch (NumberFormatException e) {
                    id = 0;
                }
                return new MedePrivileges(id, Integer.parseInt(p.getProperty("approvalLevel", "0")));
            }
            case "entityTypes":
                return types(p);
            case "entityTypeRelationships":
                return new ArrayList<Object>();
            case "fields": {
                ArrayList<Serializable> fields = new ArrayList<Serializable>();
                for (EntityType t : types(p)) {
                    fields.addAll(entityFields(p, t.getEntityTypeID()));
                }
                return fields;
            }
            case "descriptionData": {
                Vector<String> data = new Vector<String>();
                data.add(p.getProperty("description"));
                data.add(p.getProperty("descriptionUrl"));
                return data;
            }
            case "imageFiles":
                return imageFiles(host, key, p, ((Long) call[2]).longValue());
            case "entityKeys": {
                Vector<EntityKey> keys = new Vector<EntityKey>();
                int type = ((EntitySearchQuery) call[2]).getEntityTypeID();
                for (String r : records(p, type)) {
                    keys.add(new EntityKey(type, r));
                }
                return keys;
            }
            case "search": {
                EntitySearchQuery query = (EntitySearchQuery) call[2];
                Vector<EntitySearchResult> results = new Vector<EntitySearchResult>();
                Field caption = query.getCaptionFields().isEmpty() ? null : (Field) query.getCaptionFields().get(0);
                for (String r : records(p, query.getEntityTypeID())) {
                    EntitySearchResult result = new EntitySearchResult(tci.getInstitutionID(), tci.getCollectionID(), tci.getVCID(), r,
                            caption == null ? null : p.getProperty("record." + r + "." + caption.getFieldID()));
                    for (String image : list(p, "record." + r + ".images")) {
                        result.getMediaFiles().add(new ImageFile(Long.parseLong(image), 0, imageUrl(host, key, p, image, 0)));
                    }
                    results.add(result);
                }
                return results;
            }
            case "entities": {
                List<Entity> entities = new ArrayList<Entity>();
                for (Object o : (List) call[2]) {
                    entities.add(entity(tci, p, ((EntitySearchResult) o).getEntityID()));
                }
                return new ArrayList<Entity>(entities);
            }
            case "collectionTemplate": {
                List<Integer> thumbs = new ArrayList<Integer>();
                for (String id : list(p, "thumbFields")) {
                    thumbs.add(Integer.valueOf(id));
                }
                List<EntityType> types = types(p);
                int primary = types.isEmpty() ? -1 : types.get(0).getEntityTypeID();
                for (EntityType t : types) {
                    if (t.isPrimary()) {
                        primary = t.getEntityTypeID();
                    }
                }
                if (types.isEmpty()) {
                    throw new CollectionBuildingIOException("No template for " + key);
                }
                return new CollectionBuildingObject(new CollectionTemplate(types, (List) entityFields(p, primary), thumbs));
            }
            default:
                throw new IllegalArgumentException("Unknown call " + op);
        }
    }

    protected ArrayList<EntityType> types(Properties p) {
        ArrayList<EntityType> types = new ArrayList<EntityType>();
        for (String t : list(p, "types")) {
            types.add(new EntityType(Integer.parseInt(t), p.getProperty("type." + t + ".name", t),
                    "true".equals(p.getProperty("type." + t + ".primary"))));
        }
        return types;
    }

    protected Field field(Properties p, String id) {
        return new Field(Integer.parseInt(id), p.getProperty("field." + id + ".name", id),
                Integer.parseInt(p.getProperty("field." + id + ".type", "1")), p.getProperty("field." + id + ".standard"),
                "true".equals(p.getProperty("field." + id + ".sortable")));
    }

    /** The fields (EntityField) of an entity type in their order. */
    protected ArrayList<Serializable> entityFields(Properties p, int type) {
        ArrayList<Serializable> fields = new ArrayList<Serializable>();
        int order = 1;
        for (String id : list(p, "type." + type + ".fields")) {
            fields.add(new EntityField(type, field(p, id), order++));
        }
        return fields;
    }

    protected List<String> records(Properties p, int type) {
        List<String> records = new ArrayList<String>();
        for (String r : list(p, "records")) {
            if (String.valueOf(type).equals(p.getProperty("record." + r + ".type", "1"))) {
                records.add(r);
            }
        }
        return records;
    }

    protected Entity entity(TrinityCollectionInfo tci, Properties p, String r) {
        String type = p.getProperty("record." + r + ".type", "1");
        Entity e = new Entity(p.getProperty("type." + type + ".name", type), r, tci.getInstitutionID(), tci.getCollectionID(), tci.getVCID());
        for (String id : list(p, "type." + type + ".fields")) {
            String value = p.getProperty("record." + r + "." + id);
            if (value != null) {
                List<String> values = new ArrayList<String>();
                for (String v : value.split("\\|")) {
                    values.add(v);
                }
                e.getFieldValues().put(p.getProperty("field." + id + ".name", id), values);
            }
        }
        for (String related : list(p, "record." + r + ".related")) {
            e.getRelatedEntities().add(entity(tci, p, related));
        }
        return e;
    }

    protected String imageUrl(String host, String key, Properties p, String image, int size) {
        return "http://" + host + "/legacy/image/" + key + "/" + p.getProperty("image." + image) + "?size=" + size;
    }

    /** The four sizes of an image, all served from its one file. */
    protected Vector<ImageFile> imageFiles(String host, String key, Properties p, long imageId) {
        Vector<ImageFile> files = new Vector<ImageFile>();
        if (p.getProperty("image." + imageId) != null) {
            for (int size = 0; size < 4; size++) {
                files.add(new ImageFile(imageId, size, imageUrl(host, key, p, String.valueOf(imageId), size)));
            }
        }
        return files;
    }

    protected void serveImage(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/legacy/image/".length());
        File file = new File(dataDir(), path);
        if (path.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
