package com.selmevia.orion.editor.domain.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.SharedMediaCollection;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.http.WebAdminHttpClient;
import com.selmevia.orion.editor.EditorTestSupport;
import com.selmevia.publisher.common.http.HttpClientFactory;
import com.sun.net.httpserver.HttpServer;
import com.talrabex.stubs.StandInServer;
import com.talrabex.webadmin.distribution.PermissionSetupRequester;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.client.RestTemplate;

/**
 * The calls other apps make on webadmin, through PermissionSetupRequester and the editor's
 * UserService, against the webadmin war started here (Jetty, its own class loader) with the
 * sign-in stand-in; the rows are made and removed here in the media database.
 */
public class WebAdminCallsTest {

    /**
     * Suffix taken from the clock, at most eight digits, so repeated runs create distinct
     * usernames, credential names and collection ids.
     */
    static final String TAG = "wc" + System.currentTimeMillis() % 100000000;
    /**
     * Role names made for this collection are later matched with the LCID + ":" prefix.
     */
    static final String LCID = "inst~" + TAG + "~1";
    static HttpServer standIns;
    static Server jetty;
    static String webadmin;
    /**
     * Keys the database generated for the inserted credential and first user; they are used for
     * cleanup and for comparing user ids.
     */
    static int credentialId;
    static int userId;

    @BeforeClass
    public static void start() throws Exception {
        File war = new File("../webadmin/target/webadmin-1.0-SNAPSHOT.war");
        // Without the built war the whole class is skipped rather than failed.
        Assume.assumeTrue("the webadmin war is built before the editor by the whole reactor", war.exists());
        File data = Files.createTempDirectory("webadmin-calls").toFile();
        new File(data, "signin").mkdir();
        Files.write(new File(data, "signin/users.properties").toPath(), ("user.system = system-secret | 100 | S | C | system |\n"
                + "user." + TAG + " = caller-pass | 8 | Las | Caller | superadmin | *\n").getBytes("UTF-8"));
        // Both properties are set before StandInServer.start, which is given the port read back
        // from stubs.port.
        System.setProperty("stubs.data", data.getPath());
        System.setProperty("stubs.port", String.valueOf(EditorTestSupport.freePort()));
        standIns = StandInServer.start(Integer.getInteger("stubs.port"));

        WebAppContext app = new WebAppContext(war.getAbsolutePath(), "/webadmin");
        // webadmin's own JPA and validation APIs, not the editor's
        app.getSystemClasspathPattern().add("-javax.persistence.");
        // A leading minus drops the package from Jetty's system classes, so the war loads its own
        // copy.
        app.getSystemClasspathPattern().add("-javax.validation.");
        jetty = new Server(EditorTestSupport.freePort());
        jetty.setHandler(app);
        jetty.start();
        // Base URL of the deployed war for both clients; the port is read from Jetty after start.
        webadmin = "http://127.0.0.1:" + jetty.getURI().getPort() + "/webadmin";

        // The credential's upload formats come back later through getAllowedFileExtensions.
        credentialId = update("INSERT INTO CREDENTIALS (name, supportedUploadFormats) VALUES (?, 'pdf;tif')", TAG);
        userId = update("INSERT INTO USERS (credentialsId, username, firstName, lastName) VALUES (?, ?, 'Ann', 'Archivist')",
                credentialId, TAG + "a");
        // A second user on the same credential, so a search by TAG finds two usernames, TAG+"a"
        // then TAG+"b".
        update("INSERT INTO USERS (credentialsId, username) VALUES (?, ?)", credentialId, TAG + "b");
        update("INSERT INTO MEDIACOLLECTIONS (id, collectionName) VALUES (?, ?)", LCID, "Shared " + TAG);
    }

    @AfterClass
    public static void stop() throws Exception {
        // jetty stays null when the war is missing, because the assumption stops start before any
        // row is written.
        if (jetty == null) {
            return;
        }
        // Users refer to the credential through credentialsId, so they are removed before it; the
        // collection row is also deleted here in case the purge test failed before purging it.
        update("DELETE FROM USERS WHERE credentialsId = ?", credentialId);
        update("DELETE FROM CREDENTIALS WHERE id = ?", credentialId);
        update("DELETE FROM MEDIACOLLECTIONS WHERE id = ?", LCID);
        jetty.stop();
        standIns.stop(0);
    }

