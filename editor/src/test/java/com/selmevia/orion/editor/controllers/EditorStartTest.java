/*
 * Checks the editor's full web start against a real database: sign-in, the home redirect, saved
 * settings, saving and validating records, and create permission. start() starts the HTTP servers
 * from EditorTestSupport and points Solr's data at a temp directory. It then inserts a collection
 * row under a random lcid, and only after that starts the Spring context and the MockMvc over it;
 * stop() undoes these steps. Every request passes through request(), and signIn() returns the
 * SSOcookie that later requests carry. All tests share one static context and one collection, so a
 * schema written by one test stays in place for the tests after it.
 */
package com.selmevia.orion.editor.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.selmevia.inscribe.dao.InscribeDatabase;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.orion.editor.EditorTestSupport;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.service.Editor;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import javax.servlet.http.Cookie;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The editor as its start joins it (WEB-INF/editor-servlet.xml with the Shiro filter, MariaDB and
 * the sign-in stand-in): sign-in, home, settings and the record editor.
 */
public class EditorStartTest {

    /** A collection of this run only: test runs of other worktrees share the database. */
    private static final int ID = 100000 + new java.util.Random().nextInt(900000);
    /**
     * Example: an ID of 123456 gives "TEST~123456~123456". The same number is also the row's
     * unique_collection_id.
     */
    private static final String LCID = "TEST~" + ID + "~" + ID;
    /**
     * The server started by EditorTestSupport.startStandIns; stop() stops it.
     */
    private static HttpServer stubs;
    private static File data;
    /**
     * The running editor; the record tests also take the "inscribe" Editor bean from it, so what
     * they write is what the controllers read.
     */
    private static XmlWebApplicationContext context;
    private static MockMvc mvc;

    @BeforeClass
    public static void start() throws Exception {
        stubs = EditorTestSupport.startStandIns();
        data = Files.createTempDirectory("editor-start").toFile();
        // Set before startEditor() so the property is already in place when the context is built.
        System.setProperty("editor.solr.data", new File(data, "solr").getPath());
        // Deleting first means a row left behind with the same lcid cannot make the insert fail.
        InscribeDatabase.update("DELETE FROM collection WHERE lcid = ?", LCID);
        // The repository path lies under the temp directory, so deleting that directory in stop()
        // removes it too.
        InscribeDatabase.update("INSERT INTO collection (lcid, unique_collection_id, collection_name, repository_base_path) VALUES (?,?,?,?)",
                LCID, ID, "Test maps", new File(data, "repo").getPath());

        context = EditorTestSupport.startEditor();
        mvc = EditorTestSupport.mvc(context);
    }

    @AfterClass
    public static void stop() throws Exception {
        // JUnit runs @AfterClass even when start() threw partway, so these fields may still be
        // null.
        if (context != null) context.close();
        InscribeDatabase.update("DELETE FROM collection WHERE lcid = ?", LCID);
        if (stubs != null) stubs.stop(0);
        // Removes the Solr data and the repository together, ignoring any failure.
        FileUtils.deleteQuietly(data);
    }

    private static MvcResult request(org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder builder) throws Exception {
        // MockMvc requires the context path and servlet path to be prefixes of the request URI.
        // That is why every URI here starts with "/editor/e".
        return mvc.perform(builder.contextPath("/editor").servletPath("/e")).andReturn();
    }

    private static Cookie signIn(String user, String password) throws Exception {
        MvcResult result = request(post("/editor/e/login").param("username", user).param("password", password));
        // getCookie returns null when the response sets no such cookie, as after a refused
        // sign-in.
        return result.getResponse().getCookie("SSOcookie");
    }

    @Test
    public void aUserOfTheUsersFileSignsInAndAWrongPasswordIsRefused() throws Exception {
        MvcResult refused = request(post("/editor/e/login").param("username", "editor").param("password", "wrong"));
        // A wrong password renders the "login" view again rather than redirecting, and leaves a
        // failure attribute on the request.
        assertEquals("login", refused.getModelAndView().getViewName());
        assertNotNull(refused.getRequest().getAttribute("shiroLoginFailure"));

        MvcResult signedIn = request(post("/editor/e/login").param("username", "editor").param("password", "editor-secret"));
        assertEquals(302, signedIn.getResponse().getStatus());
        assertEquals("/editor/", signedIn.getResponse().getRedirectedUrl());
    }

    @Test
    public void homeLeadsToTheMediaOfTheCollections() throws Exception {
        Cookie session = signIn("editor", "editor-secret");
        MvcResult home = request(get("/editor/e/").cookie(session));
        // Signed in, home redirects to the relative "media/get"; the request just below, with no
        // cookie, is sent to the login page instead.
        assertEquals("media/get", home.getResponse().getRedirectedUrl());
        assertTrue(request(get("/editor/e/").pathInfo("/")).getResponse().getRedirectedUrl().contains("/e/login"));
    }

