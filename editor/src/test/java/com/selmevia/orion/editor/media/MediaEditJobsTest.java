package com.selmevia.orion.editor.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.selmevia.inscribe.dao.InscribeDatabase;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.orion.editor.EditorTestSupport;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.service.Editor;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.nio.file.Files;

import javax.servlet.Filter;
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
 * The media edit jobs of MediaController as the editor's start joins them: move to another
 * collection, group edit and save, details saved as a draft and committed, bulk export and filters.
 */
public class MediaEditJobsTest {

    /**
     * LCIDs whose last parts are 9111 and 9112; clean and the upload parameters use these unique
     * collection ids directly.
     */
    private static final String SRC = "TEST~9111~9111", DEST = "TEST~9112~9112";
    private static HttpServer stubs;
    private static File data;
    private static XmlWebApplicationContext context;
    private static MockMvc mvc;
    private static Editor inscribe;
    /**
     * SSOcookie from the login in start, sent with every later request.
     */
    private static Cookie session;

    @BeforeClass
    public static void start() throws Exception {
        data = Files.createTempDirectory("editor-media-edit").toFile();
        // Set before startEditor, so the context picks up the temporary directories.
        System.setProperty("media.baseMediaDir", new File(data, "media").getPath());
        System.setProperty("media.mediaUploadDir", new File(data, "upload").getPath());
        System.setProperty("editor.solr.data", new File(data, "solr").getPath());
        stubs = EditorTestSupport.startStandIns();
        // Clears leftovers of an interrupted run before the inserts, so every run starts from the
        // same rows.
        clean();
        // Each collection gets a row and one jpg size entry in collection_sps, with its repository
        // under the temporary directory.
        for (String lcid : new String[] { SRC, DEST }) {
            int unique = new LunaCollectionId(lcid).getUniqueCollectionId();
            InscribeDatabase.update("INSERT INTO collection (lcid, unique_collection_id, collection_name, repository_base_path) VALUES (?,?,?,?)",
                    lcid, unique, "Edit jobs " + unique, new File(data, "repo").getPath());
            InscribeDatabase.update("INSERT INTO collection_sps (lcid, format, media_type, size, url) VALUES (?,?,?,?,?)",
                    lcid, "jpg", 1, 0, "http://127.0.0.1/media/Size0");
        }
        context = EditorTestSupport.startEditor();
        mvc = EditorTestSupport.mvc(context);
        inscribe = context.getBean("inscribe", Editor.class);
        // Logs in as admin and keeps only the SSOcookie of the response.
        session = mvc.perform(post("/editor/e/login").contextPath("/editor").servletPath("/e").param("username", "admin")
                .param("password", "admin-secret")).andReturn().getResponse().getCookie("SSOcookie");
    }

    /**
     * Deletes children before parents: batch elements before batches, resolutions before media,
     * size entries before collections. Filters and labels are found by the test's name, and label
     * items by the SRC media id prefix.
     */
    private static void clean() throws Exception {
        for (int unique : new int[] { 9111, 9112 }) {
            String lcid = "TEST~" + unique + "~" + unique;
            InscribeDatabase.update("DELETE FROM media_batch_element WHERE batch_id IN (SELECT batch_id FROM media_batch WHERE lcid = ?)", lcid);
            InscribeDatabase.update("DELETE FROM media_batch WHERE lcid = ?", lcid);
            InscribeDatabase.update("DELETE FROM media_resolution WHERE media_id IN (SELECT media_id FROM media WHERE unique_collection_id = ?)", unique);
            InscribeDatabase.update("DELETE FROM media WHERE unique_collection_id = ?", unique);
            InscribeDatabase.update("DELETE FROM collection_sps WHERE lcid = ?", lcid);
            InscribeDatabase.update("DELETE FROM collection WHERE lcid = ?", lcid);
        }
        InscribeDatabase.update("DELETE FROM media_filter WHERE name = ?", "MediaEditJobsTest");
        InscribeDatabase.update("DELETE FROM media_label_item WHERE media_id LIKE ?", "TEST~9111~9111~%");
        InscribeDatabase.update("DELETE FROM media_label WHERE name = ?", "MediaEditJobsTest");
    }

