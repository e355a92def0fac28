/*
 * Exercises the editor's template, collection, search, autosuggest, header-graphic, authority and
 * find-and-replace handlers through a real Spring web context, database and stub HTTP servers,
 * along with direct calls on the Editor bean, CollectionService and the index rebuilder. start()
 * creates collection TEST~9201~9201 and, when it is missing, a DEFAULT~0~0 row; it records in
 * ownDefault whether it inserted that row, so stop() deletes only what it created. The tests share
 * the collection and its index, so records saved by one test stay for the others. Tests that
 * create templates or collections remove them in finally blocks, and the job tests poll until work
 * finishes.
 */
package com.selmevia.orion.editor.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.selmevia.inscribe.dao.InscribeDatabase;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Sps;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.orion.editor.EditorTestSupport;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.domain.service.SolrIndexRebuilder;
import com.selmevia.orion.editor.support.SearchDAO;
import com.sun.net.httpserver.HttpServer;
import com.talrabex.stubs.LibraryStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.apache.commons.io.FileUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Templates, finding records, autosuggest, labels, find-and-replace and collections through the
 * editor's own start (WEB-INF/editor-servlet.xml, the Shiro filter, MariaDB, the stand-in server).
 */
public class CollectionJobsTest {

    /**
     * Fixed lcid; start() deletes any row with it before inserting, so a row left by an earlier
     * run does not block the insert.
     */
    private static final String LCID = "TEST~9201~9201";
    /**
     * True only when this class inserted the default collection row; stop() deletes that row only
     * in that case.
     */
    private static boolean ownDefault;
    private static HttpServer stubs;
    private static File data;
    private static XmlWebApplicationContext context;
    private static MockMvc mvc;
    private static Editor inscribe;

    @BeforeClass
    public static void start() throws Exception {
        stubs = EditorTestSupport.startStandIns();
        data = Files.createTempDirectory("editor-coll").toFile();
        System.setProperty("editor.solr.data", new File(data, "solr").getPath());
        // The path keeps a trailing separator; the graphics tests look for files at
        // data/graphics/<name>.
        System.setProperty("collectionEditor.graphicDirectoryPath", new File(data, "graphics").getPath() + File.separator);
        // The directory is created up front so uploads have a target.
        new File(data, "graphics").mkdirs();
        InscribeDatabase.update("DELETE FROM collection WHERE lcid = ?", LCID);
        InscribeDatabase.update("INSERT INTO collection (lcid, unique_collection_id, collection_name, repository_base_path) VALUES (?,?,?,?)",
                LCID, 9201, "Test people", new File(data, "repo").getPath());
        // INSERT IGNORE reports 0 affected rows when DEFAULT~0~0 already exists, so ownDefault
        // stays false and an existing row is left alone.
        ownDefault = InscribeDatabase.update("INSERT IGNORE INTO collection (lcid, unique_collection_id, collection_name, repository_base_path) VALUES (?,?,?,?)",
                "DEFAULT~0~0", 0, "Media", new File(data, "repo").getPath()) > 0;

        context = EditorTestSupport.startEditor();
        mvc = EditorTestSupport.mvc(context);
        inscribe = context.getBean("inscribe", Editor.class);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Each step is null-guarded or quiet, so cleanup still runs after a start() that failed
        // part way.
        if (context != null) context.close();
        InscribeDatabase.update("DELETE FROM collection WHERE lcid = ?", LCID);
        if (ownDefault) InscribeDatabase.update("DELETE FROM collection WHERE lcid = ?", "DEFAULT~0~0");
        if (stubs != null) stubs.stop(0);
        FileUtils.deleteQuietly(data);
    }

    private static MvcResult request(MockHttpServletRequestBuilder builder, String path, Cookie session) throws Exception {
        // The URL is split into context path /editor, servlet path /e and the given path info, and
        // the session cookie is attached to every request.
        return mvc.perform(builder.contextPath("/editor").servletPath("/e").pathInfo(path).cookie(session)).andReturn();
    }

    private static Cookie signIn(String user, String password) throws Exception {
        return EditorTestSupport.signIn(mvc, user, password);
    }

