/*
 * Drives the desktop uploader's web service and file receiver calls through the editor context.
 * The webadmin war runs in embedded Jetty to answer user lookups, and a MariaDB database holds the
 * users and collection data. start() skips the whole class when the war is not built. Otherwise it
 * deploys the war, inserts a credential and user named after the random ID, and creates the
 * collection with five size rows. The editor starts only after all of this, so it sees the system
 * properties set on the way. post() and receive() fetch a fresh one-time ticket from ticket() for
 * every call, and image() chains three calls into one uploaded media item that the batch tests
 * build on.
 */
package com.selmevia.orion.editor.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.selmevia.inscribe.dao.InscribeDatabase;
import com.selmevia.inscribe.service.UploaderSecurityService;
import com.selmevia.insight.core.utils.PasswordEncryptUtils;
import com.selmevia.orion.editor.EditorTestSupport;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockPart;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The desktop uploader's calls through the editor's start (editor-servlet.xml, the Shiro filter,
 * UploaderTicketsAspect), with the webadmin war (the ticket's user) and MariaDB: the ticket scheme,
 * batches, data, mapping and authority files.
 */
public class UploaderJobsTest {

    private static final int ID = 100000 + new java.util.Random().nextInt(900000);
    /**
     * With ID 234567 this gives "UPL~234567~234567", and USER below gives "upl234567", so parallel
     * runs neither share a collection nor a user.
     */
    private static final String LCID = "UPL~" + ID + "~" + ID;
    private static final String USER = "upl" + ID;
    /**
     * Used both to encrypt the user name sent to getPrivateKey and to check the key that comes
     * back.
     */
    private static final String SECRET = "uploader-shared-secret";
    private static HttpServer stubs;
    private static Server jetty;
    private static File data;
    /**
     * The generated key of the inserted credential; stop() needs it to delete the USERS and
     * CREDENTIALS rows.
     */
    private static int credentialId;
    private static XmlWebApplicationContext context;
    private static MockMvc mvc;

    @BeforeClass
    public static void start() throws Exception {
        File war = new File("../webadmin/target/webadmin-1.0-SNAPSHOT.war");
        // Assume makes JUnit skip this class instead of failing it when the war is missing.
        Assume.assumeTrue("the webadmin war is built before the editor by the whole reactor", war.exists());
        stubs = EditorTestSupport.startStandIns();
        WebAppContext app = new WebAppContext(war.getAbsolutePath(), "/webadmin");
        // A leading "-" removes these packages from Jetty's system classes, so the webapp loads
        // them from its own libraries.
        app.getSystemClasspathPattern().add("-javax.persistence.");
        app.getSystemClasspathPattern().add("-javax.validation.");
        jetty = new Server(EditorTestSupport.freePort());
        jetty.setHandler(app);
        jetty.start();
        // Built from the port Jetty actually bound, and set before the editor context starts.
        System.setProperty("userService.webadminUrl", "http://127.0.0.1:" + jetty.getURI().getPort() + "/webadmin");
        try (Connection db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/media", "insight", "insight");
             PreparedStatement credential = db.prepareStatement("INSERT INTO CREDENTIALS (name) VALUES (?)", Statement.RETURN_GENERATED_KEYS);
             PreparedStatement user = db.prepareStatement("INSERT INTO USERS (credentialsId, username) VALUES (?, ?)")) {
            credential.setString(1, USER);
            credential.executeUpdate();
            // RETURN_GENERATED_KEYS exposes the new credential's id; next() moves to its single
            // row.
            try (ResultSet rs = credential.getGeneratedKeys()) {
                rs.next();
                credentialId = rs.getInt(1);
            }
            // The user row points at the credential just made.
            user.setInt(1, credentialId);
            user.setString(2, USER);
            user.executeUpdate();
        }

        data = Files.createTempDirectory("editor-uploader").toFile();
        System.setProperty("editor.solr.data", new File(data, "solr").getPath());
        // Files the receiver stores land under the temp directory.
        System.setProperty("uploaderFileReceive.baseMediaDir", new File(data, "media").getPath());
        InscribeDatabase.update("INSERT INTO collection (lcid, unique_collection_id, collection_name, repository_base_path) VALUES (?,?,?,?)",
                LCID, ID, "Uploads", new File(data, "repo").getPath());
        // One jpg row for media type 1 at each size from 0 to 4.
        for (int size = 0; size < 5; size++) {
            InscribeDatabase.update("INSERT INTO collection_sps (lcid, format, media_type, size, url) VALUES (?,?,?,?,?)",
                    LCID, "jpg", 1, size, "http://127.0.0.1/media/Size" + size);
        }
        context = EditorTestSupport.startEditor();
        mvc = EditorTestSupport.mvc(context);
    }

    @AfterClass
    public static void stop() throws Exception {
        if (context != null) context.close();
        // Child rows go first, while the subqueries can still find their parent batch and media
        // rows.
        InscribeDatabase.update("DELETE FROM media_batch_element WHERE batch_id IN (SELECT batch_id FROM media_batch WHERE lcid = ?)", LCID);
        InscribeDatabase.update("DELETE FROM media_batch WHERE lcid = ?", LCID);
        InscribeDatabase.update("DELETE FROM media_resolution WHERE media_id IN (SELECT media_id FROM media WHERE unique_collection_id = ?)", ID);
        InscribeDatabase.update("DELETE FROM media WHERE unique_collection_id = ?", ID);
        InscribeDatabase.update("DELETE FROM collection_sps WHERE lcid = ?", LCID);
        InscribeDatabase.update("DELETE FROM collection WHERE lcid = ?", LCID);
        // The user rows are only inserted after Jetty was created, so they are removed only in
        // this branch.
        if (jetty != null) {
            try (Connection db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/media", "insight", "insight");
                 PreparedStatement users = db.prepareStatement("DELETE FROM USERS WHERE credentialsId = ?");
                 PreparedStatement credential = db.prepareStatement("DELETE FROM CREDENTIALS WHERE id = ?")) {
                users.setInt(1, credentialId);
                users.executeUpdate();
                credential.setInt(1, credentialId);
                credential.executeUpdate();
            }
            jetty.stop();
        }
        if (stubs != null) stubs.stop(0);
        FileUtils.deleteQuietly(data);
    }

    private static MvcResult request(MockHttpServletRequestBuilder builder) throws Exception {
        // Every call looks as if it came from the loopback address. The path info is the URI minus
        // "/editor/e": "/editor/e/uploaderwebservice/createMediaBatch" gives
        // "/uploaderwebservice/createMediaBatch".
        return mvc.perform(builder.contextPath("/editor").servletPath("/e").with(r -> {
            r.setRemoteAddr("127.0.0.1");
            r.setPathInfo(r.getRequestURI().substring("/editor/e".length()));
            return r;
        })).andReturn();
    }

    /** A one-time ticket as the uploader makes it: private key for the encrypted user name, then the ticket. */
    private static String ticket() throws Exception {
        // The answer body is the key itself.
        String key = request(form("/editor/e/uploaderwebservice/getPrivateKey")
                .param("requestString", PasswordEncryptUtils.encrypt(USER, SECRET, null)).param("algorithm", "PBEWithMD5AndDES"))
                .getResponse().getContentAsString();
        assertTrue(UploaderSecurityService.isPrivateKeyValid(key, USER, SECRET));
        // Each call makes a new key and a new ticket, since a ticket serves one request.
        return UploaderSecurityService.generateTicket(USER, key, null);
    }

    /**
     * Gives the status, or -1 when the request throws; callers only compare the result with 200 or
     * 403.
     */
    private static int refusedStatus(MockHttpServletRequestBuilder builder) throws Exception {
        try {
            return request(builder).getResponse().getStatus();
        } catch (Exception e) {
            return -1;
        }
    }

    /** A multipart form post, as the uploader sends its calls. */
    private static MockHttpServletRequestBuilder form(String path) {
        // Parameters are added with param(), not encoded into a body, so the fixed boundary is
        // never used to split anything.
        return org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post(path).contentType("multipart/form-data; boundary=b");
    }

    /**
     * Uses the context's own jaxbMarshaller bean, so the XML comes from the same JAXB setup the
     * service is configured with.
     */
    private static String xml(Object o) {
        java.io.StringWriter out = new java.io.StringWriter();
        context.getBean("jaxbMarshaller", org.springframework.oxm.jaxb.Jaxb2Marshaller.class)
                .marshal(o, new javax.xml.transform.stream.StreamResult(out));
        return out.toString();
    }

    /**
     * params are name/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
     * post("createMediaBatch") sends only the ticket and the collection.
     */
    private static String post(String call, String... params) throws Exception {
        MockHttpServletRequestBuilder builder = form("/editor/e/uploaderwebservice/" + call);
        builder.param("ticket", ticket()).param("collectionId", LCID);
        for (int i = 0; i < params.length; i += 2) builder.param(params[i], params[i + 1]);
        return request(builder).getResponse().getContentAsString();
    }

    /** A receiver call as the uploader sends it: multipart with one file (a part that the resolver reads; a MockPart can't write itself), the ticket and the collection. */
    private static MvcResult receive(String path, String file, String content, String... params) throws Exception {
        MockPart part = new MockPart("file", file, content.getBytes("UTF-8")) {
            @Override
            public void write(String name) throws java.io.IOException {
                // Treats the name as a file path and copies the part's bytes there.
                Files.write(new File(name).toPath(), getInputStream().readAllBytes());
            }
        };
        // Parts can only be added to the built request, hence the post-processor.
        MockHttpServletRequestBuilder builder = form("/editor/e/uploaderfilereceiver/" + path).with(r -> {
            r.addPart(part);
            return r;
        });
        builder.param("ticket", ticket()).param("collectionId", LCID);
        for (int i = 0; i < params.length; i += 2) builder.param(params[i], params[i + 1]);
        return request(builder);
    }

    /** An image of the batch as the uploader adds it; returns its media id. */
    private static String image(String batchId, String name) throws Exception {
        com.selmevia.inscribe.domain.ImageResFile file = new com.selmevia.inscribe.domain.ImageResFile(name, 1, "jpg", 640, 480);
        // Media type 1 matches the collection_sps rows inserted in start().
        file.setMediaType(1);
        String media = post("addMediaFilesData", "batchId", batchId,
                "imageResFileList", xml(new com.selmevia.inscribe.domain.jaxb.ImageResFileList(java.util.Arrays.asList(file))));
        // Takes the first digits after "mediaId" and any non-word characters; "mediaId":42 and
        // <mediaId>42 both give 42.
        java.util.regex.Matcher id = java.util.regex.Pattern.compile("mediaId\\W+(\\d+)").matcher(media);
        assertTrue(media, id.find());
        // Marks the batch element with status 1 and the new media id before the media is saved to
        // the editor.
        com.selmevia.inscribe.domain.MediaBatchElement element = new com.selmevia.inscribe.domain.MediaBatchElement("", name);
        element.setElementStatus(1);
        element.setMediaId(Long.parseLong(id.group(1)));
        post("updateMediaBatchElement", "batchId", batchId, "mediaBatchElement", xml(element));
        // saveMediaToEditor answers "1", and mediaAutoEnabled saves the media enabled.
        assertEquals("1", post("saveMediaToEditor", "batchId", batchId, "mediaId", id.group(1), "mediaAutoEnabled", "true"));
        return id.group(1);
    }

    @Test
    public void twoImagesUploadedIntoABatchAreItsMedia() throws Exception {
        // The new batch id comes back as plain text.
        String batchId = post("createMediaBatch");
        assertTrue(batchId, Long.parseLong(batchId) > 0);
        image(batchId, "harbour.jpg");
        image(batchId, "lighthouse.jpg");
        String medias = request(get("/editor/e/uploaderwebservice/getMediasByBatch").param("ticket", ticket())
                .param("collectionId", LCID).param("mediaBatchId", batchId)).getResponse().getContentAsString();
        assertTrue(medias, medias.contains("harbour.jpg") && medias.contains("lighthouse.jpg"));
        // With limit -1, split keeps trailing empty pieces, so the piece count minus one is the
        // match count: two images give three pieces. \b keeps "status":10 from counting.
        assertEquals(medias, 2, medias.split("\"status\":1\\b", -1).length - 1); // saved enabled

        // a ticket serves one request: used again, it makes no batch
        String used = ticket();
        // This first use consumes the ticket; its result is not checked.
        request(form("/editor/e/uploaderwebservice/createMediaBatch").param("ticket", used).param("collectionId", LCID));
        assertTrue(refusedStatus(form("/editor/e/uploaderwebservice/createMediaBatch").param("ticket", used)
                .param("collectionId", LCID)) != 200);
    }

    @Test
    public void dataMappingAndAuthorityFilesUpdateTheBatchAndItsLog() throws Exception {
        com.selmevia.orion.editor.domain.service.Editor inscribe = context.getBean("inscribe", com.selmevia.orion.editor.domain.service.Editor.class);
        com.selmevia.inscribe.domain.LunaCollectionId lcid = new com.selmevia.inscribe.domain.LunaCollectionId(LCID);
        // The display names Title, Year and Surname match the CSV headers uploaded below. The
        // schema is written back before any upload.
        org.dom4j.Document schema = inscribe.getSchema(lcid).getDocument();
        org.dom4j.Element entities = schema.getRootElement().element("entities");
        org.dom4j.Element map = entities.addElement("entity").addAttribute("eType", "Record").addAttribute("name", "map");
        map.addElement("field").addAttribute("fType", "STRING").addAttribute("name", "title").addElement("display_name").setText("Title");
        map.addElement("field").addAttribute("fType", "STRING").addAttribute("name", "year").addElement("display_name").setText("Year");
        map.addElement("entity").addAttribute("eType", "Independent").addAttribute("name", "person")
                .addElement("field").addAttribute("fType", "STRING").addAttribute("name", "surname").addElement("display_name").setText("Surname");
        inscribe.getRepository().writeCollectionSchema(lcid, new com.selmevia.orion.editor.domain.Schema(lcid, schema));

        String batchId = post("createMediaBatch");
        String harbour = image(batchId, "harbour.jpg");
        // Two data rows make two records, so the answer is "2".
        assertEquals("2", receive("file/data/upload/" + batchId, "maps.csv", "Title,Year\nOld map of Paris,1750\nHarbour chart,1802\n",
                "batchId", batchId, "recordAutoEnabled", "true").getResponse().getContentAsString());
        // The mapping line is a tab-separated file name and title, linked on the title field.
        assertEquals(201, receive("file/upload/mappings", "mapping.txt", "harbour.jpg\tHarbour chart\n",
                "batchId", batchId, "autoLinkOption", "1", "autoLinkField", "title").getResponse().getStatus());
        assertEquals("2", receive("file/authority/upload/" + batchId, "people.csv", "Surname\nMercator\nOrtelius\n",
                "batchId", batchId, "authorityName", "person").getResponse().getContentAsString());

        // the mapping file linked the image to the record whose title it names
        com.fasterxml.jackson.databind.JsonNode linked = null;
        // Finds the record titled Harbour chart; linked stays null if there is none, and the next
        // line then throws.
        for (com.fasterxml.jackson.databind.JsonNode r : new com.fasterxml.jackson.databind.ObjectMapper()
                .readTree(post("getRecordsByBatch", "mediaBatchId", batchId, "fieldList", "title")).get("inscribeMediaRecords"))
            if ("Harbour chart".equals(r.path("fieldValueMap").path("title_s").asText())) linked = r;
        assertEquals(harbour, linked.path("mediaId").asText());

        // one authority record a row, with the batch id on it
        com.selmevia.orion.editor.support.SearchResponseDAO people = inscribe.findRecords(lcid,
                com.selmevia.orion.editor.domain.Template.entityType.Independent, "person", "", null, null, null);
        // One person per authority row, each carrying the batch id in the internal batch id field.
        assertEquals(2, people.size());
        for (int i = 0; i < people.size(); i++)
            assertEquals(people.getResults(i).toString(), batchId, String.valueOf(people.getResults(i)
                    .get(com.selmevia.orion.editor.support.SearchDAO.INTERNAL._RECORD_BATCHID.toString()).iterator().next()));

        // a deleted linked record is no longer the batch's; its image is listed unlinked
        assertEquals("1", post("deleteRecordById", "recordId", linked.path("recordId").asText()));
        String left = post("getRecordsByBatch", "mediaBatchId", batchId, "fieldList", "title");
        // The Paris record remains, the deleted one is gone, and the image now appears as its own
        // "Media-" entry.
        assertTrue(left, left.contains("Old map of Paris") && !left.contains("Harbour chart") && left.contains("\"Media-" + harbour + "\""));

        // The log call carries the collection and batch in its path and only the ticket as a
        // parameter.
        MvcResult log = request(get("/editor/e/uploaderfilereceiver/file/upload/data/log/collectionId/" + LCID + "/batchId/" + batchId)
                .param("ticket", ticket()));
        assertEquals(200, log.getResponse().getStatus());
        assertTrue(log.getResponse().getContentAsString(), log.getResponse().getContentAsString().contains("Processed records: 2"));

        // deleting the batch with its records and media leaves none of them
        post("deleteMediaBatch", "batchId", batchId, "deleteTarget", "xMediaRec");
        assertEquals("{\"inscribeMediaRecords\":[]}", post("getRecordsByBatch", "mediaBatchId", batchId, "fieldList", "title"));
    }

    @Test(expected = java.io.FileNotFoundException.class)
    public void aDataFileThatIsGoneGivesNoHeadingMap() throws Exception {
        com.selmevia.inscribe.domain.LunaCollectionId lcid = new com.selmevia.inscribe.domain.LunaCollectionId(LCID);
        // The file was never created, so the test passes only when csv2HeadingMap throws
        // FileNotFoundException.
        com.selmevia.orion.editor.support.CsvMapper.csv2HeadingMap(new File(data, "gone.csv"), new com.selmevia.orion.editor.domain.Schema(lcid,
                org.dom4j.DocumentHelper.parseText("<collection><entities><entity eType=\"Record\" name=\"map\"><field fType=\"STRING\" name=\"title\">"
                        + "<display_name>Title</display_name></field></entity></entities></collection>")));
    }

    @Test
    public void theBatchsRecordsAreListedWithoutANameList() throws Exception {
        String batchId = post("createMediaBatch");
        image(batchId, "quay.jpg");
        // No fieldList is sent here.
        String records = post("getRecordsByMediaFilenames", "mediaBatchId", batchId);
        assertTrue(records, records.contains("quay.jpg"));
    }

    @Test
    public void callsWithoutAValidTicketAreRefused() throws Exception {
        String ticket = ticket();
        MvcResult listed = request(get("/editor/e/uploaderwebservice/listCollections").param("ticket", ticket));
        assertEquals(200, listed.getResponse().getStatus());
        assertTrue(listed.getResponse().getContentAsString().contains(LCID));

        // Reusing a ticket is refused, whether by status or by exception.
        assertTrue(refusedStatus(get("/editor/e/uploaderwebservice/listCollections").param("ticket", ticket)) != 200);
        // With no ticket at all, and below with a malformed one, the answer is 403.
        assertEquals(403, refusedStatus(get("/editor/e/uploaderwebservice/listCollections")));
        assertEquals(403, refusedStatus(get("/editor/e/uploaderwebservice/listCollections").param("ticket", "forged")));
    }
}