    @AfterClass
    public static void stop() throws Exception {
        if (context != null) context.close();
        clean();
        if (stubs != null) stubs.stop(0);
        FileUtils.deleteQuietly(data);
    }

    private static String uri(String lcid, String handler) {
        return "/editor/e/" + lcid + "/media/" + handler;
    }

    /**
     * Builds the request once only to read its URI, then passes what follows /editor/e as
     * pathInfo. For example, /editor/e/TEST~9111~9111/media/move gives /TEST~9111~9111/media/move.
     */
    private static MvcResult request(MockHttpServletRequestBuilder builder) throws Exception {
        String path = builder.buildRequest(context.getServletContext()).getRequestURI().substring("/editor/e".length());
        return mvc.perform(builder.contextPath("/editor").servletPath("/e").pathInfo(path).cookie(session)).andReturn();
    }

    private static String batch() throws Exception {
        // batchCreate for collection 9111 answers a Java-serialized String, the new batch id,
        // which is read back with ObjectInputStream.
        byte[] created = mvc.perform(get("/editor/e/studio/batchCreate").contextPath("/editor").servletPath("/e").pathInfo("/studio/batchCreate")
                .cookie(session).param("collectionId", "9111")).andReturn().getResponse().getContentAsByteArray();
        return (String) new ObjectInputStream(new ByteArrayInputStream(created)).readObject();
    }

    private static String upload(String name) throws Exception {
        // Each call of this overload opens its own batch.
        return upload(batch(), name);
    }

    /** Uploads an image into the batch through the studio as the desktop uploader does; answers its media id. */
    private static String upload(String batchId, String name) throws Exception {
        // The file holds three bytes; format, width and height come from form parameters, not from
        // the content.
        byte[] image = { 1, 2, 3 };
        // The part's write is overridden so that saving it to a path writes the bytes there;
        // filepath0 places the file under the collection and batch ids.
        mvc.perform(post("/editor/e/studio/mediaUpload").contextPath("/editor").servletPath("/e").pathInfo("/studio/mediaUpload").cookie(session)
                .contentType("multipart/form-data; boundary=b").with(r -> { r.addPart(new MockPart("file0", name, image) {
                    @Override
                    public void write(String path) throws java.io.IOException {
                        Files.write(new File(path).toPath(), image);
                    }
                }); return r; })
                .param("collectionId", "9111").param("batchId", batchId).param("srcFilename", name).param("srcFilepath", "/home/u")
                .param("mediaType", "1").param("clientlocaldir", "/home/u/out").param("filepath0", "/home/u/out/9111/" + batchId + "/" + name)
                .param("format0", "jpg").param("width0", "40").param("height0", "30").param("filename0", name));
        // The upload's response is not read; the new media id is looked up by batch id and source
        // file name instead.
        try (java.sql.Connection conn = InscribeDatabase.getConnection();
                java.sql.PreparedStatement ps = conn.prepareStatement("SELECT media_id FROM media_batch_element WHERE batch_id = ? AND src_file_name = ?")) {
            InscribeDatabase.bind(ps, Long.parseLong(batchId), name);
            java.sql.ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getString(1);
        }
    }

    private static String search(String lcid, String value) throws Exception {
        return request(get(uri(lcid, "searchMedia")).param("value", value)).getResponse().getContentAsString();
    }