    /** The test collection's schema gets a record entity "map" (title) and an authority "person" (name). */
    private static Schema schemaWithPeople() throws Exception {
        LunaCollectionId lcid = new LunaCollectionId(LCID);
        Schema schema = inscribe.getSchema(lcid);
        Element entities = schema.getDocument().getRootElement().element("entities");
        if (entities.selectSingleNode("entity[@name='person']") == null) {
            // person is nested inside map as an Independent entity, that is, an authority reached
            // from a map record.
            Element map = entities.addElement("entity").addAttribute("eType", "Record").addAttribute("name", "map");
            map.addElement("field").addAttribute("fType", "STRING").addAttribute("name", "title").addElement("is_title").setText("true");
            Element person = map.addElement("entity").addAttribute("eType", "Independent").addAttribute("name", "person");
            person.addElement("field").addAttribute("fType", "STRING").addAttribute("name", "name").addElement("is_title").setText("true");
            // The edited document is written as a new Schema, and the reload below returns the
            // stored schema.
            inscribe.getRepository().writeCollectionSchema(lcid, new Schema(lcid, schema.getDocument()));
        }
        return inscribe.getSchema(lcid);
    }

    private static com.selmevia.orion.editor.domain.Record saveMap(String title, String person) throws Exception {
        // itemID "new" makes saveRecord assign an id. Callers read getId() or the person entity's
        // id attribute from the returned record's document.
        return inscribe.saveRecord(schemaWithPeople(), Template.entityType.Record, "new", DocumentHelper.parseText(
                "<itemInfo><itemID>new</itemID><entityList><entity name=\"map\"><field name=\"title\"><value>" + title
                + "</value></field><entity name=\"person\"><field name=\"name\"><value>" + person
                + "</value></field></entity></entity></entityList><status>0</status></itemInfo>"), null, "test");
    }

    @Test
    public void aTemplateIsCreatedSavedAsJsonAndDeleted() throws Exception {
        Cookie admin = signIn("admin", "admin-secret");
        // The existence probe answers 200 while Coast9201 does not exist; after creation the same
        // URL answers 302.
        assertEquals(200, request(get("/editor/e/template/json/existing/Coast9201"), "/template/json/existing/Coast9201", admin).getResponse().getStatus());
        MvcResult created = request(post("/editor/e/template/new/creation").param("templateName", "Coast9201").param("templateDescription", "Coast9201 maps"),
                "/template/new/creation", admin);
        assertEquals("redirect:/e/template/Coast9201", created.getModelAndView().getViewName());
        assertEquals(302, request(get("/editor/e/template/json/existing/Coast9201"), "/template/json/existing/Coast9201", admin).getResponse().getStatus());
        // A name starting with a digit is answered with 406.
        assertEquals(406, request(get("/editor/e/template/json/existing/1st"), "/template/json/existing/1st", admin).getResponse().getStatus());

        String json = request(get("/editor/e/template/json/Coast9201"), "/template/json/Coast9201", admin).getResponse().getContentAsString();
        // A new template already carries a filename field, which the edited JSON below keeps while
        // it adds scale.
        assertTrue(json, json.contains("\"@name\":\"filename\""));
        String edited = "[{\"@eType\":\"Record\",\"@name\":\"Coast9201\",\"display_name\":\"Coast\",\"is_primary\":\"true\",\"fields\":["
                + "{\"@fType\":\"STRING\",\"@name\":\"filename\",\"@order\":\"1\",\"display_name\":\"Filename\"},"
                + "{\"@fType\":\"STRING\",\"@name\":\"scale\",\"@order\":\"2\",\"display_name\":\"Scale\"}]}]";
        // The edited JSON travels as the form parameter value, not as the request body.
        MvcResult saved = request(post("/editor/e/template/json/Coast9201").param("value", edited), "/template/json/Coast9201", admin);
        assertEquals(200, saved.getResponse().getStatus());
        assertTrue(saved.getResponse().getContentAsString(), inscribe.getTemplate("Coast9201").getFieldList().contains("scale"));

        MvcResult list = request(get("/editor/e/template/Coast9201"), "/template/Coast9201", admin);
        assertEquals("templateEditorView", list.getModelAndView().getViewName());
        // Deletion is done by POST; the next test checks that a GET does not delete.
        request(post("/editor/e/template/delete").param("templateName", "Coast9201"), "/template/delete", admin);
        assertNull(inscribe.getTemplate("Coast9201"));
    }

