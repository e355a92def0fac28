package com.talrabex.las.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.selmevia.security.client.realm.LunaSecurityHttpClientFactory;
import com.selmevia.security.client.realm.WebServiceClientRealm;
import com.sun.net.httpserver.HttpServer;
import com.talrabex.insight.server.Field;
import com.talrabex.las.LASException;
import com.talrabex.las.command.SchedulerInformation;
import com.talrabex.las.util.db.DBUtil;
import com.talrabex.stubs.StandInServer;
import com.talrabex.webadmin.distribution.PermissionSetupRequester;

import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quartz.Scheduler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.WebApplicationContext;

/**
 * The las web jobs through the controllers as the app's Spring configuration joins them, against
 * the legacy server stand-in holding the shipped data (stubs/data/legacy).
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextHierarchy({
    @ContextConfiguration("file:src/main/webapp/WEB-INF/applicationContext.xml"),
    @ContextConfiguration("file:src/main/webapp/WEB-INF/las-servlet.xml")})
public class SchedulingWebTest {

    static HttpServer standIn;
    static String userServer;

    @Autowired
    WebApplicationContext wac;
    @Autowired
    Scheduler scheduler;
    @Autowired
    PermissionSetupRequester webadmin;
    MockMvc mvc;

    @BeforeClass
    public static void startStandIn() throws Exception {
        System.setProperty("stubs.data", "../stubs/data");
        standIn = StandInServer.start(0);
        userServer = "127.0.0.1:" + standIn.getAddress().getPort();
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.stop(0);
    }

    @Before
    public void setUp() {
        // A fresh MockMvc for each test, built on the shared context; the scheduler and the
        // database keep their state across tests.
        mvc = MockMvcBuilders.webAppContextSetup(wac).build();
    }

    static MockHttpServletRequestBuilder login(String password) {
        return get("/login-from-studio.htm").param("userName", "curator").param("password", password)
            .param("userServerAddress", userServer).param("institutionId", "HARBOUR").param("collectionId", "5").param("vcId", "VC1");
    }

    @SuppressWarnings("unchecked")
    String sessionId(String password) throws Exception {
        MvcResult r = mvc.perform(login(password)).andReturn();
        // Good and bad credentials both give this view; with bad ones, the map's "sessionId" is
        // null (see the first test).
        assertEquals("las-session-id", r.getModelAndView().getViewName());
        return ((Map<String, String>) r.getModelAndView().getModel().get("map")).get("sessionId");
    }

    MockHttpSession signIn() throws Exception {
        MockHttpSession session = new MockHttpSession();
        // The MockHttpSession carries the login to later requests; a 302 redirect to the schedule
        // form shows the session id was accepted.
        MvcResult r = mvc.perform(get("/session-login.htm").param("sessionId", sessionId("tide-tables")).session(session)).andReturn();
        assertEquals(302, r.getResponse().getStatus());
        assertEquals("schedule-task.htm", r.getResponse().getRedirectedUrl());
        return session;
    }

    static MockHttpServletRequestBuilder schedule(MockHttpSession session, String theme) {
        // Parameters such as "_summaryFields" are Spring's checkbox markers, so those lists bind
        // empty. Weekly with hours 2, minutes 30 and days of week 2 and 4 yields "0 30 2 ? * 2,4".
        return post("/schedule-task.htm").session(session).param("taskType", "ARCHIVER").param("theme", theme)
            .param("institutionId", "HARBOUR").param("collectionId", "5").param("vcId", "VC1")
            .param("userGroup", "Public").param("accessLevel", "public").param("titleFields", "Title")
            .param("_summaryFields", "1").param("_whoFields", "1").param("_whatFields", "1").param("_whereFields", "1")
            .param("whenFields", "Date").param("hours", "2").param("minutes", "30").param("weekly", "true").param("dayOfWeek", "2", "4");
    }

    Object[] taskRow(String name) {
        DBUtil.beginTransaction();
        // Gives [cronExpression, status, log count] for the task; the inner join means a task
        // without logs yields null, and count comes back as a Long.
        Object[] row = (Object[]) DBUtil.getCurrentSession().createQuery(
            "select t.cronExpression, t.status, count(l) from Task t join t.taskLogs l where t.name = :n group by t.cronExpression, t.status")
            .setParameter("n", name).uniqueResult();
        DBUtil.commitTransaction();
        return row;
    }

    @Test
    public void loginFromStudioGivesASessionIdOnlyForGoodCredentials() throws Exception {
        assertNotNull(sessionId("tide-tables"));
        assertNull(sessionId("wrong"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void loginAtAUserServerThatIsDownFailsInsteadOfHanging() throws Exception {
        // The login runs on a daemon thread behind a FutureTask, so a hang fails get with a
        // TimeoutException after 30 seconds instead of blocking the suite. Port 1 is where no user
        // server is expected.
        FutureTask<MvcResult> login = new FutureTask<MvcResult>(() -> mvc.perform(get("/login-from-studio.htm").param("userName", "curator")
            .param("password", "tide-tables").param("userServerAddress", "127.0.0.1:1")).andReturn());
        Thread run = new Thread(login);
        run.setDaemon(true);
        run.start();
        // A completed request without a session id shows the failure was reported instead of
        // waited out.
        assertNull(((Map<String, String>) login.get(30, TimeUnit.SECONDS).getModelAndView().getModel().get("map")).get("sessionId"));
    }

    @Test
    public void sessionIdOpensTheSessionOnce() throws Exception {
        String id = sessionId("tide-tables");
        // The first use opens a session and uses up the id, so the second use finds none and
        // fails.
        mvc.perform(get("/session-login.htm").param("sessionId", id));
        MvcResult again = mvc.perform(get("/session-login.htm").param("sessionId", id)).andReturn();
        assertEquals("error", again.getModelAndView().getViewName());
        assertEquals("error.invalid-login-from-studio", ((LASException) again.getResolvedException()).getErrorCode());
    }

    @Test
    public void logoutEndsTheLoginAndLandsOnAPageOfLas() throws Exception {
        MockHttpSession session = signIn();
        // The redirect target must answer 200 from this app; afterwards, the same HTTP session no
        // longer counts as a login.
        String to = mvc.perform(get("/logout.htm").session(session)).andReturn().getResponse().getRedirectedUrl();
        assertEquals(200, mvc.perform(get(to)).andReturn().getResponse().getStatus());
        MvcResult r = mvc.perform(get("/schedule-task.htm").session(session)).andReturn();
        assertEquals("error.invalid-login", ((LASException) r.getResolvedException()).getErrorCode());
    }

    @Test
    public void webadminAccountIsAUserOfTheSignInFile() throws Exception {
        WebServiceClientRealm realm = new WebServiceClientRealm();
        realm.setRestTemplate(new RestTemplate());
        realm.setHttpClientFactory(new LunaSecurityHttpClientFactory());
        realm.setAuthenticationWebServiceURL("http://" + userServer + "/security/authenticate");
        realm.setUserInfoWebServiceURL("http://" + userServer + "/security/userinfo");
        realm.setAuthUsername("system");
        realm.setAuthPassword("system-secret");
        assertNotNull(realm.getAuthenticationInfo(new UsernamePasswordToken(webadmin.getAuthUsername(), webadmin.getAuthPassword())));
    }

    @Test
    public void scheduleFormNeedsALogin() throws Exception {
        // Without a session, the form is refused with the same code that the logout test expects.
        MvcResult r = mvc.perform(get("/schedule-task.htm")).andReturn();
        assertEquals("error.invalid-login", ((LASException) r.getResolvedException()).getErrorCode());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void scheduleRescheduleAndDeleteATask() throws Exception {
        MockHttpSession session = signIn();
        MvcResult form = mvc.perform(get("/schedule-task.htm").session(session)).andReturn();
        assertEquals("schedule-task", form.getModelAndView().getViewName());
        // The first field is Title, and the user server's group list includes Curators.
        assertEquals("Title", ((List<Field>) form.getModelAndView().getModel().get("fieldList")).get(0).getFieldName());
        assertTrue(((List<String>) form.getModelAndView().getModel().get("userGroupList")).contains("Curators"));

        // An empty theme sends the form back with status 200 and the "required.theme" error in its
        // model, and nothing is scheduled.
        MvcResult missing = mvc.perform(schedule(session, "")).andReturn();
        assertEquals("schedule-task", missing.getModelAndView().getViewName());
        assertTrue(missing.getResponse().getStatus() == 200
            && missing.getModelAndView().getModel().toString().contains("required.theme"));

        MvcResult done = mvc.perform(schedule(session, "sea")).andReturn();
        Map<String, Object> map = (Map<String, Object>) done.getModelAndView().getModel().get("map");
        assertEquals(Boolean.TRUE, map.get("scheduled"));
        String name = ((SchedulerInformation) map.get("schedulerInformation")).getTaskName();
        // Both the Quartz job, in group "jobGroup-<name>", and the stored cron expression are
        // checked.
        assertNotNull(scheduler.getJobDetail(name, "jobGroup-" + name));
        assertEquals("0 30 2 ? * 2,4", taskRow(name)[0]);

        MvcResult shown = mvc.perform(get("/reschedule-task.htm").param("taskName", name).session(session)).andReturn();
        SchedulerInformation si = (SchedulerInformation) shown.getModelAndView().getModel().get("schedulerInformation");
        assertEquals("sea", si.getTheme());
        assertEquals(SchedulerInformation.TaskType.ARCHIVER, si.getTaskType());
        // Rescheduling as monthly: dayOfMonth -1 becomes "L" and months 1 and 7 become "1,7", with
        // "?" for the day of week, giving "0 15 5 L 1,7 ?".
        mvc.perform(post("/reschedule-task.htm").param("taskName", name).session(session).param("taskType", "ARCHIVER")
            .param("_summaryFields", "1").param("_whoFields", "1").param("_whatFields", "1").param("_whereFields", "1")
            .param("hours", "5").param("minutes", "15").param("weekly", "false").param("dayOfMonth", "-1").param("month", "1", "7"));
        assertEquals("0 15 5 L 1,7 ?", taskRow(name)[0]);

        MvcResult deleted = mvc.perform(get("/delete-task.htm").param("taskName", name).session(session)).andReturn();
        assertEquals("task-deleted", deleted.getModelAndView().getViewName());
        // Deletion removes the Quartz job but keeps the TASKS row, whose status becomes "deleted".
        assertNull(scheduler.getJobDetail(name, "jobGroup-" + name));
        assertEquals("deleted", taskRow(name)[1]);
        assertEquals(3L, taskRow(name)[2]);
        DBUtil.beginTransaction();
        // The row is removed directly with SQL because deleting through the app keeps it.
        DBUtil.getCurrentSession().createSQLQuery("delete from TASKS where NAME = :n").setParameter("n", name).executeUpdate();
        DBUtil.commitTransaction();
    }
}