    @Test
    public void moveCarriesFilesRowsIndexAndSupplementalFiles() throws Exception {
        String id = upload("anchor.jpg");
        // A supplemental file is attached before the move, so the test can check that it travels
        // with the media.
        request(post(uri(SRC, "supplemental")).contentType("multipart/form-data; boundary=b").param("srcMediaId", id)
                .with(r -> { r.addPart(new MockPart("file", "anchor-notes.txt", "rope".getBytes())); return r; }));

        // Committing a title makes the media findable by search; media-only ids take the form
        // LCID~~mediaId, with nothing between the tildes.
        request(post(uri(SRC, "saveMediaDetails"))
                .param("value", "{\"mediaId\":\"" + id + "\",\"actionReq\":\"commit\",\"fields\":[{\"field_name_value_pair\":[\"title\",\"Anchor\"]}]}"));
        assertTrue(search(SRC, "Anchor").contains(SRC + "~~" + id));

        String answer = request(post(uri(SRC, "move")).param("destCollId", DEST).param("activeIds", SRC + "~~" + id)).getResponse().getContentAsString();

        assertTrue(answer, answer.contains("moved"));
        assertTrue(!search(SRC, "Anchor").contains("Anchor"));
        String found = search(DEST, "Anchor");
        assertTrue(found, found.contains(DEST + "~~"));
        // The moved media has a new id in DEST, pulled out of an id field of the search answer.
        String moved = found.replaceAll("(?s).*\"id\":\"" + DEST + "~~(\\d+)\".*", "$1");
        MediaVo media = inscribe.getMediaXml(new LunaCollectionId(DEST), moved, true);
        // Files end up under media/<unique id>/<batch id>, with supplemental files in its suppl
        // subdirectory.
        File dir = new File(data, "media/9112/" + media.getBatchId());
        assertTrue(new File(dir, "anchor.jpg").isFile());
        assertEquals("rope", FileUtils.readFileToString(new File(dir, "suppl/anchor-notes.txt"), "UTF-8"));
        assertTrue(media.getMediaSupplListJson().toString().contains("anchor-notes.txt"));
    }

