/*
 * Runs the editor web application against the database and the HTTP servers opened by
 * EditorTestSupport.startStandIns, and checks media work end to end. The areas covered are
 * MediaImporter writing sized JPEG files and media rows, a failed batch surfacing its cause,
 * studio uploads with the grid and image-analysis labels, supplemental files, annotation editing
 * and publishing, and reference images. start sets the directory properties and collection rows
 * before the editor context is built, and the class teardown removes rows, context, servers and
 * files. All tests share one static context, MockMvc and collection, so each test creates its own
 * images and media.
 */
package com.selmevia.orion.editor.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.selmevia.inscribe.dao.InscribeDatabase;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.EditorTestSupport;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.service.Editor;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.servlet.http.Cookie;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockPart;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Media import as the editor's start joins it (editor-servlet.xml, MariaDB, the stand-in server's
 * media processor): the importer's sizes are made on disk and stored as media, and the studio's
 * upload puts the uploader's files in place.
 */
public class MediaImportTest {

    /**
     * Collection key of every row this class inserts; its 9102 is also the unique_collection_id
     * inserted in start and written literally in the queries, paths and collectionId parameters
     * below, so these must change together.
     */
    private static final String LCID = "TEST~9102~9102";
    /**
     * Server from startStandIns; its port is built into the collection_sps URLs, so it is started
     * before those rows are inserted.
     */
    private static HttpServer stubs;
    /**
     * Temporary root for the media, upload, solr and repo directories and the source JPEGs;
     * deleted in the class teardown.
     */
    private static File data;
    private static XmlWebApplicationContext context;
    private static MockMvc mvc;

    @BeforeClass
    public static void start() throws Exception {
        // A fresh directory per run keeps files from earlier runs out of the size and path
        // assertions.
        data = Files.createTempDirectory("editor-media").toFile();
        // Set before startEditor so the context built there finds them; the processor and the
        // media service are given the same media directory, where the tests later read the files.
        System.setProperty("mediaProcessor.dir", new File(data, "media").getPath());
        System.setProperty("media.baseMediaDir", new File(data, "media").getPath());
        System.setProperty("editor.solr.data", new File(data, "solr").getPath());
        System.setProperty("media.mediaUploadDir", new File(data, "upload").getPath());
        System.setProperty("storage.dir", data.getPath());
        stubs = EditorTestSupport.startStandIns();
        // Clears rows an interrupted earlier run may have left, so the collection is inserted into
        // a clean state.
        stop(LCID);
        InscribeDatabase.update("INSERT INTO collection (lcid, unique_collection_id, collection_name, repository_base_path) VALUES (?,?,?,?)",
                LCID, 9102, "Test photos", new File(data, "repo").getPath());
        // One collection_sps row for each size 0 to 3, which is why an imported media is expected
        // to have four image files; each URL is the storage download endpoint of the servers above
        // with the media directory as its path.
        for (int size = 0; size < 4; size++) {
            InscribeDatabase.update("INSERT INTO collection_sps (lcid, format, media_type, size, url) VALUES (?,?,?,?,?)",
                    LCID, "jpg", 1, size, "http://127.0.0.1:" + stubs.getAddress().getPort() + "/storage/download?path=" + new File(data, "media").getPath());
        }
        // Built last, so the system properties and collection rows above are already in place when
        // the editor starts.
        context = EditorTestSupport.startEditor();
        mvc = EditorTestSupport.mvc(context);
    }

    /**
     * Deletes rows that refer to others before the rows they refer to: batch elements, batches,
     * resolutions, media, sizes, then the collection; media rows are matched by unique collection
     * id 9102 rather than by lcid.
     */
    private static void stop(String lcid) throws Exception {
        InscribeDatabase.update("DELETE FROM media_batch_element WHERE batch_id IN (SELECT batch_id FROM media_batch WHERE lcid = ?)", lcid);
        InscribeDatabase.update("DELETE FROM media_batch WHERE lcid = ?", lcid);
        InscribeDatabase.update("DELETE FROM media_resolution WHERE media_id IN (SELECT media_id FROM media WHERE unique_collection_id = ?)", 9102);
        InscribeDatabase.update("DELETE FROM media WHERE unique_collection_id = ?", 9102);
        InscribeDatabase.update("DELETE FROM collection_sps WHERE lcid = ?", lcid);
        InscribeDatabase.update("DELETE FROM collection WHERE lcid = ?", lcid);
    }

