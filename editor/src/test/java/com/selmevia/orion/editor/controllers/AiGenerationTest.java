package com.selmevia.orion.editor.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmevia.inscribe.dao.InscribeDatabase;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.orion.editor.EditorTestSupport;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.jobs.persistence.AiJobRequest;
import com.selmevia.orion.editor.domain.service.Editor;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.servlet.http.Cookie;

import org.apache.commons.io.FileUtils;
import org.dom4j.DocumentHelper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * AI generation through the editor's start (editor-servlet.xml, the Shiro filter, MariaDB) with
 * the AI service stand-in: alt text of two media, cancelling a group, polling another user's
 * group, the jobs list.
 */
public class AiGenerationTest {

    /** A collection of this run only: test runs of other worktrees share the database. */
    private static final int ID = 100000 + new java.util.Random().nextInt(900000);
    /**
     * Both the collection id and the unique id are ID, which lies in 100000..999999, for example
     * TEST~123456~123456.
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
        stubs = EditorTestSupport.startStandIns();
        data = Files.createTempDirectory("editor-ai").toFile();
        // Set before the context is built, so settings read while it starts see the temporary
        // folder, which stop deletes.
        System.setProperty("editor.solr.data", new File(data, "solr").getPath());
        // Clears any row left with this lcid so the insert starts clean.
        InscribeDatabase.update("DELETE FROM collection WHERE lcid = ?", LCID);
        // The row is written straight into the database before the editor starts, with its
        // repository under the temporary folder.
        InscribeDatabase.update("INSERT INTO collection (lcid, unique_collection_id, collection_name, repository_base_path) VALUES (?,?,?,?)",
                LCID, ID, "AI test", new File(data, "repo").getPath());
        context = EditorTestSupport.startEditor();
        mvc = EditorTestSupport.mvc(context);
        inscribe = context.getBean("inscribe", Editor.class);
        // Media 1 and 2, each a 40x30 jpg with a title. The alt text expected later names these
        // file names.
        for (String[] m : new String[][] { { "1", "harbour.jpg", "Harbour at dawn" }, { "2", "quay.jpg", "The old quay" } }) {
            MediaVo media = new MediaVo(m[0], DocumentHelper.parseText("<media><mediaId>" + m[0] + "</mediaId><lpsDir>ai</lpsDir><fileName>" + m[1]
                    + "</fileName><mediaType>1</mediaType><mediaInfo><fileName>http://127.0.0.1/images/" + m[1]
                    + "</fileName><resolutionSize>0</resolutionSize><mediaFormat>jpg</mediaFormat><width>40</width><height>30</height></mediaInfo>"
                    + "<status>0</status><mediaFieldList><field name=\"title\"><value>" + m[2] + "</value></field></mediaFieldList></media>"));
            inscribe.saveMedia(new LunaCollectionId(LCID), media, null, "test", true);
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        // These null checks allow for start failing before the fields were set.
        if (context != null) context.close();
        // Generation requests leave job rows behind; they are removed by collection.
        InscribeDatabase.update("DELETE FROM ai_job_request WHERE collection_id = ?", LCID);
        InscribeDatabase.update("DELETE FROM collection WHERE lcid = ?", LCID);
        if (stubs != null) stubs.stop(0);
        FileUtils.deleteQuietly(data);
    }

    private static MvcResult request(MockHttpServletRequestBuilder builder, String path) throws Exception {
        // The context path, servlet path and path info are set to match the URL, so the request
        // splits as if it arrived at /editor/e.
        return mvc.perform(builder.contextPath("/editor").servletPath("/e").pathInfo(path)).andReturn();
    }

    private static Cookie signIn(String user, String password) throws Exception {
        return EditorTestSupport.signIn(mvc, user, password);
    }

    private String generateAltText(Cookie session) throws Exception {
        String path = "/" + LCID + "/ai/generate";
        MvcResult result = request(post("/editor/e" + path).cookie(session).contentType(MediaType.APPLICATION_JSON)
                .content("{\"lunaCollectionId\":\"" + LCID + "\",\"mediaIds\":[\"1\",\"2\"],\"generationType\":[\"alt_text\"],\"overwrite\":true}"), path);
        // The response body serves as the failure message, so a wrong status shows what the editor
        // answered.
        assertEquals(result.getResponse().getContentAsString(), 202, result.getResponse().getStatus());
        // path(...).asText() gives an empty string when the field is absent.
        return json.readTree(result.getResponse().getContentAsString()).path("groupJobId").asText();
    }

    private JsonNode poll(Cookie session, String groupId) throws Exception {
        String path = "/" + LCID + "/ai/poll-group/" + groupId;
        MvcResult result = request(get("/editor/e" + path).cookie(session), path);
        // Any status other than 200 gives null, which the other user's poll relies on; otherwise
        // it returns the results array.
        return result.getResponse().getStatus() == 200 ? json.readTree(result.getResponse().getContentAsString()).path("results") : null;
    }

    @Test
    public void altTextOfTwoMediaIsGeneratedAndSaved() throws Exception {
        Cookie session = signIn("editor", "editor-secret");
        String groupId = generateAltText(session);
        JsonNode results = null;
        // Polls every half second, for at most 60 rounds (about 30 s), while there are no results
        // yet or any job still reads submitted or generated.
        for (int i = 0; i < 60 && (results == null || results.toString().matches(".*\"status\":\"(submitted|generated)\".*")); i++) {
            Thread.sleep(500);
            results = poll(session, groupId);
        }
        assertEquals(2, results.size());
        results.forEach(job -> assertEquals(job.toString(), "saved", job.path("status").asText()));
        LunaCollectionId lcid = new LunaCollectionId(LCID);
        // Alt text arrives as "Image", the file name and a full stop.
        assertEquals("Image harbour.jpg.", inscribe.getMediaXml(lcid, "1", false).getFieldValueIgnoreCase("lunaalttext"));
        assertEquals("Image quay.jpg.", inscribe.getMediaXml(lcid, "2", false).getFieldValueIgnoreCase("lunaalttext"));
        // The field's source is recorded as ai.
        assertEquals("ai", inscribe.getMediaXml(lcid, "2", false).getFieldSource("lunaalttext"));

        // another user's group is not found; the jobs list shows the user's jobs
        assertEquals(null, poll(signIn("viewer", "viewer-secret"), groupId));
        String path = "/" + LCID + "/ai/jobs";
        MvcResult jobs = request(get("/editor/e" + path).cookie(session), path);
        // The jobs list is rendered as a view, so the check reads the model rather than JSON.
        assertEquals("aiJobListView", jobs.getModelAndView().getViewName());
        @SuppressWarnings("unchecked")
        List<AiJobRequest> jobList = (List<AiJobRequest>) jobs.getModelAndView().getModel().get("jobList");
        // Each job row stores its media ids joined by commas, here 1,2.
        assertTrue(jobList.stream().anyMatch(j -> j.getGroupJobId().equals(groupId) && "1,2".equals(j.getMediaIds())));
    }

    @Test
    public void cancellingARunningGroupStopsItsJobs() throws Exception {
        Cookie session = signIn("editor", "editor-secret");
        String groupId = generateAltText(session);
        // cancelled while the AI service works on both jobs (its first answer to a poll is "running")
        for (int i = 0; i < 40 && !poll(session, groupId).toString().matches("^(?!.*_pending_).*submitted.*submitted.*$"); i++) {
            // The loop waits in 100 ms steps, up to 40 rounds, until the results hold no _pending_
            // and show submitted twice, that is, until both jobs reached the AI service.
            Thread.sleep(100);
        }
        String path = "/" + LCID + "/ai/cancel-group/" + groupId;
        MvcResult cancel = request(post("/editor/e" + path).cookie(session), path);
        assertEquals(cancel.getResponse().getContentAsString(), 200, cancel.getResponse().getStatus());
        // The editor must answer 200 with cancelled set to true.
        assertTrue(json.readTree(cancel.getResponse().getContentAsString()).path("cancelled").asBoolean());
        Thread.sleep(7000); // the AI service's results have come by now, and are not saved
        JsonNode results = poll(session, groupId);
        assertEquals(2, results.size());
        // Both jobs end as cancelled, even though the service later returned results for them.
        results.forEach(job -> assertEquals(job.toString(), "cancelled", job.path("status").asText()));
    }

    @Test
    public void altTextOfALinkedMediaCarriesItsRecordsTitleAndItsFileName() throws Exception {
        LunaCollectionId lcid = new LunaCollectionId(LCID);
        // Media 3's file URL is a storage download link with the file name only in its query. Its
        // one field is a place, so it has no title of its own.
        inscribe.saveMedia(lcid, new MediaVo("3", DocumentHelper.parseText("<media><mediaId>3</mediaId><lpsDir>ai</lpsDir><fileName>harbour.jpg"
                + "</fileName><mediaType>1</mediaType><mediaInfo><fileName>http://127.0.0.1/storage/download?path=/media/ai/harbour.jpg</fileName>"
                + "<resolutionSize>0</resolutionSize><mediaFormat>jpg</mediaFormat><width>40</width><height>30</height></mediaInfo><status>0</status>"
                + "<mediaFieldList><field name=\"place\"><value>North quay</value></field></mediaFieldList></media>")),
                null, "test", true);
        // Adds a Record entity "chart" whose title field is marked as the title, and stores the
        // changed schema so saveRecord below can use it.
        org.dom4j.Document schema = inscribe.getSchema(lcid).getDocument();
        schema.getRootElement().element("entities").addElement("entity").addAttribute("eType", "Record").addAttribute("name", "chart")
                .addElement("field").addAttribute("fType", "STRING").addAttribute("name", "title").addElement("is_title").setText("true");
        inscribe.getRepository().writeCollectionSchema(lcid, new com.selmevia.orion.editor.domain.Schema(lcid, schema));
        // Saves a new chart record titled Harbour chart; its id is taken from the saved result.
        String record = inscribe.saveRecord(inscribe.getSchema(lcid), com.selmevia.orion.editor.domain.Template.entityType.Record, "new",
                DocumentHelper.parseText("<itemInfo><itemID>new</itemID><entityList><entity name=\"chart\"><field name=\"title\"><value>Harbour chart"
                        + "</value></field></entity></entityList><status>0</status></itemInfo>"), null, "test").getId();
        // Links media 3 to that record, the link the generation request names below.
        inscribe.saveRecordMediaMapping(inscribe.getSchema(lcid), record, java.util.Arrays.asList("3"), null);

        Cookie session = signIn("editor", "editor-secret");
        String path = "/" + LCID + "/ai/generate";
        // The media id has the linked form lcid~record~media, which is how the record's title
        // reaches the expected alt text.
        String groupId = json.readTree(request(post("/editor/e" + path).cookie(session).contentType(MediaType.APPLICATION_JSON).content("{\"lunaCollectionId\":\""
                + LCID + "\",\"mediaIds\":[\"" + LCID + "~" + record + "~3\"],\"generationType\":[\"alt_text\"],\"overwrite\":true}"), path)
                .getResponse().getContentAsString()).path("groupJobId").asText();
        // Stops as soon as any job reads saved, after at most 60 half-second rounds.
        for (int i = 0; i < 60 && !poll(session, groupId).toString().contains("\"saved\""); i++) {
            Thread.sleep(500);
        }
        // Expected: "Image", the file name, "of" and the record's title, for example "Image
        // harbour.jpg of Harbour chart."
        assertEquals("Image harbour.jpg of Harbour chart.", inscribe.getMediaXml(lcid, "3", false).getFieldValueIgnoreCase("lunaalttext"));
    }
}