    @Test
    public void aTemplateIsNotDeletedByAGet() throws Exception {
        Cookie admin = signIn("admin", "admin-secret");
        request(post("/editor/e/template/new/creation").param("templateName", "Reef9201").param("templateDescription", "Reef9201 maps"),
                "/template/new/creation", admin);
        // The finally POST removes the template even when the assertion fails, so a later run can
        // create it again.
        try {
            request(get("/editor/e/template/delete").param("templateName", "Reef9201"), "/template/delete", admin);
            assertNotNull(inscribe.getTemplate("Reef9201"));
        } finally {
            request(post("/editor/e/template/delete").param("templateName", "Reef9201"), "/template/delete", admin);
        }
    }

    @Test
    public void aCollectionsSchemaIsGivenOnlyToAUserWithRightsOnTheCollection() throws Exception {
        schemaWithPeople();
        assertTrue(request(get("/editor/e/collection/json/" + LCID), "/collection/json/" + LCID, signIn("admin", "admin-secret"))
                .getResponse().getContentAsString().contains("person"));
        // The viewer's request must throw a ServletException out of the mock dispatch. If any
        // response comes back, fail() ends the test with that body as its message.
        try {
            fail(request(get("/editor/e/collection/json/" + LCID), "/collection/json/" + LCID, signIn("viewer", "viewer-secret"))
                    .getResponse().getContentAsString());
        } catch (javax.servlet.ServletException refused) {
        }
    }

    @Test
    public void termsOfAFieldAreSuggestedFromTheIndex() throws Exception {
        saveMap("Harbour chart", "Anna Smith");
        saveMap("Harbour plan", "John Smith");
        Cookie editor = signIn("editor", "editor-secret");
        String suggest = "/autosuggest/" + LCID + "/title";
        // With callback=show the answer is wrapped in show(...). t is the lowercased term and c
        // its count; for example, "Harbour chart" saved once gives t "harbour chart" and c "1".
        String terms = request(get("/editor/e" + suggest).param("prefix", "har").param("callback", "show"), suggest, editor)
                .getResponse().getContentAsString();
        assertTrue(terms, terms.equals("show({\"results\":[{\"t\":\"harbour chart\",\"c\":\"1\"},{\"t\":\"harbour plan\",\"c\":\"1\"}]})"));
        // An authority path names the entity before the field, and its terms keep their case (Anna
        // Smith), unlike the record titles above.
        String authority = "/autosuggest/" + LCID + "/person/name";
        String names = request(get("/editor/e" + authority).param("prefix", "anna"), authority, editor).getResponse().getContentAsString();
        assertTrue(names, names.contains("\"t\":\"Anna Smith\""));
    }

    @Test
    public void headerGraphicsAreUploadedListedAndDeleted() throws Exception {
        Cookie admin = signIn("admin", "admin-secret");
        String path = "/collection/graphics/" + LCID;
        // A multipart POST with a single part named file that holds two bytes. The boundary
        // appears only in the content type because the part is added directly to the mock request.
        request(post("/editor/e" + path).contentType("multipart/form-data; boundary=b").with(r -> {
            r.addPart(new org.springframework.mock.web.MockPart("file", "harbour-header.png", new byte[] {1, 2})); return r; }), path, admin);
        assertTrue(new File(data, "graphics/harbour-header.png").isFile());
        String listed = request(get("/editor/e/collection/graphics"), "/collection/graphics", admin).getResponse().getContentAsString();
        // The listing is a JSON array of URLs; the check only needs its last entry to end with the
        // uploaded file's graphics path.
        assertTrue(listed, listed.endsWith("/graphics/harbour-header.png\"]"));
        // The test expects the x/ prefix of graphicUrl to be ignored and the file under
        // data/graphics to be deleted.
        request(org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete("/editor/e" + path)
                .param("graphicUrl", "x/harbour-header.png"), path, admin);
        assertFalse(new File(data, "graphics/harbour-header.png").exists());
    }