    @Test
    public void aMediaSelectedAsRecordAndAsMediaEntryIsCopiedOnce() throws Exception {
        String id = upload("dinghy.jpg");
        // The same media is sent twice, once under a record and once as a plain media entry; DEST
        // must hold a single copy.
        request(post(uri(SRC, "copy")).param("destCollId", DEST).param("activeIds", SRC + "~7~" + id, SRC + "~~" + id));
        try (java.sql.Connection conn = InscribeDatabase.getConnection();
                java.sql.PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM media WHERE unique_collection_id = 9112 AND file_name = ?")) {
            InscribeDatabase.bind(ps, "dinghy.jpg");
            java.sql.ResultSet rs = ps.executeQuery();
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
    }

    @Test
    public void groupEditListsTheMediaAndGroupSaveChangesThemAll() throws Exception {
        String one = upload("buoy.jpg"), two = upload("quay.jpg");

        MvcResult edit = request(get(uri(SRC, "groupEdit")).param("activeIds", SRC + "~~" + one, SRC + "~~" + two));
        assertEquals(2, edit.getModelAndView().getModel().get("total"));
        String ids = edit.getModelAndView().getModel().get("activeIds").toString(); // "[one, two]", as the page holds it
        request(post(uri(SRC, "groupSave"))
                .param("value", "{\"activeIds\":\"" + ids + "\",\"actionReq\":\"commit\",\"fields\":[{\"f\":[\"harbour\",\"North\",true]}]}"));

        for (String id : new String[] { one, two }) {
            assertEquals("North", inscribe.getMediaXml(new LunaCollectionId(SRC), id, true).getFieldValueIgnoreCase("harbour"));
        }
    }

    @Test
    public void detailsSavedAsDraftShowTheirChangesAndAreCommittedBySaveRecord() throws Exception {
        String id = upload("lighthouse.jpg");
        request(post(uri(SRC, "saveMediaDetails"))
                .param("value", "{\"mediaId\":\"" + id + "\",\"actionReq\":\"commit\",\"fields\":[{\"field_name_value_pair\":[\"title\",\"Old light\"]}]}"));
        // This second save has no actionReq, so the new title is left as a draft that the change
        // info reports.
        request(post(uri(SRC, "saveMediaDetails"))
                .param("value", "{\"mediaId\":\"" + id + "\",\"fields\":[{\"field_name_value_pair\":[\"title\",\"New light\"]}]}"));

        String changes = request(get(uri(SRC, "getRecordMediaChangeInfo")).param("id", SRC + "~~" + id)).getResponse().getContentAsString();
        assertTrue(changes, changes.contains("New light"));
        request(post(uri(SRC, "saveRecord")).param("id", SRC + "~~" + id).param("action", "commit"));
        assertEquals("New light", inscribe.getMediaXml(new LunaCollectionId(SRC), id, true).getFieldValueIgnoreCase("title"));
        // After saveRecord commits the draft, the read with false finds nothing, while the read
        // with true shows the new title.
        assertNull(inscribe.getMediaXml(new LunaCollectionId(SRC), id, false));
    }

    @Test
    public void bulkExportHoldsEachMediaAndAFilterIsDeleted() throws Exception {
        String one = upload("net.jpg"), two = upload("oar.jpg");
        // mediaIds is one comma-separated parameter, and the answer holds one JSON line per media.
        String ndjson = request(get(uri(SRC, "bulkExportMediaNdjson")).param("mediaIds", SRC + "~~" + one + "," + SRC + "~~" + two))
                .getResponse().getContentAsString();
        assertEquals(2, ndjson.trim().split("\n").length);
        assertTrue(ndjson, ndjson.contains("net.jpg") && ndjson.contains("oar.jpg"));

        // A filter owned by user 1 is inserted directly; the admin session finds it through
        // manageFilters and deletes it by id.
        InscribeDatabase.update("INSERT INTO media_filter (user_id, name, query) VALUES (?,?,?)", 1, "MediaEditJobsTest", "net");
        java.util.List<?> filters = (java.util.List<?>) request(get(uri(SRC, "manageFilters"))).getModelAndView().getModel().get("filterList");
        int filterId = filters.stream().map(f -> (com.selmevia.inscribe.domain.Filter) f).filter(f -> "MediaEditJobsTest".equals(f.getName()))
                .findFirst().get().getId();
        request(post(uri(SRC, "updateFilter")).param("id", String.valueOf(filterId)).param("actionReq", "delete"));
        assertNull(new com.selmevia.inscribe.service.MediaFilterService().getFilter(filterId));
    }

    @Test
    public void anotherUsersFilterIsNotDeleted() throws Exception {
        // This filter belongs to user 2; the same delete from the admin session must leave it in
        // place.
        InscribeDatabase.update("INSERT INTO media_filter (user_id, name, query) VALUES (?,?,?)", 2, "MediaEditJobsTest", "oar");
        int filterId = new com.selmevia.inscribe.service.MediaFilterService().getFiltersByUser(2).stream()
                .filter(f -> "MediaEditJobsTest".equals(f.getName())).findFirst().get().getId();
        request(post(uri(SRC, "updateFilter")).param("id", String.valueOf(filterId)).param("actionReq", "delete"));
        assertNotNull(new com.selmevia.inscribe.service.MediaFilterService().getFilter(filterId));
    }

    @Test
    public void aLabelsTwoMediaAreFoundBySearchingTheLabel() throws Exception {
        String one = upload("mast.jpg"), two = upload("sail.jpg");
        // Creating the label for the first media answers text whose digits, once everything else
        // is stripped, form the label id.
        String label = request(post("/editor/e/" + SRC + "/label/update").param("labelName", "MediaEditJobsTest").param("activeIds", SRC + "~~" + one))
                .getResponse().getContentAsString().replaceAll("\\D", "");
        // processEntity adds the second media to that label.
        request(post(uri(SRC, "processEntity")).param("labelId", label).param("activeIds", SRC + "~~" + two));

        String found = request(get(uri(SRC, "searchMedia")).param("label", label)).getResponse().getContentAsString();
        assertTrue(found, found.contains("\"id\":\"" + SRC + "~~" + one + "\"") && found.contains("\"id\":\"" + SRC + "~~" + two + "\""));
    }

    @Test
    public void aBatchsTwoMediaOpenInTheMediaEditor() throws Exception {
        // Both images go into one batch, which getMediaEdit then opens by batch id.
        String batchId = batch(), one = upload(batchId, "keel.jpg"), two = upload(batchId, "hull.jpg");
        MvcResult edit = request(get(uri(SRC, "getMediaEdit")).param("batchId", batchId));
        assertEquals("mediaEditorView", edit.getModelAndView().getViewName());
        // The ids in the mediaList maps are compared as a set, so their order does not matter.
        assertEquals(new java.util.HashSet<Object>(java.util.Arrays.asList(SRC + "~~" + one, SRC + "~~" + two)),
                ((java.util.List<?>) edit.getModelAndView().getModel().get("mediaList")).stream()
                        .map(m -> ((java.util.Map<?, ?>) m).get("id")).collect(java.util.stream.Collectors.toSet()));
    }
}