    @Test
    public void savedSettingsAreReadBack() throws Exception {
        Cookie session = signIn("editor", "editor-secret");
        // target "sort" with sortField_1 "year" stores one sort field, which the next call should
        // read back as selectedSort.
        request(post("/editor/e/" + LCID + "/settings/savePref").pathInfo("/" + LCID + "/settings/savePref").cookie(session)
                .param("target", "sort").param("sortField_1", "year"));
        String json = request(get("/editor/e/" + LCID + "/settings/get").pathInfo("/" + LCID + "/settings/get").cookie(session))
                .getResponse().getContentAsString();
        // The JSON is also the assertion message, so a failure shows the whole response.
        assertTrue(json, json.contains("\"selectedSort\":[\"year\"]"));
    }

    @Test
    public void aSavedRecordOpensInTheRecordEditor() throws Exception {
        Editor inscribe = context.getBean("inscribe", Editor.class);
        LunaCollectionId lcid = new LunaCollectionId(LCID);
        Schema schema = inscribe.getSchema(lcid);
        org.dom4j.Document doc = org.dom4j.DocumentHelper.parseText(
                "<itemInfo><itemID>new</itemID><entityList><entity name=\"map\"><field name=\"title\"><value>Old map of Paris</value></field></entity></entityList><status>0</status></itemInfo>");
        // Adds a Record entity "map" with a STRING title field marked is_title to the collection's
        // schema, and writes the schema back before the save.
        schema.getDocument().getRootElement().element("entities").addElement("entity").addAttribute("eType", "Record").addAttribute("name", "map")
                .addElement("field").addAttribute("fType", "STRING").addAttribute("name", "title").addElement("is_title").setText("true");
        inscribe.getRepository().writeCollectionSchema(lcid, new Schema(lcid, schema.getDocument()));
        // "new" as the id asks saveRecord to create a record; the schema is read again so that it
        // includes the entity just written.
        Record saved = inscribe.saveRecord(inscribe.getSchema(lcid), com.selmevia.orion.editor.domain.Template.entityType.Record, "new", doc, null, "test");

        // The query for paris must find exactly this one record, and the media search below must
        // point at its id.
        assertEquals(1, inscribe.findRecords(lcid, com.selmevia.orion.editor.domain.Template.entityType.Record, null, "title:paris",
                null, null, null, 0, 10).totalNumFound());
        assertEquals(saved.getId(), inscribe.findRecordMedia(java.util.Arrays.asList(lcid), null, "title=paris", null, null, false,
                null, null, null, null, 0, 10).getMediaList().get(0).getRecordId());

        Cookie session = signIn("editor", "editor-secret");
        String path = "/edit/" + LCID + "/" + saved.getId();
        // The edit path appears both in the URI and as path info.
        MvcResult edit = request(get("/editor/e" + path).pathInfo(path).cookie(session));
        assertEquals("recordEditorView", edit.getModelAndView().getViewName());
        // The model's title is the value of the field marked is_title.
        assertEquals("Old map of Paris", edit.getModelAndView().getModel().get("title"));
    }

    @Test
    public void aRecordWhoseSecondValueIsNotOfItsFieldsTypeIsRefused() throws Exception {
        Editor inscribe = context.getBean("inscribe", Editor.class);
        LunaCollectionId lcid = new LunaCollectionId(LCID);
        // Cloned, so the added "chart" entity stays off the stored schema; this copy is only
        // handed to saveRecord.
        org.dom4j.Document schema = (org.dom4j.Document) inscribe.getSchema(lcid).getDocument().clone();
        schema.getRootElement().element("entities").addElement("entity").addAttribute("eType", "Record").addAttribute("name", "chart")
                .addElement("field").addAttribute("fType", "INTEGER").addAttribute("name", "year");
        // The first value, 1750, fits INTEGER; the second does not.
        org.dom4j.Document doc = org.dom4j.DocumentHelper.parseText("<itemInfo><itemID>new</itemID><entityList><entity name=\"chart\">"
                + "<field name=\"year\"><value>1750</value><value>about 1800</value></field></entity></entityList><status>0</status></itemInfo>");
        String refused = null;
        try {
            inscribe.saveRecord(new Schema(lcid, schema), com.selmevia.orion.editor.domain.Template.entityType.Record, "new", doc, null, "test");
        } catch (Exception e) {
            refused = e.getMessage();
        }
        // refused stays null if saveRecord returned without throwing.
        assertTrue(refused, refused != null && refused.contains("year(INTEGER) has an invalid value"));
    }

    @Test
    public void aUserWithoutCreatePermissionCannotOpenANewRecord() throws Exception {
        Cookie session = signIn("viewer", "viewer-secret");
        String path = "/edit/" + LCID + "/new";
        // The viewer account may not create records, so opening "new" is answered 401.
        assertEquals(401, request(get("/editor/e" + path).pathInfo(path).cookie(session)).getResponse().getStatus());
    }
}