    @Test
    public void aHeaderGraphicWhoseFileNameIsThereIsAnsweredWithTheCodesError() throws Exception {
        Cookie admin = signIn("admin", "admin-secret");
        String path = "/collection/graphics/" + LCID;
        String answer = null;
        // The same file name is uploaded twice; the first upload creates the file, and the answer
        // to the second is kept after the loop for the check below.
        for (int i = 0; i < 2; i++) {
            answer = request(post("/editor/e" + path).contentType("multipart/form-data; boundary=b").with(r -> {
                r.addPart(new org.springframework.mock.web.MockPart("file", "quay-header.png", new byte[] {1, 2})); return r; }), path, admin)
                    .getResponse().getContentAsString();
        }
        assertTrue(answer, answer.contains("\"error\":\"quay-header.png already exists.\""));
    }

    @Test
    public void twoAuthorityRecordsOpenInTheAuthorityEditor() throws Exception {
        // Reads the generated id of the nested person entity from the saved record's document.
        String ida = saveMap("Quay plan", "Ida Quay").getDocument().selectSingleNode("//entity[@name='person']/@id").getText();
        String ola = saveMap("Dock plan", "Ola Dock").getDocument().selectSingleNode("//entity[@name='person']/@id").getText();
        Cookie editor = signIn("editor", "editor-secret");
        String path = "/authority/edit/" + LCID + "/person";
        // Repeating activeIds passes a list of authority ids, each prefixed with lcid~; the first
        // opened record must be the first id.
        MvcResult first = request(get("/editor/e" + path).param("activeIds", LCID + "~" + ida).param("activeIds", LCID + "~" + ola), path, editor);
        // The forwarded view must be a real file under src/main/webapp, so this relative path
        // needs the module directory as the working directory.
        assertTrue(first.getResponse().getForwardedUrl(), new File("src/main/webapp" + first.getResponse().getForwardedUrl()).isFile());
        assertEquals(ida, first.getModelAndView().getModel().get("id"));
        // offset=1 is sent without activeIds, and the second id is expected, so the test relies on
        // the session keeping the list from the previous request.
        assertEquals(ola, request(get("/editor/e" + path).param("offset", "1"), path, editor).getModelAndView().getModel().get("id"));
    }

    @Test
    public void anOffsetPastTheOnlyAuthorityRecordShowsThatRecord() throws Exception {
        String ida = saveMap("Pier plan", "Ida Pier").getDocument().selectSingleNode("//entity[@name='person']/@id").getText();
        Cookie editor = signIn("editor", "editor-secret");
        String path = "/authority/edit/" + LCID + "/person";
        request(get("/editor/e" + path).param("activeIds", LCID + "~" + ida), path, editor);
        // With one active id, offset 1 points past the end, and the same record is expected rather
        // than an error.
        assertEquals(ida, request(get("/editor/e" + path).param("offset", "1"), path, editor).getModelAndView().getModel().get("id"));
    }

    @Test
    public void aRecordWhoseAuthorityHasTheRecordsIdIsReadWithItsAuthority() throws Exception {
        // The record and its person authority both get id 920101.
        saveMapWithPersonOfItsId("920101");
        String read = inscribe.getRecord(new LunaCollectionId(LCID), "920101", null).getDocument().asXML();
        assertTrue(read, read.contains("Una Pier"));
    }

    private static void saveMapWithPersonOfItsId(String id) throws Exception {
        // itemID and the person entity's id attribute both take id, so the record and its
        // authority share one id.
        inscribe.saveRecord(schemaWithPeople(), Template.entityType.Record, id, DocumentHelper.parseText(
                "<itemInfo><itemID>" + id + "</itemID><entityList><entity name=\"map\"><field name=\"title\"><value>Pier plan</value></field>"
                + "<entity name=\"person\" id=\"" + id + "\"><field name=\"name\"><value>Una Pier</value></field></entity></entity></entityList>"
                + "<status>0</status></itemInfo>"), null, "test");
    }

