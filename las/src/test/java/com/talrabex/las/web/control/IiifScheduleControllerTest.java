/*
 * Drives the IIIF task endpoints end to end through MockMvc on the application's real Spring
 * contexts, with a JDK HttpServer on a free loopback port serving the collection, manifest and
 * activity-stream JSON held in the files map. Tests run in name order and share state: the
 * collection task that a_ creates is the one that b_ through e_ refuse, read, reindex, reset and
 * delete, so renaming a test can reorder them. Results are checked in the MariaDB tables through
 * JdbcTemplate and in the public Solr index, and the class teardown removes the task, scheduler
 * and collection rows whose URI starts with this run's base address.
 */
package com.talrabex.las.web.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.selmevia.publisher.common.solr.PublisherSolrServerAdapter;
import com.selmevia.publisher.distribution.quartz.IiifCollectionImportJob;
import com.selmevia.publisher.distribution.task.IiifCollectionImport;
import com.selmevia.publisher.distribution.task.IiifTask;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrDocument;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.quartz.JobDataMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The IIIF jobs through IiifScheduleController and TranscriptionIndexController as the app's Spring
 * configuration joins them; the remote IIIF publisher is an HTTP server of this test serving JSON.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextHierarchy({
    // The first context is the parent, and the servlet context built from las-servlet.xml is its
    // child, so controllers see the beans of the root application context.
    @ContextConfiguration("file:src/main/webapp/WEB-INF/applicationContext.xml"),
    @ContextConfiguration("file:src/main/webapp/WEB-INF/las-servlet.xml")})
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IiifScheduleControllerTest {

    // Started once per class and stopped in cleanUp; its port is chosen by the system, so base
    // differs between runs.
    static HttpServer iiif;
    static String base;
    // Maps a request path such as /m1.json to the JSON body served for it; the server's handler
    // reads it on its own thread while the test thread may still be adding entries.
    static final Map<String, String> files = new ConcurrentHashMap<String, String>();
    // Used outside Spring both to check what the controllers stored and to delete the test's rows
    // afterwards.
    static final JdbcTemplate db = new JdbcTemplate(new DriverManagerDataSource("jdbc:mariadb://127.0.0.1:3306/las", "insight", "insight"));

    @Autowired
    WebApplicationContext wac;
    // The public index, which publicDocs queries to see what an import or a reset left published.
    @Autowired
    @Qualifier("publicSolrAdapter")
    PublisherSolrServerAdapter publicIndex;
    MockMvc mvc;

    @BeforeClass
    public static void serveIiif() throws Exception {
        // Set before any test instance exists, so it is already in place when the Spring runner
        // builds the context.
        System.setProperty("iiif.solr.data", "target/test-iiif-solr");
        // Port 0 lets the system pick a free port, and backlog 0 leaves the queue length at the
        // system default.
        iiif = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        iiif.createContext("/", ex -> {
            // Any path missing from files gets a 404 with no body, which is what ga_ expects
            // json.htm to pass on.
            String body = files.get(ex.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, so the empty 404 closes
            // cleanly.
            ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        iiif.start();
        // Has to be set before the JSON is built, because every id and image URL inside the
        // documents embeds this address.
        base = "http://127.0.0.1:" + iiif.getAddress().getPort();
        // A collection of two manifests, so an import stores the labels North chart and South
        // chart.
        files.put("/collection.json", "{\"id\":\"" + base + "/collection.json\",\"type\":\"Collection\",\"label\":{\"en\":[\"Tide charts\"]},"
            + "\"items\":[{\"id\":\"" + base + "/m1.json\",\"type\":\"Manifest\"},{\"id\":\"" + base + "/m2.json\",\"type\":\"Manifest\"}]}");
        files.put("/m1.json", manifest("m1", "North chart"));
        files.put("/m2.json", manifest("m2", "South chart"));
        // The stream points only to its last page, so discovery has to follow the link to reach
        // the activities.
        files.put("/stream.json", "{\"type\":\"OrderedCollection\",\"last\":{\"id\":\"" + base + "/page.json\"}}");
        // Creates m1 and m2, then deletes m2, so after discovery only m1 should remain (checked in
        // f_).
        files.put("/page.json", "{\"type\":\"OrderedCollectionPage\",\"orderedItems\":["
            + activity("Create", "m1", "2024-01-01T00:00:00Z") + "," + activity("Create", "m2", "2024-01-02T00:00:00Z") + ","
            + activity("Delete", "m2", "2024-01-03T00:00:00Z") + "]}");
    }

    // Builds a one-canvas manifest whose painting annotation has the image id.jpg as its body; a_
    // and ca_ expect that URL as the urlSource of the published document.
    static String manifest(String id, String label) {
        return "{\"id\":\"" + base + "/" + id + ".json\",\"type\":\"Manifest\",\"label\":{\"en\":[\"" + label + "\"]},"
            + "\"items\":[{\"type\":\"Canvas\",\"items\":[{\"type\":\"AnnotationPage\",\"items\":[{\"motivation\":\"painting\","
            + "\"body\":{\"id\":\"" + base + "/" + id + ".jpg\",\"type\":\"Image\",\"width\":640,\"height\":480}}]}]}]}";
    }

    static String activity(String type, String id, String endTime) {
        return "{\"type\":\"" + type + "\",\"object\":{\"id\":\"" + base + "/" + id + ".json\",\"type\":\"Manifest\"},\"endTime\":\"" + endTime + "\"}";
    }

    @AfterClass
    public static void cleanUp() {
        // The pattern includes this run's port, so only rows made by this run are matched.
        String like = base + "/%";
        // The three scheduler tables are cleared first because their subqueries find task names in
        // IIIF_TASKS, and the delete below removes those rows.
        db.update("DELETE FROM IIIF_QRTZ_CRON_TRIGGERS WHERE TRIGGER_NAME IN (SELECT name FROM IIIF_TASKS WHERE uri LIKE ?)", like);
        db.update("DELETE FROM IIIF_QRTZ_TRIGGERS WHERE JOB_NAME IN (SELECT name FROM IIIF_TASKS WHERE uri LIKE ?)", like);
        db.update("DELETE FROM IIIF_QRTZ_JOB_DETAILS WHERE JOB_NAME IN (SELECT name FROM IIIF_TASKS WHERE uri LIKE ?)", like);
        db.update("DELETE FROM IIIF_TASKS WHERE uri LIKE ?", like);
        db.update("DELETE FROM SHARED_COLLECTIONS WHERE URI LIKE ?", like);
        // Removes the projection rows that c_ inserts, which are keyed by media ids carrying the
        // iiiftest institution prefix.
        db.update("DELETE FROM IMAGE_TRANSCRIPTION_FULLTEXT_PROJECTION WHERE media_id LIKE 'iiiftest~%'");
        iiif.stop(0);
    }

    @Before
    public void setUp() {
        // A fresh MockMvc for each test over the one cached web context.
        mvc = MockMvcBuilders.webAppContextSetup(wac).build();
    }

    // Schedules a task through the controller and returns its id. queryForObject throws unless
    // exactly one non-deleted task has this URI, so a duplicate also fails here.
    long schedule(String file, String type) throws Exception {
        // The institution parameter is what makes the stored media ids start with iiiftest, which
        // cleanUp relies on.
        MvcResult r = mvc.perform(get("/iiif/schedule-iiif-task.htm").param("url", base + file).param("taskType", type)
            .param("institution", "iiiftest").param("cronExp", "0 0 3 * * ?")).andReturn();
        assertEquals("redirect:/iiif/list-tasks.htm", r.getModelAndView().getViewName());
        return db.queryForObject("SELECT task_id FROM IIIF_TASKS WHERE uri = ? AND status <> 'deleted'", Long.class, base + file);
    }

    /** Waits for the run started now to record its end. */
    void awaitRun(long taskId, int runs) throws Exception {
        // Polls every 200 ms, up to 100 times (about 20 s), until the task has at least the given
        // number of completed-run logs. On timeout it returns quietly, so the assertions that
        // follow are what fail.
        for (int i = 0; i < 100 && db.queryForObject("SELECT COUNT(*) FROM IIIF_TASK_LOGS WHERE task_id = ? AND result = 'run-immediately-completed'",
            Integer.class, taskId) < runs; i++) {
            Thread.sleep(200);
        }
    }

    List<SolrDocument> publicDocs(String uri) throws Exception {
        // Rebuilds the collection id that the index stores as institution~collection~unique id;
        // this throws if the URI has no SHARED_COLLECTIONS row.
        String id = db.queryForObject("SELECT CONCAT(INSTITUTION_ID, '~', COLLECTION_ID, '~', UNIQUE_COLLECTION_ID) FROM SHARED_COLLECTIONS WHERE URI = ?", String.class, uri);
        // Sorting by id makes get(0) the same document on every call, which c_, ca_ and cb_ use to
        // pick one media.
        return publicIndex.query(new SolrQuery("mediaCollectionId:\"" + id + "\"").setFields("*").setSortField("id", SolrQuery.ORDER.asc), false).getResults();
    }

    @Test
    public void a_importTaskStoresTheCollectionItsMediaAndLogsAndIsListed() throws Exception {
        long id = schedule("/collection.json", "iiif-collection-import");
        // The run happens in the background, so the assertions wait on the completion log instead
        // of on this response.
        mvc.perform(get("/iiif/run-iiif-task.htm").param("id", String.valueOf(id)));
        awaitRun(id, 1);
        // Ordering by label makes the list string predictable whatever order the manifests were
        // stored in.
        assertEquals("[North chart, South chart]", db.queryForList("SELECT M.LABEL FROM SHARED_MEDIA M JOIN SHARED_COLLECTIONS C ON C.COLLECTION_ID = M.COLLECTION_ID"
            + " WHERE C.URI = ? ORDER BY M.LABEL", String.class, base + "/collection.json").toString());
        List<SolrDocument> docs = publicDocs(base + "/collection.json");
        assertEquals(2, docs.size());
        assertEquals(base + "/m1.jpg", docs.get(0).getFirstValue("urlSource"));

        String logs = mvc.perform(get("/iiif/list-task-logs.htm").param("id", String.valueOf(id))).andReturn().getResponse().getContentAsString();
        // The log page must show both the import summary with its count of 2 and the completed-run
        // result.
        assertTrue(logs, logs.contains("imported 2 manifests from " + base + "/collection.json") && logs.contains("run-immediately-completed"));
        @SuppressWarnings("unchecked")
        List<IiifTask> tasks = (List<IiifTask>) mvc.perform(get("/iiif/list-tasks.htm")).andReturn().getModelAndView().getModel().get("taskList");
        boolean listed = false;
        for (IiifTask t : tasks) {
            // The task has to be listed and also carry a last run time, which shows that the run
            // updated it.
            listed |= t.getId() == id && t.getLastRunTime() != null;
        }
        assertTrue(listed);
    }

    @Test
    public void b_aSecondTaskForTheSameAddressIsRefused() throws Exception {
        // Runs after a_ by name order, so the same URL is already held by a live task and the
        // request is refused.
        MvcResult r = mvc.perform(get("/iiif/schedule-iiif-task.htm").param("url", base + "/collection.json")
            .param("taskType", "iiif-collection-import").param("cronExp", "0 0 3 * * ?")).andReturn();
        assertEquals(406, r.getResponse().getStatus());
        assertEquals("{\"error\":\"This Shared Collections Task already exists.\"}", r.getResponse().getContentAsString());
    }

    @Test
    public void c_fulltextReindexesAStoredMediaAndAnswers404ForAnUnknownOne() throws Exception {
        String mediaId = (String) publicDocs(base + "/collection.json").get(0).getFirstValue("id");
        // Revision 2 and active 1 give the refresh an active projection row to take the text from.
        db.update("INSERT INTO IMAGE_TRANSCRIPTION_FULLTEXT_PROJECTION (media_id, text, revision, active) VALUES (?, 'ebb and flood', 2, 1)", mediaId);
        MvcResult r = mvc.perform(post("/media/record/" + mediaId + "/fulltext")).andReturn();
        assertEquals(200, r.getResponse().getStatus());
        assertEquals("{\"refreshed\":true}", r.getResponse().getContentAsString());
        assertEquals("ebb and flood", publicDocs(base + "/collection.json").get(0).getFirstValue("fullTextSearchField"));
        // An id of the same ~-separated shape that matches no stored media has to give 404, not an
        // error page.
        assertEquals(404, mvc.perform(post("/media/record/iiiftest~0~none~0~0/fulltext")).andReturn().getResponse().getStatus());
    }

    @Test
    public void cb_fulltextKeepsACharacterBeyondTheBasicPlane() throws Exception {
        String mediaId = (String) publicDocs(base + "/collection.json").get(0).getFirstValue("id");
        // The escape is a UTF-16 surrogate pair, one code point outside the Basic Multilingual
        // Plane. It survives only if neither the database column nor the index replaces or drops
        // four-byte UTF-8.
        db.update("UPDATE IMAGE_TRANSCRIPTION_FULLTEXT_PROJECTION SET text = 'high tide \uD83C\uDF0A' WHERE media_id = ?", mediaId);
        mvc.perform(post("/media/record/" + mediaId + "/fulltext"));
        assertEquals("high tide \uD83C\uDF0A", publicDocs(base + "/collection.json").get(0).getFirstValue("fullTextSearchField"));
    }

    @Test
    public void ca_recordAnswersAMediaOfThePublishingIndexAnd404ForAnUnknownOne() throws Exception {
        // Sorts between c_ and cb_ by name, so the collection's documents are still published.
        String mediaId = (String) publicDocs(base + "/collection.json").get(0).getFirstValue("id");
        MvcResult r = mvc.perform(get("/record").param("id", mediaId)).andReturn();
        assertEquals(200, r.getResponse().getStatus());
        String json = r.getResponse().getContentAsString();
        // The response has to say that it came from the public core and carry the image URL of the
        // manifest.
        assertTrue(json, json.contains("\"core\":\"public\"") && json.contains("\"urlSource\":\"" + base + "/m1.jpg\""));
        assertEquals(404, mvc.perform(get("/record").param("id", "iiiftest~0~none~0~0")).andReturn().getResponse().getStatus());
    }

    @Test
    public void d_resetLastCrawlClearsTheCrawlDatesAndThePublicDocuments() throws Exception {
        // Sorts after every test that reads the collection's public documents, since after the
        // reset there are none.
        mvc.perform(get("/iiif/reset-last-crawl.htm").param("uri", base + "/collection.json"));
        assertEquals(0, db.queryForObject("SELECT COUNT(*) FROM SHARED_COLLECTIONS WHERE URI = ? AND (LAST_CRAWL IS NOT NULL OR LAST_PROCESSED IS NOT NULL)",
            Integer.class, base + "/collection.json").intValue());
        assertEquals(0, publicDocs(base + "/collection.json").size());
    }

    @Test
    public void da_runWithoutATaskIdAnswersTheErrorView() throws Exception {
        assertEquals("error", mvc.perform(get("/iiif/run-iiif-task.htm")).andReturn().getModelAndView().getViewName());
    }

    @Test
    public void e_deleteRemovesTheTask() throws Exception {
        // No status filter is needed here because this URI has only the one task row from a_.
        long id = db.queryForObject("SELECT task_id FROM IIIF_TASKS WHERE uri = ?", Long.class, base + "/collection.json");
        assertEquals("redirect:/iiif/list-tasks.htm", mvc.perform(get("/iiif/delete-iiif-task.htm").param("id", String.valueOf(id)))
            .andReturn().getModelAndView().getViewName());
        // The row is kept with status deleted rather than removed, so cleanUp can still find it by
        // URI.
        assertEquals("deleted", db.queryForObject("SELECT status FROM IIIF_TASKS WHERE task_id = ?", String.class, id));
        // The scheduler no longer knows the task, so no later trigger can run it.
        assertNull(((com.selmevia.publisher.distribution.quartz.IiifQuartzQueryService) wac.getBean("iiifQueryService")).getTaskSchedulerInformation(id));
    }

    @Test
    public void f_discoveryImportsCreatedAndRemovesDeletedManifestsAndTaskResumerRunsAnUnfinishedOne() throws Exception {
        long id = schedule("/stream.json", "resource-discovery");
        // Marking the new task as in progress and then publishing a refresh event starts its run
        // without the run endpoint, through whatever listens for the refresh.
        db.update("UPDATE IIIF_TASKS SET status = 'in-progress' WHERE task_id = ?", id);
        wac.publishEvent(new ContextRefreshedEvent(wac));
        awaitRun(id, 1);
        // Only m1 remains: m2 was created and then deleted within the same page.
        assertEquals("[" + base + "/m1.json]", db.queryForList("SELECT M.MANIFEST_URI FROM SHARED_MEDIA M JOIN SHARED_COLLECTIONS C ON C.COLLECTION_ID = M.COLLECTION_ID"
            + " WHERE C.URI = ?", String.class, base + "/stream.json").toString());
        // LAST_PROCESSED must equal the end time of the last activity, the Delete. The replace
        // shortens any run of zero fraction digits to one, for example .000 to .0, so the
        // comparison does not depend on how many digits the driver prints.
        assertEquals("2024-01-03 00:00:00.0", db.queryForObject("SELECT LAST_PROCESSED FROM SHARED_COLLECTIONS WHERE URI = ?", String.class, base + "/stream.json")
            .replaceAll("\\.0+$", ".0"));
        assertEquals(1, publicDocs(base + "/stream.json").size());
    }

    @Test
    public void g_collectionInfoSummarisesAStreamAndJsonPassesADocumentOn() throws Exception {
        String info = mvc.perform(get("/iiif/collection-info.htm").param("activityStreamUrl", base + "/stream.json")).andReturn().getResponse().getContentAsString();
        // lastUpdate is the end time of the newest activity on the stream's last page.
        assertTrue(info, info.contains("\"lastUpdate\":\"2024-01-03T00:00:00Z\""));
        // A manifest is not an activity stream, so summarising it gives 500.
        assertEquals(500, mvc.perform(get("/iiif/collection-info.htm").param("activityStreamUrl", base + "/m1.json")).andReturn().getResponse().getStatus());
        MvcResult json = mvc.perform(get("/iiif/json.htm").param("uri", base + "/m1.json")).andReturn();
        // json.htm passes the remote document on byte for byte and adds a wildcard CORS header.
        assertEquals(files.get("/m1.json"), json.getResponse().getContentAsString());
        assertEquals("*", json.getResponse().getHeader("Access-Control-Allow-Origin"));
    }

    @Test
    public void ga_jsonPassesOnTheRemoteErrorStatus() throws Exception {
        assertEquals(404, mvc.perform(get("/iiif/json.htm").param("uri", base + "/none.json")).andReturn().getResponse().getStatus());
    }

    @Test
    public void h_rescheduleByIdChangesThatTaskThoughItsNameIsNotItsId() throws Exception {
        // Inserting and deleting this row uses up one task id, so the task scheduled next has a
        // name that differs from its id.
        db.update("INSERT INTO IIIF_TASKS (task_type, name, uri) VALUES ('iiif-collection-import', 'iiiftest-spent', ?)", base + "/spent");
        db.update("DELETE FROM IIIF_TASKS WHERE uri = ?", base + "/spent"); // takes an id, so the next task's name is not its id
        long id = schedule("/later.json", "iiif-collection-import");
        // With an id parameter the same endpoint changes that task rather than creating one; the
        // URL and institution are the same, and only the cron hour changes.
        mvc.perform(get("/iiif/schedule-iiif-task.htm").param("id", String.valueOf(id)).param("url", base + "/later.json")
            .param("taskType", "iiif-collection-import").param("institution", "iiiftest").param("cronExp", "0 0 4 * * ?"));
        // Exactly one live row for the URL, with the original id and the new cron expression,
        // shows that the existing task was updated and no second task was created.
        assertEquals("[" + id + " 0 0 4 * * ?]", db.queryForList("SELECT CONCAT(task_id, ' ', cronExpression) FROM IIIF_TASKS WHERE uri = ? AND status <> 'deleted'",
            String.class, base + "/later.json").toString());
    }

    @Test
    public void i_aRunThatLeavesTheStoredLogsRecordsOnlyItsOwnResult() throws Exception {
        // The task has no URI, so the job has nothing to import and only records its result.
        db.update("INSERT INTO IIIF_TASKS (task_type, name, status) VALUES ('iiif-collection-import', 'iiiftest-nourl', 'active')");
        long id = db.queryForObject("SELECT task_id FROM IIIF_TASKS WHERE name = 'iiiftest-nourl'", Long.class);
        // A log row that exists before the run, which must still be there and come first
        // afterwards.
        db.update("INSERT INTO IIIF_TASK_LOGS (task_id, result) VALUES (?, 'scheduled')", id);
        JobDataMap map = new JobDataMap();
        map.put("TASK_NAME", "iiiftest-nourl");
        map.put("STATUS", "active");
        try {
            // Calls the job directly with the task name and status that the scheduler would
            // normally put in the map, bypassing Quartz.
            new IiifCollectionImportJob().execute(map, "run-immediately-completed", true);
            assertEquals("[scheduled, run-immediately-completed]", db.queryForList("SELECT result FROM IIIF_TASK_LOGS WHERE task_id = ? ORDER BY task_log_id",
                String.class, id).toString());
        } finally {
            db.update("DELETE FROM IIIF_TASKS WHERE task_id = ?", id);
        }
    }

    @Test
    public void j_threeOverlappingRunsOfOneTaskRunOneAtATime() throws Exception {
        // running counts the executions in progress, and most keeps the highest value it ever
        // reached.
        final AtomicInteger running = new AtomicInteger(), most = new AtomicInteger();
        Thread[] runs = new Thread[3];
        for (int i = 0; i < runs.length; i++) {
            // Each thread gets its own job and task instance; the only thing they share is the
            // task name set below.
            final IiifCollectionImportJob job = new IiifCollectionImportJob();
            job.setTask(new IiifCollectionImport() {
                @Override
                public void execute() {
                    // Increments running and raises most to the new count when it is higher.
                    most.accumulateAndGet(running.incrementAndGet(), Math::max);
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                    }
                    running.decrementAndGet();
                }
            });
            job.getTask().setName("iiiftest-overlap");
            runs[i] = new Thread(() -> {
                try {
                    job.execute();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        }
        // Timing: run 0 is busy from about 0 to 400 ms, and run 1 starts at 100 ms, inside it. If
        // run 1 waited, it is busy until about 800 ms, and run 2 starts at about 600 ms, inside
        // that. A peak of 1 means no two of them ever overlapped.
        runs[0].start();
        Thread.sleep(100);
        runs[1].start();
        Thread.sleep(500);
        runs[2].start();
        for (Thread t : runs) {
            t.join();
        }
        assertEquals(1, most.get());
    }
}