    @Test
    public void permissionSetupRequesterSetsUpAndPurgesACollection() throws Exception {
        PermissionSetupRequester requester = requester();
        assertFalse(requester.login(TAG, "wrong"));
        assertTrue(requester.login());
        SharedMediaCollection mc = new SharedMediaCollection();
        mc.setId(LCID);
        mc.setCollectionId("1");
        mc.setCollectionName("Shared " + TAG);
        requester.requestPermissionSetup(mc, TAG + "a");
        // Setup for user TAG+"a" creates two distinct roles named after the collection and links
        // the user's credential to one role.
        assertEquals(2, count("SELECT COUNT(DISTINCT roleName) FROM ROLEPERMISSIONS WHERE roleName LIKE ?", LCID + ":%"));
        assertEquals(1, count("SELECT COUNT(*) FROM CREDENTIALROLES WHERE credentialsId = ?", credentialId));
        // findUsers on the requester answers the raw JSON array of matching usernames.
        assertEquals("[\"" + TAG + "a\",\"" + TAG + "b\"]", requester.findUsers(TAG));
        assertTrue(requester.listCredentials().contains("\"name\":\"" + TAG + "\""));

        requester.requestPermissionPurge(mc);
        // Together the two purges leave no roles, no credential roles and no collection row for
        // LCID.
        requester.requestCategoryCollectionPurge(mc);
        assertEquals(0, count("SELECT COUNT(*) FROM ROLEPERMISSIONS WHERE roleName LIKE ?", LCID + ":%"));
        assertEquals(0, count("SELECT COUNT(*) FROM CREDENTIALROLES WHERE credentialsId = ?", credentialId));
        assertEquals(0, count("SELECT COUNT(*) FROM MEDIACOLLECTIONS WHERE id = ?", LCID));

        // A fresh requester with a bad password: login fails, and findUsers then answers null.
        PermissionSetupRequester refused = requester();
        refused.setAuthPassword("wrong");
        assertFalse(refused.login());
        assertNull(refused.findUsers(TAG));
    }

    @Test
    public void userServiceReadsUsersAndFileExtensions() throws Exception {
        UserService users = new UserService();
        users.setWebadminUrl(webadmin);
        users.setRestTemplate(new RestTemplate());
        users.setPermissionSetupRequester(requester());
        User ann = users.getUser(TAG + "a");
        assertEquals(userId, ann.getId());
        assertEquals("Archivist", ann.getLastName());
        // Ids are passed as strings; only the one matching user comes back.
        List<User> byId = users.getUsersById(Arrays.asList(String.valueOf(userId)));
        assertEquals(TAG + "a", byId.get(0).getUsername());
        assertEquals(1, byId.size());
        // getAllUsers is keyed by the user id as a string.
        assertEquals("Ann", users.getAllUsers().get(String.valueOf(userId)).getFirstName());
        assertEquals("pdf;tif", users.getAllowedFileExtensions(TAG + "a"));
        // Unlike the requester's JSON string, findUsers here yields a list of usernames in the
        // same order.
        assertEquals(Arrays.asList(TAG + "a", TAG + "b"), users.findUsers(TAG));
    }

    @Test
    public void noUserIdsFindNoLibraryUsers() throws Exception {
        UserService users = new UserService();
        users.setWebadminUrl(webadmin);
        users.setRestTemplate(new RestTemplate());
        // An empty id list yields an empty list; no requester is set for this case.
        assertTrue(users.getUsersById(new java.util.ArrayList<String>()).isEmpty());
    }

    private static PermissionSetupRequester requester() throws Exception {
        // The no-argument constructor is reached by reflection with access checks turned off, so
        // this works whatever its visibility.
        Constructor<PermissionSetupRequester> c = PermissionSetupRequester.class.getDeclaredConstructor();
        c.setAccessible(true);
        PermissionSetupRequester r = c.newInstance();
        // The factory builds WebAdminHttpClient instances for the requester's HTTP calls.
        HttpClientFactory factory = new HttpClientFactory();
        factory.setClientClass(WebAdminHttpClient.class);
        r.setHttpClientFactory(factory);
        r.setAuthUsername(TAG);
        r.setAuthPassword("caller-pass");
        r.setLoginURL(webadmin + "/login.htm");
        r.setPermissionSetupURL(webadmin + "/default/roleproperties");
        r.setPermissionPurgeURL(webadmin + "/collection/all/roleproperties");
        r.setCategoryCollectionPurgeURL(webadmin + "/category/collection");
        r.setFindUsersURL(webadmin + "/findusers");
        r.setListCredentialsURL(webadmin + "/listcredentials");
        return r;
    }

    private static Connection media() throws Exception {
        // A MariaDB media database on the local default port must be running; each helper call
        // opens and closes its own connection.
        return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/media", "insight", "insight");
    }

    /** Runs an update with its values bound; the key it generated, or 0. */
    private static int update(String sql, Object... values) throws Exception {
        // Keys are requested on every statement; a DELETE yields none, so the result is then 0.
        try (Connection db = media(); PreparedStatement ps = bind(db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS), values)) {
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    private static int count(String sql, Object... values) throws Exception {
        // A COUNT query always returns one row, so the result of next is not checked.
        try (Connection db = media(); PreparedStatement ps = bind(db.prepareStatement(sql), values); ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getInt(1);
        }
    }

    private static PreparedStatement bind(PreparedStatement ps, Object... values) throws Exception {
        // JDBC parameters are numbered from 1, hence i + 1; setObject lets the driver choose the
        // SQL type from each value's Java class.
        for (int i = 0; i < values.length; i++) {
            ps.setObject(i + 1, values[i]);
        }
        return ps;
    }
}