    @Test
    public void aCollectionIsCreatedFromATemplateEditedIndexedAndDeletedAndOthersAreRefused() throws Exception {
        Cookie admin = signIn("admin", "admin-secret");
        // The template is created first because the collection form names it; the finally block
        // removes the collection rows and the template even if an assertion fails.
        request(post("/editor/e/template/new/creation").param("templateName", "Charts9201"), "/template/new/creation", admin);
        try {
            MvcResult created = request(post("/editor/e/collection/new/creation").param("collectionName", "Charts 9201")
                    .param("templateName", "Charts9201").param("collectionType", "lunaLibrary").param("shortDescription", "")
                    .param("headerGraphicUrl", "").param("theme", "").param("canonicalServerAddress", "").param("buyButtonBaseUrl", "").param("titleField", "filename")
                    .param("oaiFieldMappings", "").param("buyLinkParamName", "").param("buyLinkParamSrcField", ""),
                    "/collection/new/creation", admin);
            // The handler answers with a redirect, so the new collection is found in the cache by
            // name. If it is absent, made stays null and the next line throws.
            com.selmevia.inscribe.domain.Collection made = null;
            for (com.selmevia.inscribe.domain.Collection c : inscribe.getCollectionCache())
                if ("Charts 9201".equals(c.getCollectionName())) made = c;
            String lcid = made.getCollectionIdString();
            assertEquals("redirect:/e/collection/" + lcid, created.getModelAndView().getViewName());
            // The library stub stores the template sent for the new collection under its lcid.
            assertTrue(LibraryStandIn.templates.get(lcid), LibraryStandIn.templates.get(lcid).contains("<collectionName>Charts 9201</collectionName>"));
            MvcResult list = request(get("/editor/e/collection/" + lcid), "/collection/" + lcid, admin);
            assertEquals("collectionEditorView", list.getModelAndView().getViewName());
            assertEquals("Charts 9201", list.getModelAndView().getModel().get("collName"));

            // A viewer's settings post must leave the theme empty; only the admin's "sea" below
            // takes effect.
            Cookie viewer = signIn("viewer", "viewer-secret");
            request(post("/editor/e/collection/" + lcid).param("templateName", "Charts9201").param("collectionType", "lunaLibrary")
                    .param("oaiFieldMappings", "").param("buyLinkParamName", "").param("buyLinkParamSrcField", "").param("shortDescription", "")
                    .param("headerGraphicUrl", "").param("theme", "storm").param("canonicalServerAddress", "").param("buyButtonBaseUrl", "")
                    .param("titleField", "filename"), "/collection/" + lcid, viewer);
            assertEquals("", inscribe.getCollectionById(lcid).getTheme());
            request(post("/editor/e/collection/" + lcid).param("templateName", "Charts9201").param("collectionType", "lunaLibrary")
                    .param("oaiFieldMappings", "").param("buyLinkParamName", "").param("buyLinkParamSrcField", "").param("shortDescription", "")
                    .param("headerGraphicUrl", "").param("theme", "sea").param("canonicalServerAddress", "").param("buyButtonBaseUrl", "")
                    .param("titleField", "filename"), "/collection/" + lcid, admin);
            assertEquals("sea", inscribe.getCollectionById(lcid).getTheme());
            // The theme is checked in both the Editor cache and CollectionService, so the update
            // must reach both.
            assertEquals("sea", com.selmevia.inscribe.service.CollectionService.getCollectionByLunaCollectionId(lcid).getTheme());

            // Seeds a library record whose value is this lcid; indexing the collection must remove
            // it, so no value equal to the lcid remains.
            LibraryStandIn.records.put(lcid + "~1~1", lcid);
            assertEquals(200, request(post("/editor/e/collection/index").param("lcid", lcid), "/collection/index", admin).getResponse().getStatus());
            assertFalse(LibraryStandIn.records.containsValue(lcid));

            // Deletion is checked in the Editor cache, the library stub's templates and
            // CollectionService.
            request(org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete("/editor/e/collection/" + lcid), "/collection/" + lcid, admin);
            assertNull(inscribe.getCollectionById(lcid));
            assertNull(LibraryStandIn.templates.get(lcid));
            assertNull(com.selmevia.inscribe.service.CollectionService.getCollectionByLunaCollectionId(lcid));
        } finally {
            // LIKE with a trailing % also clears rows whose names begin with "Charts 9201".
            InscribeDatabase.update("DELETE FROM collection WHERE collection_name LIKE ?", "Charts 9201%");
            request(post("/editor/e/template/delete").param("templateName", "Charts9201"), "/template/delete", admin);
        }
    }

