/*
 * Sends requests to webadmin's Spring MVC handlers through MockMvc, passing the Shiro filter and
 * HiddenHttpMethodFilter and storing rows in the media database. startSignIn runs once for the
 * class: it writes a users file, picks a free port, publishes both as system properties and starts
 * StandInServer. login runs before each test, builds a new MockMvc, signs in and keeps the session
 * so later requests pass the filter. Rows are marked with TAG so each test can pick out its own
 * records from shared tables and remove them afterwards. Tests that call services directly expect
 * a RuntimeException when the database refuses a write.
 */
package com.talrabex.webadmin.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.sun.net.httpserver.HttpServer;
import com.talrabex.stubs.StandInServer;
import com.talrabex.webadmin.domain.ApplicationConfiguration;
import com.talrabex.webadmin.domain.Credential;
import com.talrabex.webadmin.domain.CredentialCollectionMap;
import com.talrabex.webadmin.domain.CredentialRole;
import com.talrabex.webadmin.domain.ExtendedCollectionProperties;
import com.talrabex.webadmin.domain.IpRange;
import com.talrabex.webadmin.domain.MediaCollection;
import com.talrabex.webadmin.domain.RolePermission;
import com.talrabex.webadmin.domain.RoleProperties;
import com.talrabex.webadmin.domain.User;
import com.talrabex.webadmin.service.CredentialCollectionMapService;
import com.talrabex.webadmin.service.CredentialRoleService;
import com.talrabex.webadmin.service.CredentialService;
import com.talrabex.webadmin.service.MediaCollectionService;
import com.talrabex.webadmin.service.RolePermissionService;
import com.talrabex.webadmin.service.UserService;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.Filter;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.subject.Subject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.filter.HiddenHttpMethodFilter;
import org.springframework.web.util.NestedServletException;