    @AfterClass
    public static void stop() throws Exception {
        // The null checks let the teardown run after a start that failed partway; the context is
        // closed before its rows and files go.
        if (context != null) context.close();
        stop(LCID);
        if (stubs != null) stubs.stop(0);
        FileUtils.deleteQuietly(data);
    }

    /**
     * A new TYPE_INT_RGB image has every pixel zero, so the JPEG is all black at the given width
     * and height.
     */
    private static byte[] jpeg(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * Sets context path /editor and servlet path /e on each request; callers pass the full URI
     * plus the pathInfo after /e.
     */
    private static MvcResult request(MockHttpServletRequestBuilder builder) throws Exception {
        return mvc.perform(builder.contextPath("/editor").servletPath("/e")).andReturn();
    }

    @Test
    public void importedImagesGetTheirSizesOnDiskAndAreStored() throws Exception {
        Editor inscribe = context.getBean("inscribe", Editor.class);
        Collection collection = CollectionService.getCollectionById(new LunaCollectionId(LCID));
        File upload = new File(data, "harbour.jpg");
        FileUtils.writeByteArrayToFile(upload, jpeg(2000, 1000));
        File second = new File(data, "quay.jpg");
        FileUtils.writeByteArrayToFile(second, jpeg(300, 600));
        User user = new User();
        user.setId(7);

        // Imports both files into the collection as user 7 in one call; the result holds one
        // MediaVo per file, in the order given.
        List<MediaVo> imported = new MediaImporter(inscribe).importMedia(-1, Arrays.asList(upload, second), collection, user, "test");

        assertEquals(2, imported.size());
        // Reads the first media back by unique collection id and numeric id to count its image
        // files, one per collection_sps size.
        Media media = new MediaService().getMediaById(9102, Long.parseLong(imported.get(0).getId()));
        assertEquals(4, media.getImageFiles().size());
        // Sized files land under media/<unique collection id>/<batch id>, named <source base
        // name>-Size<n>.jpg.
        File dir = new File(data, "media/9102/" + media.getBatchId());
        BufferedImage thumb = ImageIO.read(new File(dir, "harbour-Size0.jpg"));
        // Size0 of the 2000 by 1000 source is 96 by 48: the width becomes 96 and the 2:1 ratio is
        // kept.
        assertEquals(96, thumb.getWidth());
        assertEquals(48, thumb.getHeight());
        // Size3 of the same source is 1600 wide.
        assertEquals(1600, ImageIO.read(new File(dir, "harbour-Size3.jpg")).getWidth());
        // The second, taller-than-wide file is checked only for a readable media record.
        assertNotNull(inscribe.getMediaXml(new LunaCollectionId(LCID), imported.get(1).getId(), true));
    }

    @Test
    public void anImportWhoseBatchCannotBeMadeFailsWithItsCause() throws Exception {
        Editor inscribe = context.getBean("inscribe", Editor.class);
        // The real manager is kept so the finally block can put it back for the other tests
        // sharing this context.
        com.selmevia.orion.editor.support.MediaManagerDAO manager = inscribe.getMediaManager();
        // This createBatch always throws, so the import cannot make its batch.
        inscribe.setMediaManager(new MediaManager() {
            @Override
            public com.selmevia.inscribe.domain.MediaBatch createBatch(Collection collection, String batchName, String userId, List<File> fileList)
                    throws Exception {
                throw new java.sql.SQLException("the database is down");
            }
        });
        File upload = new File(data, "jetty.jpg");
        FileUtils.writeByteArrayToFile(upload, jpeg(300, 200));
        User user = new User();
        user.setId(7);
        try {
            new MediaImporter(inscribe).importMedia(-1, Arrays.asList(upload), CollectionService.getCollectionById(new LunaCollectionId(LCID)), user, "test");
            // Assert.fail throws an AssertionError, which is not a RuntimeException, so the catch
            // below does not swallow it.
            org.junit.Assert.fail("imported without a batch");
        } catch (RuntimeException e) {
            // The SQLException thrown by createBatch must reach the caller as the cause of the
            // RuntimeException.
            assertTrue(String.valueOf(e), e.getCause() instanceof java.sql.SQLException);
        } finally {
            inscribe.setMediaManager(manager);
        }
    }

    @Test
    public void studioUploadsShowInTheGridAndTheirImageAnalysisInTheAnnotations() throws Exception {
        // Logs in as editor; the SSOcookie set here is sent with every later request to act as
        // that user.
        Cookie session = request(post("/editor/e/login").param("username", "editor").param("password", "editor-secret"))
                .getResponse().getCookie("SSOcookie");
        // The batchCreate body is a Java-serialized String holding the new batch id, which is read
        // back with ObjectInputStream.
        byte[] created = request(get("/editor/e/studio/batchCreate").pathInfo("/studio/batchCreate").cookie(session)
                .param("collectionId", "9102")).getResponse().getContentAsByteArray();
        String batchId = (String) new ObjectInputStream(new ByteArrayInputStream(created)).readObject();

        byte[] image = jpeg(40, 30);
        request(post("/editor/e/studio/mediaUpload").contentType("multipart/form-data; boundary=b")
                .with(r -> { r.addPart(new MockPart("file0", "pier-0.jpg", image) {
                    @Override
                    public void write(String path) throws java.io.IOException {
                        Files.write(new File(path).toPath(), image); // as a servlet container does
                    }
                }); return r; })
                .pathInfo("/studio/mediaUpload").cookie(session)
                .param("collectionId", "9102").param("batchId", batchId).param("srcFilename", "pier.jpg").param("srcFilepath", "/home/u")
                .param("mediaType", "1").param("clientlocaldir", "/home/u/out").param("filepath0", "/home/u/out/9102/" + batchId + "/pier-0.jpg")
                .param("format0", "jpg").param("width0", "40").param("height0", "30").param("filename0", "pier-0.jpg"));

        // The upload is stored as media/9102/<batch>/pier-0.jpg, the filename0 name, not under the
        // srcFilename pier.jpg.
        assertEquals(40, ImageIO.read(new File(data, "media/9102/" + batchId + "/pier-0.jpg")).getWidth());
        long mediaId;
        // The batch element is found by batch id and srcFilename pier.jpg; its media_id must be
        // set and positive.
        try (java.sql.Connection conn = InscribeDatabase.getConnection();
                java.sql.PreparedStatement ps = conn.prepareStatement("SELECT media_id FROM media_batch_element WHERE batch_id = ? AND src_file_name = ?")) {
            InscribeDatabase.bind(ps, Long.parseLong(batchId), "pier.jpg");
            java.sql.ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertTrue(rs.getLong(1) > 0);
            mediaId = rs.getLong(1);
        }

        // the thumbnail grid shows it; image analysis stores labels that the annotations list shows
        String media = "/" + LCID + "/media/";
        // The grid request renders thumbnailView with the collection's media in the model
        // attribute mediaList.
        MvcResult grid = request(get("/editor/e" + media + "get").pathInfo(media + "get").cookie(session));
        assertEquals("thumbnailView", grid.getModelAndView().getViewName());
        assertTrue(grid.getResponse().getForwardedUrl(), ((List<?>) grid.getModelAndView().getModel().get("mediaList")).size() >= 1);
        // its image is served from the address of the collection's collection_sps row
        String url = ((Media) ((List<?>) grid.getModelAndView().getModel().get("mediaList")).get(0)).getUrlSize0();
        // Fetches the Size0 URL over HTTP; ImageIO.read returns null for bytes it cannot decode,
        // so this checks that a real image came back.
        assertNotNull(url, ImageIO.read(new java.net.URL(url)));
        // Runs label detection on the uploaded media by its numeric id, storing labels that the
        // annotations request then returns.
        request(post("/editor/e" + media + "imageAnalysis").pathInfo(media + "imageAnalysis").cookie(session)
                .param("mediaId", String.valueOf(mediaId)).param("options", "LABEL_DETECTION"));
        String annotations = request(get("/editor/e" + media + "annotations").pathInfo(media + "annotations").cookie(session)
                .param("mediaId", String.valueOf(mediaId))).getResponse().getContentAsString();
        // The annotations response is JSON; both the black label and a landscape label must be
        // listed.
        assertTrue(annotations, annotations.contains("\"annotation\":\"black\"") && annotations.contains("landscape"));

        // the user of the test may not delete media: the media stays (delete takes the plain media id)
        request(post("/editor/e" + media + "delete").pathInfo(media + "delete").cookie(session).param("mediaId", String.valueOf(mediaId)));
        assertNotNull(context.getBean("inscribe", Editor.class).getMediaXml(new LunaCollectionId(LCID), String.valueOf(mediaId), true));
    }

    /**
     * Posts the login form and returns the SSOcookie that identifies the signed-in user on later
     * requests.
     */
    private static Cookie signIn(String user, String password) throws Exception {
        return request(post("/editor/e/login").param("username", user).param("password", password)).getResponse().getCookie("SSOcookie");
    }

    /**
     * Writes a JPEG of the given size, imports it alone as user 7, then also calls saveMedia with
     * "indexed" and true, which the plain import test does not do; returns the new media id.
     */
    private static String importImage(String name, int width, int height) throws Exception {
        File file = new File(data, name);
        FileUtils.writeByteArrayToFile(file, jpeg(width, height));
        User user = new User();
        user.setId(7);
        Editor inscribe = context.getBean("inscribe", Editor.class);
        MediaVo media = new MediaImporter(inscribe).importMedia(-1, Arrays.asList(file), CollectionService.getCollectionById(new LunaCollectionId(LCID)),
                user, "test").get(0);
        inscribe.saveMedia(new LunaCollectionId(LCID), media, user, "indexed", true);
        return media.getId();
    }

    @Test
    public void supplementalFilesAreUploadedListedDownloadedAndDeleted() throws Exception {
        Cookie admin = signIn("admin", "admin-secret");
        String id = importImage("anchor.jpg", 300, 200), media = "/" + LCID + "/media/";
        // Attaches a text file to the media named by srcMediaId.
        request(post("/editor/e" + media + "supplemental").contentType("multipart/form-data; boundary=b")
                .with(r -> { r.addPart(new MockPart("file", "anchor-log.txt", "Moored at dawn".getBytes())); return r; })
                .pathInfo(media + "supplemental").cookie(admin).param("srcMediaId", id));
        String listed = request(get("/editor/e" + media + "getSupplementals").pathInfo(media + "getSupplementals").cookie(admin).param("mediaId", id))
                .getResponse().getContentAsString();
        // The first batchElementId in the JSON listing is the supplId that the download and delete
        // requests take.
        java.util.regex.Matcher suppl = java.util.regex.Pattern.compile("\"batchElementId\":(\\d+)").matcher(listed);
        assertTrue(listed, suppl.find() && listed.contains("anchor-log.txt"));
        // Downloading the supplemental file returns exactly the bytes uploaded.
        assertEquals("Moored at dawn", request(get("/editor/e" + media + "downloadSupplMedia").pathInfo(media + "downloadSupplMedia").cookie(admin)
                .param("mediaId", id).param("supplId", suppl.group(1))).getResponse().getContentAsString());
        request(post("/editor/e" + media + "deleteSuppl").pathInfo(media + "deleteSuppl").cookie(admin).param("mediaId", id).param("supplId", suppl.group(1)));
        // Once the only supplemental file is deleted, the listing is the empty JSON array.
        assertEquals("[]", request(get("/editor/e" + media + "getSupplementals").pathInfo(media + "getSupplementals").cookie(admin)
                .param("mediaId", id)).getResponse().getContentAsString());
    }

    @Test
    public void annotationsAreEditedDeletedAndPublishedToTheLibrary() throws Exception {
        Editor inscribe = context.getBean("inscribe", Editor.class);
        LunaCollectionId lcid = new LunaCollectionId(LCID);
        String id = importImage("buoy.jpg", 400, 300), media = "/" + LCID + "/media/";
        // published annotations go to the records the media is linked to
        org.dom4j.Document schema = inscribe.getSchema(lcid).getDocument();
        schema.getRootElement().element("entities").addElement("entity").addAttribute("eType", "Record").addAttribute("name", "chart")
                .addElement("field").addAttribute("fType", "STRING").addAttribute("name", "title");
        inscribe.getRepository().writeCollectionSchema(lcid, new com.selmevia.orion.editor.domain.Schema(lcid, schema));
        // Saves a new chart record titled Buoy from item XML and keeps the id the editor assigns.
        String record = inscribe.saveRecord(inscribe.getSchema(lcid), com.selmevia.orion.editor.domain.Template.entityType.Record, "new",
                org.dom4j.DocumentHelper.parseText("<itemInfo><itemID>new</itemID><entityList><entity name=\"chart\"><field name=\"title\"><value>Buoy"
                        + "</value></field></entity></entityList><status>0</status></itemInfo>"), null, "test").getId();
        // Links the media to the record; publishing sends annotations to records the media is
        // linked to.
        inscribe.saveRecordMediaMapping(inscribe.getSchema(lcid), record, Arrays.asList(id), null);

        Cookie session = signIn("editor", "editor-secret");
        request(post("/editor/e" + media + "imageAnalysis").pathInfo(media + "imageAnalysis").cookie(session).param("mediaId", id).param("options", "LABEL_DETECTION"));
        // The annotation endpoints take a composite id, lcid~record id~media id, while the
        // annotations listing takes the plain media id.
        String mediaId = LCID + "~" + record + "~" + id;
        // Sets the content of the annotation with tempId 1, then the DELETE removes the one with
        // tempId 2.
        request(post("/editor/e" + media + "annotation").pathInfo(media + "annotation").cookie(session).param("mediaId", mediaId)
                .param("tempId", "1").param("annotContent", "night buoy"));
        request(delete("/editor/e" + media + "annotation").pathInfo(media + "annotation").cookie(session).param("mediaId", mediaId).param("tempId", "2"));
        String listed = request(get("/editor/e" + media + "annotations").pathInfo(media + "annotations").cookie(session).param("mediaId", id))
                .getResponse().getContentAsString();
        // After the edit and the delete, the listing must show the new text and no longer the
        // landscape label.
        assertTrue(listed, listed.contains("night buoy") && !listed.contains("landscape"));
        assertEquals(200, request(post("/editor/e" + media + "annotation/publish").pathInfo(media + "annotation/publish").cookie(session)
                .param("mediaId", mediaId).param("tempId", "1")).getResponse().getStatus());
        // LibraryStandIn.annotations is keyed by the composite media id, "#" and the tempId.
        assertTrue(com.talrabex.stubs.LibraryStandIn.annotations.get(mediaId + "#1").contains("night buoy"));
    }

    @Test
    public void aMediaGetsAnotherAsItsReferenceImageAndLosesIt() throws Exception {
        Editor inscribe = context.getBean("inscribe", Editor.class);
        Cookie session = signIn("editor", "editor-secret");
        // Imports two separate media, one to become the other's reference image.
        String id = importImage("pier.jpg", 300, 200), ref = importImage("pier-detail.jpg", 200, 200), media = "/" + LCID + "/media/";
        // Links by id and refMediaId; the unlink request below names the same media by mediaId
        // instead.
        request(post("/editor/e" + media + "referenceMedia").contentType("multipart/form-data; boundary=b").pathInfo(media + "referenceMedia").cookie(session).param("id", id).param("refMediaId", ref));
        assertEquals(ref, inscribe.getMediaXml(new LunaCollectionId(LCID), id, true).getReferenceMediaId());
        request(post("/editor/e" + media + "unlinkReferenceMedia").pathInfo(media + "unlinkReferenceMedia").cookie(session).param("mediaId", id));
        // Unlinking leaves the media with no reference media id.
        assertEquals(null, inscribe.getMediaXml(new LunaCollectionId(LCID), id, true).getReferenceMediaId());
    }
}
