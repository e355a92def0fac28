/*
 * Exercises the label endpoints through the full editor context: creating, looking up, sharing and
 * deleting a label, with checks on both HTTP responses and the Editor bean. start() sets the Solr
 * data directory before starting the context, then keeps MockMvc and the "inscribe" bean for the
 * tests. stop() closes the context first, then removes the label items and labels the tests made.
 * Every request goes through request(), which adds the paths and the session cookie from signIn().
 */
package com.selmevia.orion.editor.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.selmevia.inscribe.dao.InscribeDatabase;
import com.selmevia.inscribe.domain.Label;
import com.selmevia.orion.editor.EditorTestSupport;
import com.selmevia.orion.editor.domain.service.Editor;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import javax.servlet.http.Cookie;

import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.context.support.XmlWebApplicationContext;

/** The label jobs (LabelController) through the editor's own start, MariaDB and the stand-in server. */
public class LabelJobsTest {

    /**
     * Both tests create labels with this name, so the one delete by name in stop() clears them
     * all.
     */
    private static final String NAME = "LabelJobsTest label";
    /**
     * The media id put into the label; stop() deletes item rows by it.
     */
    private static final String MEDIA = "TEST~9301~9301~rec1~med1";
    private static HttpServer stubs;
    private static File data;
    private static XmlWebApplicationContext context;
    private static MockMvc mvc;
    /**
     * Lets tests read labels directly, without going through HTTP.
     */
    private static Editor inscribe;

    @BeforeClass
    public static void start() throws Exception {
        stubs = EditorTestSupport.startStandIns();
        data = Files.createTempDirectory("editor-labels").toFile();
        System.setProperty("editor.solr.data", new File(data, "solr").getPath());
        context = EditorTestSupport.startEditor();
        mvc = EditorTestSupport.mvc(context);
        inscribe = context.getBean("inscribe", Editor.class);
    }

    @AfterClass
    public static void stop() throws Exception {
        if (context != null) context.close();
        // Item rows are removed before the labels named NAME.
        InscribeDatabase.update("DELETE FROM media_label_item WHERE media_id = ?", MEDIA);
        InscribeDatabase.update("DELETE FROM media_label WHERE name = ?", NAME);
        if (stubs != null) stubs.stop(0);
        FileUtils.deleteQuietly(data);
    }

    private static MvcResult request(MockHttpServletRequestBuilder builder, String path, Cookie session) throws Exception {
        // Unlike the other test classes' request(), this one takes the path info and the cookie as
        // arguments.
        return mvc.perform(builder.contextPath("/editor").servletPath("/e").pathInfo(path).cookie(session)).andReturn();
    }

    private static Cookie signIn(String user, String password) throws Exception {
        return EditorTestSupport.signIn(mvc, user, password);
    }

    @Test
    public void aLabelIsCreatedFilledSharedAndDeletedOnlyByItsOwner() throws Exception {
        Cookie editor = signIn("editor", "editor-secret");
        Cookie viewer = signIn("viewer", "viewer-secret");
        String body = request(post("/editor/e/label/update").param("labelName", NAME).param("activeIds", MEDIA), "/label/update", editor)
                .getResponse().getContentAsString();
        // The update answer is JSON carrying the new label's id.
        int id = JSONObject.fromObject(body).getInt("labelId");
        assertTrue(id > 0);

        // getIds given the media id lists the labels holding it, so the new id must appear.
        body = request(post("/editor/e/label/getIds").param("activeIds", MEDIA), "/label/getIds", editor).getResponse().getContentAsString();
        assertTrue(body, body.contains(String.valueOf(id)));
        body = request(get("/editor/e/label/getEdit").param("id", String.valueOf(id)), "/label/getEdit", editor).getResponse().getContentAsString();
        assertEquals(NAME, JSONObject.fromObject(body).getString("name"));
        // getAll answers through the model's labelList, not JSON.
        java.util.List<?> owned = (java.util.List<?>) request(get("/editor/e/label/getAll"), "/label/getAll", editor).getModelAndView().getModel().get("labelList");
        assertTrue(owned.stream().anyMatch(l -> NAME.equals(((Label) l).getName())));

        // a viewer the label is not shared with sees none of it; shared (view), it reaches the viewer's labels
        assertTrue(inscribe.getLabelsForUserByType(user(3), Label.labelType.DEFAULT).isEmpty());
        // (the answer, getUsers, lists the users of webadmin, which is not started here: the sharing is stored first)
        try {
            // Shares with user 3 at access 1. The call then fails when building its answer, but
            // the sharing is already stored, so that exception is caught.
            request(post("/editor/e/label/updateUser").param("id", String.valueOf(id)).param("actionReq", "add").param("users", "3").param("access", "1"),
                    "/label/updateUser", editor);
        } catch (org.springframework.web.util.NestedServletException webadminNotStarted) {
            // expected
        }
        // Read as user 2, the id these tests use for the signed-in editor.
        Label label = inscribe.getLabel(id, user(2));
        assertTrue(label.hasAccess(3));
        // Access 1 gives user 3 access to the label but not EDIT permission.
        assertTrue(!label.checkPermission(3, Label.PERMISSION.EDIT));
        // Before the sharing this list was empty; now it holds exactly this label.
        assertEquals(1, inscribe.getLabelsForUserByType(user(3), Label.labelType.DEFAULT).size());

        // the viewer can't delete it, the owner can
        request(post("/editor/e/label/delete").param("id", String.valueOf(id)), "/label/delete", viewer);
        assertNotNull(inscribe.getLabel(id, user(2)));
        String redirect = request(post("/editor/e/label/delete").param("id", String.valueOf(id)), "/label/delete", editor).getResponse().getRedirectedUrl();
        // The owner's delete redirects to the media list, and getLabel then returns null.
        assertEquals("/editor/e/media/get", redirect);
        assertNull(inscribe.getLabel(id, user(2)));
    }

    @Test
    public void aLabelIsCreatedWithoutSelectedItems() throws Exception {
        // No activeIds parameter is sent; a label must still be created.
        String body = request(post("/editor/e/label/update").param("labelName", NAME), "/label/update", signIn("editor", "editor-secret"))
                .getResponse().getContentAsString();
        assertNotNull(inscribe.getLabel(JSONObject.fromObject(body).getInt("labelId"), user(2)));
    }

    /**
     * A User with only its id set, enough for the label calls made here.
     */
    private static com.selmevia.insight.core.domain.User user(int id) {
        com.selmevia.insight.core.domain.User user = new com.selmevia.insight.core.domain.User();
        user.setId(id);
        return user;
    }
}