/**
 * webadmin's handlers through its own Spring XML and Shiro filter, signing in at the sign-in
 * stand-in (started here on a free port, with a users file made here) and storing in the media database.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration(locations = { "file:src/main/webapp/WEB-INF/applicationContext.xml",
        "file:src/main/webapp/WEB-INF/webadmin-servlet.xml" })
public class WebAdminControllersTest {

    // "t" plus the clock in milliseconds modulo 100000000, e.g. 123456789012 gives "t56789012". It
    // names the sign-in user and prefixes or marks every attribute, location and collection id the
    // tests create.
    static final String TAG = "t" + System.currentTimeMillis() % 100000000;
    // Shared between startSignIn and stopSignIn so the server started once is also stopped once.
    static HttpServer standIns;

    @Autowired WebApplicationContext wac;
    @Autowired UserService userService;
    @Autowired CredentialService credentialService;
    @Autowired RolePermissionService rolePermissionService;
    @Autowired CredentialRoleService credentialRoleService;
    @Autowired CredentialCollectionMapService credentialCollectionMapService;
    @Autowired MediaCollectionService mediaCollectionService;
    MockMvc mvc;
    // Carries the signed-in Shiro session from login to each request that passes
    // .session(session).
    MockHttpSession session;

    @BeforeClass
    public static void startSignIn() throws Exception {
        // The users file goes under data/signin/users.properties, and its directory is created
        // first so Files.write can create the file.
        File data = Files.createTempDirectory("webadmin-signin").toFile();
        new File(data, "signin").mkdir();
        // The TAG user gets the password that login submits, so that sign-in can succeed.
        Files.write(new File(data, "signin/users.properties").toPath(), ("ssl.required = false\n"
                + "user.system = system-secret | 100 | S | C | system |\n"
                + "user." + TAG + " = right-pass | 7 | Web | Admin | superadmin | *\n").getBytes("UTF-8"));
        System.setProperty("stubs.data", data.getPath());
        // Port 0 asks the system for a free port. The socket closes at the end of the try block so
        // StandInServer can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            System.setProperty("stubs.port", String.valueOf(s.getLocalPort()));
        }
        // Reads the port back through Integer.getInteger, so the property must be set first.
        standIns = StandInServer.start(Integer.getInteger("stubs.port"));
    }

    @AfterClass
    public static void stopSignIn() {
        standIns.stop(0);
    }

    @Before
    public void login() throws Exception {
        // Shiro's filter comes before HiddenHttpMethodFilter, and the latter turns a "_method"
        // parameter into the real HTTP method.
        mvc = MockMvcBuilders.webAppContextSetup(wac)
                .addFilters(wac.getBean("shiroFilter", Filter.class), new HiddenHttpMethodFilter()).build();
        session = new MockHttpSession();
        // A redirect to "users" confirms the sign-in, and the session keeps it for the rest of the
        // test.
        mvc.perform(post("/login.htm").session(session).param("username", TAG).param("password", "right-pass"))
                .andExpect(redirectedUrl("users"));
    }

    @Test
    public void loginRefusesWrongPasswordAndGuardsThePages() throws Exception {
        // Without .session(session) MockMvc uses a fresh session, so this sign-in attempt does not
        // touch the shared one.
        mvc.perform(post("/login.htm").param("username", TAG).param("password", "wrong"))
                .andExpect(status().isUnauthorized()).andExpect(view().name("login"));
        // An unsigned request to a guarded page is redirected to the login page, while the
        // signed-in session reaches the view.
        mvc.perform(get("/ipranges")).andExpect(redirectedUrl("/login.htm"));
        mvc.perform(get("/ipranges").session(session)).andExpect(view().name("ipranges"));
    }

    @Test
    public void appConfigsAreAddedListedValidatedAndDeleted() throws Exception {
        for (String a : new String[] { TAG + "a", TAG + "b" }) {
            mvc.perform(post("/appconfig").session(session).param("attribute", a).param("attributeValue", "v" + a))
                    .andExpect(redirectedUrl("appconfigs"));
        }
        // attributes() keeps only rows whose attribute starts with TAG, so rows from other runs do
        // not change the count.
        assertEquals(2, attributes().size());
        MvcResult bad = mvc.perform(post("/appconfig").session(session).param("attribute", "").param("attributeValue", "x"))
                .andExpect(view().name("error")).andReturn();
        // The empty attribute is turned away before storing, with the validation messages placed
        // in the error view's model.
        assertEquals("[attribute may not be empty]", bad.getModelAndView().getModel().get("errorMsgs").toString());
        mvc.perform(post("/appconfig").session(session).param("_method", "delete").param("attribute", TAG + "a"));
        mvc.perform(delete("/appconfig").session(session).param("attribute", TAG + "b"));
        assertEquals(0, attributes().size());
    }

    // A 2001-character value must make the request fail with an exception, not redirect as if the
    // row were saved.
    @Test(expected = NestedServletException.class)
    public void appConfigTheDatabaseRefusesIsNotShownAsSaved() throws Exception {
        mvc.perform(post("/appconfig").session(session).param("attribute", TAG + "l")
                .param("attributeValue", StringUtils.repeat("v", 2001)));
    }

    // A role name of 256 characters must make the service throw, not return normally.
    @Test(expected = RuntimeException.class)
    public void credentialRoleTheDatabaseRefusesIsNotTakenAsGranted() {
        CredentialRole role = new CredentialRole();
        role.setCredentialsId(1);
        role.setRoleName(StringUtils.repeat("r", 256));
        credentialRoleService.addCredentialRole(role);
    }

    @Test(expected = RuntimeException.class)
    public void credentialTheDatabaseRefusesIsNotTakenAsStored() {
        // A Credential with no fields set must be rejected with an exception.
        credentialService.addCredential(new Credential());
    }

    @Test(expected = RuntimeException.class)
    public void credentialCollectionLinkTheDatabaseRefusesIsNotTakenAsStored() {
        // A collection id of 256 characters must make the link insert throw.
        credentialCollectionMapService.addCredentialCollectionMap(new CredentialCollectionMap(1, StringUtils.repeat("c", 256)));
    }

    @SuppressWarnings("unchecked")
    private List<String> attributes() throws Exception {
        List<String> mine = new ArrayList<String>();
        for (ApplicationConfiguration ac : (List<ApplicationConfiguration>) model(get("/appconfigs"), "appConfigList")) {
            if (ac.getAttribute().startsWith(TAG)) {
                mine.add(ac.getAttribute() + "=" + ac.getAttributeValue());
            }
        }
        return mine;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void ipRangesAreAddedEditedAndDeleted() throws Exception {
        for (String ip : new String[] { "10.1.0.1", "10.2.0.1" }) {
            mvc.perform(post("/iprange").session(session).param("credentialsId", "3").param("location", TAG)
                    .param("startIp", ip).param("endIp", ip.replace(".1", ".9"))).andExpect(redirectedUrl("ipranges"));
        }
        List<IpRange> mine = ipRanges();
        assertEquals(2, mine.size());
        // A range posted without setAsDefault is read back as FALSE, not null.
        assertEquals(Boolean.FALSE, mine.get(0).getSetAsDefault());
        mvc.perform(post("/editiprange").session(session).param("id", "" + mine.get(0).getId()).param("credentialsId", "4")
                .param("location", TAG).param("startIp", "10.3.0.1").param("endIp", "10.3.0.9").param("setAsDefault", "true"));
        IpRange edited = ipRanges().get(0);
        assertEquals("10.3.0.1", edited.getStartIp());
        assertEquals(Integer.valueOf(4), edited.getCredentialsId());
        assertEquals(Boolean.TRUE, edited.getSetAsDefault());
        // Deletes by the ids read before the edit. The handler answers 200 rather than a redirect.
        for (IpRange r : mine) {
            mvc.perform(delete("/iprange").session(session).param("id", "" + r.getId())).andExpect(status().isOk());
        }
        assertTrue(ipRanges().isEmpty());
    }

    @SuppressWarnings("unchecked")
    private List<IpRange> ipRanges() throws Exception {
        List<IpRange> mine = new ArrayList<IpRange>();
        for (IpRange r : (List<IpRange>) model(get("/ipranges"), "ipRangeList")) {
            if (TAG.equals(r.getLocation())) {
                mine.add(r);
            }
        }
        return mine;
    }

    @Test
    public void rolePropertiesAreSavedReadBackSetUpByDefaultAndPurged() throws Exception {
        // A collection id built from TAG, e.g. "inst~t56789012~1".
        String lcid = "inst~" + TAG + "~1";
        mvc.perform(post("/roleproperties").session(session).param("collectionId", lcid).param("role", "EDITOR")
                .param("editorMediaView", "true").param("editorEntityAddEditCombined", "true").param("defaultRole", "true")
                .param("maxViewableResolution", "5")).andExpect(redirectedUrl("/roleproperties"));
        List<String> perms = new ArrayList<String>();
        // Permissions are stored under the role name formed as collection id, colon, role.
        for (RolePermission p : rolePermissionService.getRolePermissionsByRoleName(lcid + ":EDITOR")) {
            perms.add(p.getPermission());
        }
        // Delete permission must be absent because editorMediaDelete was not posted.
        assertTrue(perms.toString(), perms.contains("edit:entity:" + lcid) && perms.contains("view:media:" + lcid)
                && perms.contains("view:resolution:5:" + lcid) && !perms.contains("delete:media:" + lcid));
        RoleProperties editor = roleProperties(lcid).get(lcid + ":EDITOR");
        // isEditorEntityCreate is asserted true although only editorEntityAddEditCombined was
        // posted.
        assertTrue(editor.isEditorEntityCreate() && editor.isEditorEntityAddEditCombined() && editor.isDefaultRole());
        assertFalse(editor.isEditorMediaDelete());
        assertEquals("EDITOR", editor.getRole());
        // An empty role is refused with the error view.
        mvc.perform(post("/roleproperties").session(session).param("collectionId", lcid).param("role", ""))
                .andExpect(view().name("error"));

        // A credential and a user named TAG give the default setup a user whose credential can
        // receive roles.
        Credential cred = new Credential(TAG);
        credentialService.addCredential(cred);
        User user = new User();
        user.setUsername(TAG);
        user.setCredentialsId(cred.getId());
        userService.addUser(user);
        try {
            String xml = "<mediaCollection><id>" + lcid + "</id><collectionId>1</collectionId><collectionName>C "
                    + TAG + "</collectionName></mediaCollection>";
            // a multipart body, as PermissionSetupRequester's client sends it
            String body = "--B\r\nContent-Disposition: form-data; name=\"username\"\r\n\r\n" + TAG
                    + "\r\n--B\r\nContent-Disposition: form-data; name=\"mediaCollection\"\r\n\r\n" + xml + "\r\n--B--\r\n";
            // The multipart request must answer 201 Created.
            mvc.perform(post("/default/roleproperties").session(session).contentType(MediaType.valueOf("multipart/form-data; boundary=B"))
                    .content(body.getBytes("UTF-8"))).andExpect(status().isCreated());
            Map<String, RoleProperties> roles = roleProperties(lcid);
            // The default setup adds ADMIN and VIEWER roles for the collection and clears the
            // default flag of the EDITOR posted earlier.
            assertTrue(roles.keySet().toString(), roles.containsKey(lcid + ":ADMIN") && roles.containsKey(lcid + ":VIEWER"));
            assertFalse(roles.get(lcid + ":EDITOR").isDefaultRole());
            List<CredentialRole> held = credentialRoleService.getCredentialRoles(cred.getId());
            // The user's credential must hold the collection's ADMIN role as its first role.
            assertEquals(lcid + ":ADMIN", held.get(0).getRoleName());
            // One credential collection map with maximum resolution 8 must exist for the
            // collection.
            assertEquals(1, collectionMaps(lcid));

            // Purging the collection must remove its role properties, the credential's roles and
            // its collection maps.
            mvc.perform(delete("/collection/all/roleproperties/" + lcid).session(session)).andExpect(status().isOk());
            assertTrue(roleProperties(lcid).isEmpty());
            assertTrue(credentialRoleService.getCredentialRoles(cred.getId()).isEmpty());
            assertEquals(0, collectionMaps(lcid));
        } finally {
            // Removes the user and credential even when an assertion fails. Role rows are left to
            // the purge.
            userService.deleteUser(userService.getUser(TAG));
            credentialService.deleteCredential(cred);
        }
    }

    @Test
    public void defaultRolesTheDatabaseRefusesAreNotShownAsCreated() throws Exception {
        // A collection id with 250 repeated characters must make the default setup answer status
        // 420, not 201.
        String xml = "<mediaCollection><id>inst~" + StringUtils.repeat("c", 250) + "~1</id><collectionId>1</collectionId></mediaCollection>";
        String body = "--B\r\nContent-Disposition: form-data; name=\"username\"\r\n\r\n" + TAG
                + "\r\n--B\r\nContent-Disposition: form-data; name=\"mediaCollection\"\r\n\r\n" + xml + "\r\n--B--\r\n";
        mvc.perform(post("/default/roleproperties").session(session).contentType(MediaType.valueOf("multipart/form-data; boundary=B"))
                .content(body.getBytes("UTF-8"))).andExpect(status().is(420));
    }

    @SuppressWarnings("unchecked")
    private int collectionMaps(String lcid) throws Exception {
        int n = 0;
        for (CredentialCollectionMap m : (List<CredentialCollectionMap>) model(get("/listcredentialcollectionmaps"), "credentialCollectionMapList")) {
            n += lcid.equals(m.getCollectionId()) && m.getMaxResolution() == 8 ? 1 : 0;
        }
        return n;
    }

    @SuppressWarnings("unchecked")
    private Map<String, RoleProperties> roleProperties(String lcid) throws Exception {
        // Keyed by role name, so if two entries share a name the later one in the list wins.
        Map<String, RoleProperties> mine = new java.util.HashMap<String, RoleProperties>();
        for (RoleProperties rp : (List<RoleProperties>) model(get("/roleproperties"), "rolePropertiesList")) {
            if (lcid.equals(rp.getCollectionId())) {
                mine.put(rp.getRoleName(), rp);
            }
        }
        return mine;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void credentialRolesAreReplaced() throws Exception {
        // An id offset from 900000 by at most 99998, so it is unlikely to match an existing
        // credential.
        int credentialId = 900000 + (int) (System.nanoTime() % 99999);
        // Posting the list twice shows that the second list replaces the first: "old" must be
        // gone, and "x" must appear once, not twice.
        for (String role : new String[] { "old", "new" }) {
            mvc.perform(post("/addcredentialroles").session(session).param("id", "" + credentialId)
                    .param("credentialRoles[0].credentialsId", "" + credentialId).param("credentialRoles[0].roleName", TAG + ":" + role)
                    .param("credentialRoles[1].credentialsId", "" + credentialId).param("credentialRoles[1].roleName", TAG + ":x"))
                    .andExpect(view().name("CredentialRoles"));
        }
        List<String> names = new ArrayList<String>();
        for (CredentialRole cr : (List<CredentialRole>) model(get("/listcredentialroles"), "credentialRoleList")) {
            if (cr.getCredentialsId() == credentialId) {
                names.add(cr.getRoleName());
            }
        }
        // Expects the listing to return the roles in the order they were posted.
        assertEquals("[" + TAG + ":new, " + TAG + ":x]", names.toString());
        // A post with the id but no roles must clear every role of that credential.
        mvc.perform(post("/addcredentialroles").session(session).param("id", "" + credentialId));
        assertTrue(credentialRoleService.getCredentialRoles(credentialId).isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void collectionsGetSortOrderAndExtendedProperties() throws Exception {
        String lcid = "inst~" + TAG + "~2";
        MediaCollection mc = new MediaCollection();
        mc.setId(lcid);
        mc.setCollectionName("Coll " + TAG);
        // Creates the collection through the service so the handlers have a row to update.
        mediaCollectionService.editMediaCollection(mc);
        try {
            mvc.perform(post("/mediacollection").session(session).param("id", lcid).param("sortOrder", "4"))
                    .andExpect(redirectedUrl("/collections"));
            assertEquals(Integer.valueOf(4), mediaCollectionService.getMediaCollection(lcid).getSortOrder());
            // Posts two sets of properties for the same collection, both marked as default.
            for (String text : new String[] { "first", "second" }) {
                mvc.perform(post("/extendedCollectionProperties").session(session).param("collectionId", lcid)
                        .param("introductionText", text).param("useAsDefault", "true"))
                        .andExpect(redirectedUrl("extendedcollectionproperties"));
            }
            ExtendedCollectionProperties saved = null;
            for (ExtendedCollectionProperties ecp : (List<ExtendedCollectionProperties>) model(get("/extendedcollectionproperties"), "ecpsList")) {
                // Keeps the last matching entry in the list, which must carry the second text.
                saved = lcid.equals(ecp.getCollectionId()) ? ecp : saved;
            }
            assertEquals("second", saved.getIntroductionText());
            // The collection name is read back with the properties from the collection created
            // above.
            assertEquals("Coll " + TAG, saved.getCollectionName());
        } finally {
            mediaCollectionService.deleteMediaCollection(mc);
            // Property rows are removed with plain JDBC after the collection is deleted.
            try (java.sql.Connection db = java.sql.DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/media", "insight", "insight");
                    java.sql.PreparedStatement st = db.prepareStatement("DELETE FROM EXTENDEDCOLLECTIONPROPERTIES WHERE collectionId = ?")) {
                st.setString(1, lcid);
                st.executeUpdate();
            }
        }
    }

    @Test
    public void maintenanceModeCallsTheMediaServerOfTheConfiguration() throws Exception {
        final AtomicReference<String> called = new AtomicReference<String>();
        // Port 0 binds a free local port, and the handler records the query string of requests to
        // /luna/servlet.
        HttpServer media = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        media.createContext("/luna/servlet", exchange -> {
            called.set(exchange.getRequestURI().getQuery());
            // Declares a 2-byte body, matching the "ok" written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        media.start();
        try {
            mvc.perform(post("/runmaintenancemode").session(session).param("lunaServerAddress", "127.0.0.1")
                    .param("lunaServerPort", "" + media.getAddress().getPort()).param("maintenanceGuid", "{" + TAG + "}"))
                    .andExpect(redirectedUrl("/maintenancemode"));
            // The handler must send the GUID as the smguid query parameter, braces included.
            assertEquals("smguid={" + TAG + "}", called.get());
        } finally {
            media.stop(0);
        }
    }

    @Test
    public void maintenanceModeThatCannotReachTheMediaServerShowsTheError() throws Exception {
        int port;
        // The port is taken and its socket closed, so the request is expected to fail to connect.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The failure must show the error view instead of the maintenance redirect.
        mvc.perform(post("/runmaintenancemode").session(session).param("lunaServerAddress", "127.0.0.1")
                .param("lunaServerPort", "" + port).param("maintenanceGuid", TAG)).andExpect(view().name("error"));
    }

    @Test
    public void usersOfTwoThousandIdsAreListed() throws Exception {
        User user = new User();
        user.setUsername(TAG + "n");
        userService.addUser(user);
        try {
            Integer[] ids = new Integer[2000];
            // 2000 copies of one id. The listing must accept an id list of that size and return
            // the single user once.
            Arrays.fill(ids, user.getId());
            assertEquals(1, userService.listUsers(null, null, ids).size());
        } finally {
            userService.deleteUser(user);
        }
    }

    @Test
    public void batchEditOfOtherPropertiesKeepsSuperAdmins() throws Exception {
        User user = new User();
        user.setUsername(TAG + "s");
        user.setSuperAdmin(true);
        userService.addUser(user);
        try {
            User props = new User();
            props.setIds(new Integer[] { user.getId() });
            props.setEnabled(false);
            // Builds a Shiro subject from the context's SecurityManager and signs in as TAG.
            // batchEditUsers runs inside execute, so the service sees that subject.
            Subject admin = new Subject.Builder(wac.getBean(SecurityManager.class)).buildSubject();
            admin.login(new UsernamePasswordToken(TAG, "right-pass"));
            admin.execute(() -> userService.batchEditUsers(props));
            User edited = userService.getUser(user.getId());
            assertEquals(Boolean.FALSE, edited.getEnabled());
            // The batch set only enabled, so the user's superAdmin flag must stay TRUE.
            assertEquals(Boolean.TRUE, edited.getSuperAdmin());
        } finally {
            userService.deleteUser(user);
        }
    }

    // Attaches the signed-in session, through a cast because RequestBuilder has no session method,
    // and returns the named attribute of the handler's model.
    private Object model(org.springframework.test.web.servlet.RequestBuilder request, String name) throws Exception {
        MockHttpSession s = session;
        return mvc.perform(((org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder) request).session(s))
                .andReturn().getModelAndView().getModel().get(name);
    }
}