    @Test
    public void aSavedCollectionKeepsFollowingTheDefaultCollectionsServerPaths() throws Exception {
        // Adds a CJT server path to the default collection, saves the test collection, and then
        // changes the default's URL. The test collection must then report the new URL, so it keeps
        // following the default rather than holding the old value.
        InscribeDatabase.update("INSERT INTO collection_sps (lcid, format, media_type, size, url) VALUES ('DEFAULT~0~0','CJT',1,9,'http://127.0.0.1/old')");
        try {
            CollectionService.updateCollection(CollectionService.getCollectionByLunaCollectionId(LCID));
            InscribeDatabase.update("UPDATE collection_sps SET url = 'http://127.0.0.1/new' WHERE format = 'CJT' AND lcid = 'DEFAULT~0~0'");
            assertEquals("http://127.0.0.1/new", CollectionService.getCollectionByLunaCollectionId(LCID).getSpsMap()
                    .get(new Sps("CJT", 1, 9, null).getKey()).getUrl());
        } finally {
            // Removes every CJT row, including the one inserted above, even when the assertion
            // fails.
            InscribeDatabase.update("DELETE FROM collection_sps WHERE format = 'CJT'");
        }
    }

    @Test
    public void findAndReplaceChangesTheMatchingRecordsAndItsJobPageShowsItDone() throws Exception {
        saveMap("Harbour survey", "Ann Lee");
        saveMap("Town survey", "Bo Lee");
        Cookie editor = signIn("editor", "editor-secret");
        String path = "/replace/" + LCID;
        assertEquals("findAndReplaceView", request(get("/editor/e" + path), path, editor).getModelAndView().getViewName());
        // ff names the field, fv the value to find and rv the replacement; the handler answers
        // with a redirect to a job page under /watch/Find_and_Replace/.
        String watch = request(post("/editor/e" + path).param("ff", "title").param("fv", "Harbour survey").param("rv", "Port survey"), path, editor)
                .getModelAndView().getViewName();
        assertTrue(watch, watch.startsWith("redirect:/e/watch/Find_and_Replace/"));
        // Stripping "redirect:/e" gives the job page's path info; for example,
        // redirect:/e/watch/Find_and_Replace/x gives /watch/Find_and_Replace/x.
        String page = watch.substring("redirect:/e".length());
        Map<String, Object> model = null;
        // Polls every 200 ms for at most 50 tries, about 10 s, until the model's done is TRUE;
        // model starts null so the first pass always polls.
        for (int i = 0; i < 50 && (model == null || !Boolean.TRUE.equals(model.get("done"))); i++) {
            Thread.sleep(200);
            model = request(get("/editor/e" + page), page, editor).getModelAndView().getModel();
        }
        assertEquals(model.toString(), Boolean.TRUE, model.get("done"));
        LunaCollectionId lcid = new LunaCollectionId(LCID);
        // listValuesForField returns lowercased term&&&count strings. The replaced title must
        // appear as "port survey&&&1", the old title must be gone, and the unmatched "town survey"
        // must stay.
        assertTrue(model.get("lines").toString(), inscribe.listValuesForField(lcid, Template.entityType.Record, null, "title", "port", 10, null).contains("port survey&&&1"));
        assertFalse(inscribe.listValuesForField(lcid, Template.entityType.Record, null, "title", "harbour s", 10, null).contains("harbour survey&&&1"));
        assertTrue(inscribe.listValuesForField(lcid, Template.entityType.Record, null, "title", "town", 10, null).contains("town survey&&&1"));
    }

    @Test
    public void recordsAreFoundByAFieldValueAndAnEmptyQueryListsAll() throws Exception {
        saveMap("Harbour map", "Anna Smith");
        saveMap("River map", "John Smith");
        Cookie editor = signIn("editor", "editor-secret");
        String path = "/find/" + LCID + "/person";
        // q takes field=value on the person authority; here it searches name for Smith.
        MvcResult found = request(get("/editor/e" + path).param("q", "name=Smith"), path, editor);
        assertEquals("authorityResultsView", found.getModelAndView().getViewName());
        Map<?, ?> hits = (Map<?, ?>) found.getModelAndView().getModel().get("recordIdFieldValueMap");
        assertEquals(hits.toString(), 2, hits.size());

        // Without q the whole entity is listed, and its hits must include the ones found above.
        MvcResult empty = request(get("/editor/e" + path), path, editor);
        assertEquals("authorityResultsView", empty.getModelAndView().getViewName());
        assertEquals("person", empty.getModelAndView().getModel().get("ename"));
        Map<?, ?> all = (Map<?, ?>) empty.getModelAndView().getModel().get("recordIdFieldValueMap");
        assertTrue(all.toString(), all.keySet().containsAll(hits.keySet()));
    }

