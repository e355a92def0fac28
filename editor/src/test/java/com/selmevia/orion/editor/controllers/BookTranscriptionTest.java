/*
 * Drives the editor's web handlers end to end for one book's page transcriptions, using a real
 * database, a freshly started Spring web context and stub HTTP servers. start() creates a
 * collection row for this run and saves media 7001, whose manifest URL points at the stub server's
 * port, so both tests need it to have run first. The first test asks the AI endpoint to transcribe
 * three pages, polls the group job until it ends, and then lists, edits and deletes page text. The
 * second test publishes page 0 to the library stub only after the book is linked to a record, and
 * then unpublishes all pages. stop() removes the job, page and collection rows keyed by the run's
 * lcid.
 */
package com.selmevia.orion.editor.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmevia.inscribe.dao.InscribeDatabase;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.orion.editor.EditorTestSupport;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.sun.net.httpserver.HttpServer;
import com.talrabex.stubs.LibraryStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.servlet.http.Cookie;

import org.apache.commons.io.FileUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Book transcription through the editor's start: the AI service stand-in transcribes the pages of
 * a book (its pages from the library stand-in's IIIF manifest, stubs/data/library/books/7001.pages),
 * and the transcription handlers list, save and delete page text.
 */
public class BookTranscriptionTest {

    /** A collection of this run only: test runs of other worktrees share the database. */
    private static final int ID = 100000 + new java.util.Random().nextInt(900000);
    /**
     * Collection id built from the random ID, which always lies in 100000..999999; for example, ID
     * 123456 gives TEST~123456~123456. Every URL, database row and cleanup below is keyed by it.
     */
    private static final String LCID = "TEST~" + ID + "~" + ID;
    private static HttpServer stubs;
    private static File data;
    private static XmlWebApplicationContext context;
    private static MockMvc mvc;
    private static Editor inscribe;
    private final ObjectMapper json = new ObjectMapper();

    @BeforeClass
    public static void start() throws Exception {
        // The stub server starts first because the book saved below embeds its port in the
        // manifest URL.
        stubs = EditorTestSupport.startStandIns();
        data = Files.createTempDirectory("editor-book").toFile();
        // Set before startEditor runs, so the started context keeps its Solr data under this run's
        // temp directory, which stop() deletes.
        System.setProperty("editor.solr.data", new File(data, "solr").getPath());
        // Any leftover row with this lcid is removed first so the insert below cannot clash.
        InscribeDatabase.update("DELETE FROM collection WHERE lcid = ?", LCID);
        InscribeDatabase.update("INSERT INTO collection (lcid, unique_collection_id, collection_name, repository_base_path) VALUES (?,?,?,?)",
                LCID, ID, "AI test", new File(data, "repo").getPath());
        context = EditorTestSupport.startEditor();
        mvc = EditorTestSupport.mvc(context);
        inscribe = context.getBean("inscribe", Editor.class);
        // The book's mediaInfo fileName is the IIIF manifest URL on the stub server, under this
        // run's lcid with ~1~7001; the first test expects three pages to be listed for it.
        MediaVo book = new MediaVo("7001", DocumentHelper.parseText("<media><mediaId>7001</mediaId><lpsDir>books</lpsDir><fileName>harbour-log.book"
                + "</fileName><mediaType>7</mediaType><mediaInfo><fileName>http://127.0.0.1:" + stubs.getAddress().getPort() + "/luna/servlet/iiif/m/" + LCID
                + "~1~7001/manifest</fileName><resolutionSize>0</resolutionSize><mediaFormat>book</mediaFormat><width>1000</width><height>1400</height>"
                + "</mediaInfo><status>0</status><mediaFieldList><field name=\"title\"><value>Harbour log</value></field></mediaFieldList></media>"));
        // This runs after the context starts because it needs the inscribe bean.
        inscribe.saveMedia(new LunaCollectionId(LCID), book, null, "test", true);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Each step is null-guarded or quiet, so cleanup still runs after a start() that failed
        // part way.
        if (context != null) context.close();
        // Job and page rows go before the collection row they refer to through collection_id.
        InscribeDatabase.update("DELETE FROM ai_job_request WHERE collection_id = ?", LCID);
        InscribeDatabase.update("DELETE FROM book_page_transcription WHERE collection_id = ?", LCID);
        InscribeDatabase.update("DELETE FROM collection WHERE lcid = ?", LCID);
        if (stubs != null) stubs.stop(0);
        FileUtils.deleteQuietly(data);
    }

    /**
     * A mock request needs its context path, servlet path and path info set apart from its URL.
     * Callers pass the full URL and the path info, for example /editor/e/X/settings/get with
     * /X/settings/get.
     */
    private static MvcResult request(MockHttpServletRequestBuilder builder, String path) throws Exception {
        return mvc.perform(builder.contextPath("/editor").servletPath("/e").pathInfo(path)).andReturn();
    }

    /** Signs in and opens the collection's settings, as the editor's pages do, which puts the collections in the session's context. */
    private static Cookie signIn(String user, String password) throws Exception {
        Cookie session = EditorTestSupport.signIn(mvc, user, password);
        // The settings response is ignored; only what the request leaves in the session matters.
        request(get("/editor/e/" + LCID + "/settings/get").cookie(session), "/" + LCID + "/settings/get");
        return session;
    }

    private JsonNode pages(Cookie session) throws Exception {
        String path = "/" + LCID + "/media/7001/book-transcription";
        MvcResult result = request(get("/editor/e" + path).cookie(session), path);
        // Fails with the response body as the message unless the page list answers 200.
        assertEquals(result.getResponse().getContentAsString(), 200, result.getResponse().getStatus());
        return json.readTree(result.getResponse().getContentAsString());
    }

    @Test
    public void theAiTranscribesTheBooksPagesAndTheHandlersSaveAndDeletePageText() throws Exception {
        Cookie session = signIn("editor", "editor-secret");
        String path = "/" + LCID + "/ai/generate";
        // Asks for transcription of zero-based pages 0, 1 and 2 of media 7001; the body repeats
        // the collection id that is also in the path.
        MvcResult generate = request(post("/editor/e" + path).cookie(session).contentType(MediaType.APPLICATION_JSON)
                .content("{\"lunaCollectionId\":\"" + LCID + "\",\"mediaIds\":[\"7001\"],\"generationType\":[\"page_transcription\"],\"pageIndices\":[0,1,2]}"), path);
        // 202 means the job was only accepted; the body carries the groupJobId used for polling.
        assertEquals(generate.getResponse().getContentAsString(), 202, generate.getResponse().getStatus());
        String groupId = json.readTree(generate.getResponse().getContentAsString()).path("groupJobId").asText();
        String poll = "/" + LCID + "/ai/poll-group/" + groupId;
        String results = "";
        // Polls every 500 ms for at most 60 tries, about 30 s, and stops once any status is saved
        // or failed. results starts empty, so the first pass always polls. A failed status ends
        // the loop, and the assertion below then fails showing the body.
        for (int i = 0; i < 60 && !results.matches(".*\"status\":\"(saved|failed)\".*"); i++) {
            Thread.sleep(500);
            results = request(get("/editor/e" + poll).cookie(session), poll).getResponse().getContentAsString();
        }
        assertTrue(results, results.contains("\"status\":\"saved\""));

        JsonNode listed = pages(session);
        assertEquals(listed.toString(), 3, listed.path("totalPages").asInt());
        // Index 1 holds the manifest's second page (text "Page 2 of manifest.") while its label is
        // "Page 1".
        assertEquals("Page 2 of manifest.", listed.path("pages").get(1).path("transcription").asText());
        assertEquals("Page 1", listed.path("pages").get(1).path("pageLabel").asText());

        // The trailing 1 is the zero-based page index, the same page checked above.
        String page = "/" + LCID + "/media/7001/book-transcription/1";
        MvcResult saved = request(put("/editor/e" + page).cookie(session).contentType(MediaType.APPLICATION_JSON)
                .content("{\"transcription\":\"Wind north-east, two ships in harbour.\"}"), page);
        assertEquals(saved.getResponse().getContentAsString(), 200, saved.getResponse().getStatus());
        assertEquals("Wind north-east, two ships in harbour.", pages(session).path("pages").get(1).path("transcription").asText());

        // The editor user can save text but gets 403 on delete, so the deletion goes through an
        // admin session.
        assertEquals(403, request(delete("/editor/e" + page).cookie(session), page).getResponse().getStatus());
        Cookie admin = signIn("admin", "admin-secret");
        MvcResult deleted = request(delete("/editor/e" + page).cookie(admin), page);
        assertEquals(deleted.getResponse().getContentAsString(), 200, deleted.getResponse().getStatus());
        // After deletion the page is still listed, but its transcription is JSON null.
        assertTrue(pages(session).path("pages").get(1).path("transcription").isNull());
    }

    @Test
    public void aBooksPageIsPublishedToTheLibraryOnceTheBookIsLinkedToARecordAndUnpublished() throws Exception {
        Cookie admin = signIn("admin", "admin-secret");
        String publish = "/" + LCID + "/media/7001/book-transcription/0/publish";
        String text = "{\"transcription\":\"Log of the brig Hope.\"}";
        // Publishing answers 409 while no record of the collection links the book.
        assertEquals(409, request(post("/editor/e" + publish).cookie(admin).contentType(MediaType.APPLICATION_JSON).content(text), publish)
                .getResponse().getStatus());

        // a record of the collection links the book (the uploader's saveMediaMappings does the same)
        LunaCollectionId lcid = new LunaCollectionId(LCID);
        // Adds a Record entity "log" with a title field, writes the schema, and then reloads it so
        // saveRecord sees the new entity.
        Schema schema = inscribe.getSchema(lcid);
        Element log = schema.getDocument().getRootElement().element("entities").addElement("entity").addAttribute("eType", "Record").addAttribute("name", "log");
        log.addElement("field").addAttribute("fType", "STRING").addAttribute("name", "title").addElement("is_title").setText("true");
        inscribe.getRepository().writeCollectionSchema(lcid, new Schema(lcid, schema.getDocument()));
        schema = inscribe.getSchema(lcid);
        String recordId = inscribe.saveRecord(schema, Template.entityType.Record, "new", DocumentHelper.parseText("<itemInfo><itemID>new</itemID><entityList>"
                + "<entity name=\"log\"><field name=\"title\"><value>Harbour log</value></field></entity></entityList><status>0</status></itemInfo>"), null, "test").getId();
        inscribe.saveRecordMediaMapping(schema, recordId, Arrays.asList("7001"), null);

        MvcResult published = request(post("/editor/e" + publish).cookie(admin).contentType(MediaType.APPLICATION_JSON).content(text), publish);
        assertEquals(published.getResponse().getContentAsString(), 200, published.getResponse().getStatus());
        // Looks for the annotation key holding lcid~recordId~7001/ and ending in page0, which ties
        // the published canvas to the linked record. If no key matches, canvas is null and the
        // next assertion fails.
        String canvas = LibraryStandIn.annotations.keySet().stream().filter(k -> k.contains(LCID + "~" + recordId + "~7001/") && k.endsWith("page0"))
                .findFirst().orElse(null);
        assertTrue(LibraryStandIn.annotations.get(canvas), LibraryStandIn.annotations.get(canvas).contains("Log of the brig Hope."));

        String all = "/" + LCID + "/media/7001/book-transcription/publish-all";
        // DELETE on publish-all unpublishes the book's pages; succeeded must be 1, for the single
        // page published above.
        MvcResult unpublished = request(delete("/editor/e" + all).cookie(admin), all);
        assertEquals(unpublished.getResponse().getContentAsString(), 1, json.readTree(unpublished.getResponse().getContentAsString()).path("succeeded").asInt());
        assertEquals(null, LibraryStandIn.annotations.get(canvas));
    }
}