    @Test
    public void anAllPathWithATrailingSlashListsAllRecords() throws Exception {
        String id = saveMap("Bay map", "Cy Bay").getId();
        String path = "/find/" + LCID + "/all/";
        MvcResult all = request(get("/editor/e" + path), path, signIn("editor", "editor-secret"));
        // A trailing slash after all still lists every record, and the query is reported as *:*.
        assertEquals("*:*", all.getModelAndView().getModel().get("q"));
        Map<?, ?> hits = (Map<?, ?>) all.getModelAndView().getModel().get("recordIdFieldValueMap");
        assertTrue(hits.toString(), hits.toString().contains(id));
    }

    @Test
    public void theIndexRebuilderIndexesWhatOnlyTheRepositoryHolds() throws Exception {
        LunaCollectionId lcid = new LunaCollectionId(LCID);
        saveMap("Coast survey", "Ann Lee");
        MediaVo media = new MediaVo("92019", DocumentHelper.parseText("<media><mediaId>92019</mediaId><lpsDir>c</lpsDir><fileName>coast.jpg</fileName>"
                + "<mediaType>1</mediaType><mediaInfo><fileName>http://127.0.0.1/coast.jpg</fileName><resolutionSize>0</resolutionSize>"
                + "<mediaFormat>jpg</mediaFormat><width>40</width><height>30</height></mediaInfo><status>0</status>"
                + "<mediaFieldList><field name=\"title\"><value>Coast</value></field></mediaFieldList></media>"));
        // Saving through the repository skips the index, so findMedia below first finds nothing.
        inscribe.getRepository().saveRecord(lcid, Template.entityType.Media, "92019", media.getDocument(), null, true);
        String query = SearchDAO.INTERNAL._MEDIAID + ":92019";
        assertEquals(0, inscribe.findMedia(lcid, query, null, null, null, null).getTotalResults());
        // Also leaves a record whose authority shares the record's id, for the related-entity
        // check below.
        saveMapWithPersonOfItsId("920102");
        // After the rebuild the media is found, showing that the rebuilder reads what the
        // repository holds.
        context.getBean(SolrIndexRebuilder.class).rebuildIndex(lcid);
        assertEquals(1, inscribe.findMedia(lcid, query, null, null, null, null).getTotalResults());
        // a record is indexed with its authority, though the authority has the record's id
        String related = SearchDAO.INTERNAL._RELATED_ENTITY + ":\"Independent-920102\"";
        assertEquals(1, inscribe.findRecords(lcid, Template.entityType.Record, null, related, null, null, null).totalNumFound());
    }

    @Test
    public void theIndexSendsTheLibraryTheLinkedMediaWithTheirRecords() throws Exception {
        LunaCollectionId lcid = new LunaCollectionId(LCID);
        // Four media are saved, and only 92023 and 92024 are linked to records below.
        for (String id : new String[] { "92021", "92022", "92023", "92024" }) {
            inscribe.saveMedia(lcid, new MediaVo(id, DocumentHelper.parseText("<media><mediaId>" + id + "</mediaId><lpsDir>c</lpsDir><fileName>m" + id
                    + ".jpg</fileName><mediaType>1</mediaType><status>0</status><mediaFieldList><field name=\"title\"><value>Coast</value></field>"
                    + "</mediaFieldList></media>")), null, "test", true);
        }
        String chart = saveMap("Harbour chart", "Ann Lee").getId(), plan = saveMap("Pier plan", "Bo Lee").getId();
        inscribe.saveRecordMediaMapping(schemaWithPeople(), chart, java.util.Arrays.asList("92023"), null);
        inscribe.saveRecordMediaMapping(schemaWithPeople(), plan, java.util.Arrays.asList("92024"), null);

        request(post("/editor/e/collection/index").param("lcid", LCID), "/collection/index", signIn("admin", "admin-secret"));
        // Library record keys end in record~media. Unlinked media use their own id in the record
        // place (92021~92021), while linked media take their record's id.
        for (String id : new String[] { "92021~92021", "92022~92022", chart + "~92023", plan + "~92024" }) {
            assertTrue(id, LibraryStandIn.records.containsKey(LCID + "~" + id));
        }
    }
}
