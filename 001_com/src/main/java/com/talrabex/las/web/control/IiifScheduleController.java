/*
 * Serves the IIIF task admin pages: it schedules, reschedules, runs and deletes crawl tasks, lists
 * them, returns a task's logs as JSON, reads collection info from an activity stream URL and
 * proxies a remote JSON document. Tasks and shared collections are linked only by their URI
 * string. Task lookups, last-crawl resets, permission purges and the list's last-run times all
 * match on it. Task state lives behind the scheduler and query services, and the handlers only
 * build or load an IiifSchedulerInfo and pass it on. Before a task is run or deleted, its name is
 * checked against the task lock so that an executing task is left alone.
 */
package com.talrabex.las.web.control;

import com.talrabex.las.LASException;
import com.talrabex.las.command.SchedulerInformation;
import com.talrabex.las.insight.collection.CollectionAccess;
import com.talrabex.las.security.LASLogin;
import com.talrabex.las.security.Login;
import com.talrabex.las.service.AuthenticationService;
import com.talrabex.las.util.ExceptionUtil;
import com.talrabex.las.web.servlet.view.SimpleJsonView;
import com.talrabex.webadmin.distribution.PermissionSetupRequester;
import com.selmevia.insight.core.dao.MediaCollectionDao;
import com.selmevia.insight.core.dao.jdbc.JdbcCollectionDao;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.SharedExtendedCollectionProperties;
import com.selmevia.insight.core.domain.SharedMediaCollection;
import com.selmevia.insight.core.domain.logic.Maintainable;
import com.selmevia.insight.core.utils.IiifUtils;
import com.selmevia.publisher.common.dao.MediaDAO;
import com.selmevia.publisher.distribution.IiifSchedulerInfo;
import com.selmevia.publisher.distribution.quartz.IiifQuartzQueryService;
import com.selmevia.publisher.distribution.quartz.IiifQuartzSchedulerService;
import com.selmevia.publisher.distribution.task.AbstractIiifTask;
import com.selmevia.publisher.distribution.task.IiifTask;
import com.selmevia.publisher.distribution.task.IiifTaskLog;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class IiifScheduleController {

    protected final Log logger = LogFactory.getLog(getClass());

    @Autowired
    protected IiifQuartzSchedulerService iiifSchedulerService;

    //setter
    protected AuthenticationService authenticationService = null;

    /**
     * Injected through setQueryService; the schedule, run, delete, list and log handlers and
     * formBackingObject all read tasks through it.
     */
    protected IiifQuartzQueryService queryService = null;

    @Autowired
    protected MediaCollectionDao mediaCollectionDao;

    @Autowired
    protected MediaDAO publicMediaDAO;

   @Autowired
   protected PermissionSetupRequester permissionSetupRequester;

    /**
     * Treats a missing or non-numeric id as a new task and any parsed id as a reschedule of that
     * task. Success redirects to the task list. A new task whose URI already has a task gets a 406
     * JSON error written directly. Other failures go to the error view.
     */
    @RequestMapping("/iiif/schedule-iiif-task.htm")
    public ModelAndView handleScheduleTask(HttpServletRequest request, HttpServletResponse response) throws Exception {
        IiifSchedulerInfo schedulerInformation = new IiifSchedulerInfo();

        String cronExp = request.getParameter("cronExp");
        String uri = request.getParameter("url");
        // parseBoolean gives false for a missing parameter or any text other than "true" in any
        // case, so the weekly flag is off unless asked for.
        boolean isWeekly = Boolean.parseBoolean(request.getParameter("isWeekly"));

        String colName = request.getParameter("colName");
        String colType = request.getParameter("colType");
        String instName = request.getParameter("institution");
        String taskType  = request.getParameter("taskType");

        // -1 is only a placeholder: it is replaced either by the parsed id or, for a new task, by
        // the derived id below.
        long taskId = -1;
        boolean isNew = false;
        ModelAndView mav = new ModelAndView();
        try {
            // Long.parseLong(null) also throws NumberFormatException, so an absent id counts as a
            // new task just like a malformed one.
            taskId = Long.parseLong(request.getParameter("id"));
        } catch (NumberFormatException e) {
            isNew = true;
            logger.info("No existing task ID provided. Assuming new task.");
        }
        // This check sits outside the try below, so an exception it raises is not turned into the
        // error view and leaves the handler instead.
        if(colName != null && colName.length() > 100){
            ExceptionUtil.throwLASException("error.collection-name-too-long");
        }


        try {

            if (isNew) {
                // New ids follow the latest task: if its id is 41 the new task gets 42, and with
                // no latest task, or one without an id, numbering starts at 1.
                IiifSchedulerInfo lastSchedulerInformation = queryService
                        .getLatestPublishingSchedulerInformation(null, -1L, null);

                if (lastSchedulerInformation != null && lastSchedulerInformation.getTaskId() != null) {
                    taskId = lastSchedulerInformation.getTaskId() + 1;
                } else {
                    taskId = 1;
                }
                logger.debug("Setting task ID to: " + taskId);
            }
            String jobName = null;
            // Blank or missing optional parameters leave the matching field unset instead of
            // storing an empty string.
            if (StringUtils.isNotBlank(colName)) {
                schedulerInformation.setCollectionName(colName);
            }

            if (StringUtils.isNotBlank(instName)) {
                schedulerInformation.setInstitutionName(instName);
            }

            if (StringUtils.isNotBlank(colType)) {
                schedulerInformation.setCollectionType(colType);
            }

            if (StringUtils.isNotBlank(taskType)) {
                schedulerInformation.setTaskType(taskType);
            }

            // The URI is set even when the parameter is missing, so null reaches the duplicate
            // check and the scheduler as is.
            schedulerInformation.setUri(uri);
            // A task's name need not be its id: with id= the scheduler service finds the name by the id.
            schedulerInformation.setTaskName(isNew ? String.valueOf(taskId) : null);
            schedulerInformation.setWeekly(isWeekly);
            schedulerInformation.setCronExpression(cronExp);
            // For a new task this is the derived id, for a reschedule the id from the request.
            schedulerInformation.setTaskId(taskId);

            if (isNew) {
                // Only new tasks are checked for an existing task with the same URI; a reschedule
                // keeps its entry whatever the URI.
                logger.debug("Check if task already exist: " + uri);
                List<IiifTask> tasks = queryService
                        .getScheduledTaskByUri(null, null, uri, true);
                // A null or empty result means no duplicate, so scheduling goes ahead.
                if (tasks != null && tasks.size() > 0) {
                    response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
                    SimpleJsonView view = new SimpleJsonView();
                    HashMap<String, String> data = new HashMap<>();
                    data.put("error", "This Shared Collections Task already exists.");
                    view.renderJson(data, request, response);
                    logger.error("Task already exists for: " + uri);
                    // Returning null tells Spring MVC the response is already written, so no view
                    // is resolved after the JSON error.
                    return null;
                }
            }
            if (isNew) {
                jobName = iiifSchedulerService.schedule(schedulerInformation);
            } else {
                jobName = iiifSchedulerService.reschedule(schedulerInformation);
            }

            // The message is a simple value, so Spring's redirect view by default appends it as a
            // query parameter of the list URL.
            mav.setViewName("redirect:/iiif/list-tasks.htm");
            mav.addObject("message", "Task scheduled successfully.");

            return mav;
        } catch (LASException e) {
            logger.error("LASException during delete-iiif-task", e);
            // LASException messages reach the page unchanged, while other exceptions show the
            // fixed text below and keep their own message in the log and the exception attribute.
            mav.setViewName("error");
            mav.addObject("exception", e);
            mav.addObject("errorMessage", e.getMessage());
        } catch (Exception e) {
            // Log any other unexpected exceptions
            logger.error("Unexpected error during schedule-iiif-task: " + e.getMessage(), e);
            mav.setViewName("error");
            mav.addObject("exception", e);
            mav.addObject("errorMessage", "An unexpected error occurred while scheduling the task.");
        }
        return mav;
    }


    /**
     * Finds the public collection whose shared properties carry the given URI, clears its last
     * crawl and last processed times, saves it and deletes that collection's public media by
     * collection id. A blank or unmatched uri changes nothing. Either way a JSON string is written
     * and null is returned.
     */
    @RequestMapping("/iiif/reset-last-crawl.htm")
    public ModelAndView handleResetLastCrawl(HttpServletRequest request, HttpServletResponse response) throws Exception {

        String uri = request.getParameter("uri");
        String taskId = request.getParameter("taskId");
        if(StringUtils.isNotBlank(uri)) {
            List<MediaCollection> mcs = mediaCollectionDao.getPublicMediaCollections();
            for (MediaCollection mc: mcs) {
                // The cast requires every public collection to carry
                // SharedExtendedCollectionProperties; any other kind throws ClassCastException out
                // of the handler.
                SharedExtendedCollectionProperties props = (SharedExtendedCollectionProperties) mc.getExtendedCollectionProperties();
                if(StringUtils.equals(props.getUri(), uri)) {
                    props.setLastCrawl(null);
                    props.setLastProcessed(null);
                    // The cleared timestamps are saved before the media rows are removed.
                    mediaCollectionDao.saveMediaCollection(mc);
                    publicMediaDAO.deleteByCollectionId(mc.getId());
                    // Only the first collection with that URI is reset.
                    break;
                }
            }
        }
        SimpleJsonView view = new SimpleJsonView();
        view.renderJson("Sucess", request, response);
        return null;
    }


    /**
     * Starts an existing task at once. It loads the task's stored scheduler information by id,
     * refuses while the task's lock is in use, marks the information to run immediately and hands
     * it to the scheduler service.
     */
    @RequestMapping("/iiif/run-iiif-task.htm")
    public ModelAndView handleRunTask(HttpServletRequest request, HttpServletResponse response) throws Exception {

        IiifSchedulerInfo schedulerInformation = null;
        ModelAndView mav = new ModelAndView();


        long taskId = -1;
        try {
            // Unlike scheduling, a missing or non-numeric id is an error here, handled by the
            // NumberFormatException branch below.
            taskId = Long.parseLong(request.getParameter("id"));

            // An id of 0 or below skips the lookup, so the information stays null and the task is
            // reported as nonexistent.
            if (taskId > 0) {
                schedulerInformation = queryService.getTaskSchedulerInformation(taskId);
            }


            if (schedulerInformation == null) {
                ExceptionUtil.throwLASException("error.specified-job-does-not-exist-for-reschedule");
            }

            String taskName = schedulerInformation.getTaskName();
            // The lock is keyed by task name, so the name must come from the stored information
            // and not from the request.
            if (AbstractIiifTask.isTaskLockUsed(taskName)) {
                ExceptionUtil.throwLASException("error.cannot-reschedule-or-delete-task-while-executing");
            }

            schedulerInformation.setRunScheduledTaskImmediately(true);
            String jobName = "";
            if (taskId < 0) {
                jobName = iiifSchedulerService.schedule(schedulerInformation);
            } else {
                jobName = iiifSchedulerService.reschedule(schedulerInformation);
            }

            mav.setViewName("redirect:/iiif/list-tasks.htm");
            mav.addObject("message", "Task started successfully.");

            return mav;
        } catch (NumberFormatException e) {
            logger.info("No existing task ID provided. Assuming new task.");
            // The parse exception's own message is shown on the error page.
            mav.setViewName("error");
            mav.addObject("exception", e);
            mav.addObject("errorMessage", e.getMessage());
            return mav;
        } catch (LASException e) {
            logger.error("LASException during run-iiif-task", e);
            mav.setViewName("error");
            mav.addObject("exception", e);
            mav.addObject("errorMessage", e.getMessage());
        } catch (Exception e) {
            logger.error("Unexpected error during run-iiif-task", e);
            mav.setViewName("error");
            mav.addObject("exception", e);
            mav.addObject("errorMessage", "An unexpected error occurred while deleting the task.");
        }
        return mav;
    }

    /**
     * Removes a task's schedule. When a shared collection exists for the task's URI and the
     * permission requester can log in, it also asks for that collection's permission and
     * category-collection purges. Success redirects to the task list and failures go to the error
     * view.
     */
    @RequestMapping("/iiif/delete-iiif-task.htm")
    public ModelAndView handleDeleteTask(HttpServletRequest request) throws Exception {
        long taskId = -1;
        IiifSchedulerInfo schedulerInformation = null;
        ModelAndView mav = new ModelAndView();
        try {
            String idParam = request.getParameter("id");
            // A blank id fails with a readable message instead of a parse error from
            // Long.parseLong.
            if (idParam == null || idParam.trim().isEmpty()) {
                throw new LASException("Missing task ID parameter.");
            }
            // Parse the task ID
            taskId = Long.parseLong(idParam);
            // A non-numeric id throws NumberFormatException, which lands in the generic branch
            // with the fixed error text.
            schedulerInformation = queryService.getTaskSchedulerInformation(taskId);

            if (schedulerInformation == null) {
                ExceptionUtil.throwLASException("error.specified-job-does-not-exist-for-delete");
            }
            // Check if a lock is used for the task
            String taskName = schedulerInformation.getTaskName();
            if (AbstractIiifTask.isTaskLockUsed(taskName)) {
                ExceptionUtil.throwLASException("error.cannot-reschedule-or-delete-task-while-executing");
            }
            // Attempt to delete the schedule
            boolean deleted = iiifSchedulerService.deleteSchedule(schedulerInformation);

            // A false return from the scheduler service is turned into an error, so the purges
            // below only follow a confirmed deletion.
            if (!deleted) {
                ExceptionUtil.throwLASException("error.unable-to-delete-task");
            }

            // The collection is looked up by the URI of the just-deleted task. If there is none,
            // or the login fails, the deletion still stands and the page reports success.
            SharedMediaCollection smc = mediaCollectionDao.getSharedCollection(schedulerInformation.getUri());
            // The && short-circuits, so no login is attempted when no collection matches, and both
            // purge requests need a successful login.
            if (smc != null && permissionSetupRequester.login()) {
                permissionSetupRequester.requestPermissionPurge(smc);
                permissionSetupRequester.requestCategoryCollectionPurge(smc);
            }

            mav.setViewName("redirect:/iiif/list-tasks.htm");
            mav.addObject("message", "Task deleted successfully.");

            return mav;
        } catch (LASException e) {
            logger.error("LASException during delete-iiif-task", e);
            mav.setViewName("error");
            mav.addObject("exception", e);
            mav.addObject("errorMessage", e.getMessage());
        } catch (Exception e) {
            logger.error("Unexpected error during delete-iiif-task", e);
            mav.setViewName("error");
            mav.addObject("exception", e);
            mav.addObject("errorMessage", "An unexpected error occurred while deleting the task.");
        }
        return mav;
    }


    /**
     * Builds the task list view from the query service's tasks. Each task with a public collection
     * of the same URI gets that collection's last crawl time as its last run time. The view also
     * receives a map from URI to collection.
     */
    @RequestMapping("/iiif/list-tasks.htm")
    public ModelAndView handleListTasks(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ModelAndView mv = new ModelAndView("iiifTaskList");
        List<IiifTask> taskList = queryService.getScheduledTaskList(0, 3000, true);
        Map<String, MediaCollection> collectionMap = new HashMap<>();
        // The cast requires the injected DAO to implement Maintainable; otherwise the list page
        // fails with ClassCastException.
        Maintainable m = (Maintainable)mediaCollectionDao;
        m.startMaintenance();
        m.endMaintenance();
        List<MediaCollection> mcs = mediaCollectionDao.getPublicMediaCollections();
        Map<String, SharedExtendedCollectionProperties> uriPropMap = new HashMap<>();
        // If two public collections share a URI, the later one overwrites the earlier in both
        // maps.
        for (MediaCollection mc: mcs) {
            SharedExtendedCollectionProperties props = (SharedExtendedCollectionProperties) mc.getExtendedCollectionProperties();
            uriPropMap.put(props.getUri(), props);
            collectionMap.put(props.getUri(), mc);
        }

        for (IiifTask task: taskList) {
            // Tasks without a matching collection keep whatever last run time they already had.
            if(uriPropMap.containsKey(task.getUri())) {
                SharedExtendedCollectionProperties prop = uriPropMap.get(task.getUri());
                task.setLastRunTime(prop.getLastCrawl());
            }
        }
        mv.addObject("collectionMap", collectionMap);
        mv.addObject("taskList", taskList);

        return mv;
    }

    /**
     * Writes a task's logs as a JSON array of objects holding id, end time as text, result and
     * notes, and returns null because the response is already written.
     */
    @RequestMapping("/iiif/list-task-logs.htm")
    public ModelAndView handleListTaskLogs(HttpServletRequest request, HttpServletResponse response) throws Exception {

        long taskId = -1;
        try {
            // A missing or bad id leaves -1, which is passed to the query unchanged.
            taskId = Long.parseLong(request.getParameter("id"));
        } catch (NumberFormatException e) {
            logger.info("No existing task ID provided. Assuming new task.");
        }

        List<IiifTaskLog> taskLogList = queryService.getTaskLogList(null,50, null, taskId, "id", false);
        List<Object> toReturn = new ArrayList<>();
        for (IiifTaskLog l : taskLogList) {
            Map<String,Object> g = new HashMap<>();
            g.put("id", l.getId());
            // Each log needs an end time; a null one makes toString throw and the whole request
            // fail.
            g.put("time", l.getEndTime().toString());
            g.put("result",l.getResult());
            g.put("notes", l.getNotes());
            toReturn.add(g);

        }

        SimpleJsonView view = new SimpleJsonView();
        view.renderJson(toReturn, request, response);
        return null;

    }

    /**
     * Reads collection info from the activityStreamUrl parameter and writes it as JSON. A
     * NullPointerException answers 500 with an empty JSON object. Any other failure answers 500
     * without a body written here. For example, a missing parameter makes new URL(null) throw
     * MalformedURLException, which takes that second path.
     */
    @RequestMapping("/iiif/collection-info.htm")
    public ModelAndView handleCollectionInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String url = request.getParameter("activityStreamUrl");
        SimpleJsonView view = new SimpleJsonView();
        try {
            Map info = IiifUtils.getCollectionInfoFromUrl(new URL(url));
            view.renderJson(info, request, response);
        } catch (NullPointerException e) {
            logger.info("Not a valid activity stream");
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            view.renderJson(new HashMap<String, String>(), request, response);
        } catch (Exception e) {
            logger.error("Could not obtain collection info", e);
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        return null;
    }

    /**
     * Returns a new scheduler info. When the session holds a Login, it asks for the latest
     * scheduler information for the login's institution, collection and vc ids, marks the form as
     * having the same task already scheduled if one is found, and blanks the URI. getSession(true)
     * creates a session when none exists.
     */
    protected Object formBackingObject(HttpServletRequest request) throws Exception {
        IiifSchedulerInfo schedulerInformation = new IiifSchedulerInfo();

        Object obj = request.getSession(true).getAttribute("login");

        if (obj != null && obj instanceof Login) {
            Login login = (Login)obj;
            IiifSchedulerInfo latestSchedulerInformation = queryService
                    .getLatestPublishingSchedulerInformation(
                            login.getInstitutionId(),
                            login.getCollectionId(),
                            login.getVcId());

            if (latestSchedulerInformation != null) {
                schedulerInformation.setSameTaskAlreadyScheduled(true);
            }
            schedulerInformation.setUri("");
        }

        return schedulerInformation;
    }

    /**
     * When the session has a login, it validates it through validateScheduleChangeAccess with a
     * freshly made SchedulerInformation, so any unset fields there fall back to the login's own
     * values. It then exposes the session's collectionName and the validated login's session id.
     * With no login the map stays empty.
     */
    protected Map<String, Object> referenceData(HttpServletRequest request) throws Exception {

        Map<String, Object> referenceData = new HashMap<String, Object>();

        Object obj = request.getSession(true).getAttribute("login");
        Login login = null;
        if (obj != null) {
            // Unlike formBackingObject, there is no instanceof check here, so a non-Login value
            // under "login" throws ClassCastException.
            login = (Login)obj;
            CollectionAccess collectionAccess = login.getCollectionAccess();
            SchedulerInformation si = new SchedulerInformation();

            Login loginForReschedule = validateScheduleChangeAccess(authenticationService, login, si);

            Object cNameObj = request.getSession().getAttribute("collectionName");
            String collectionName = (cNameObj != null ? (String)cNameObj : null);
            logger.debug("collectionName: " +collectionName);
            referenceData.put("collectionName", collectionName);
            // The session id comes from the login built for validation, not from the session's own
            // login object.
            referenceData.put("sessionId", loginForReschedule.getSessionId());

        }

        return referenceData;
    }

    /**
     * Copies the session login's user name, password and server address into the scheduler info.
     * Before that, it requires the info's server address to equal the login's and the login's
     * collection access to cover the info's institution, collection and vc; otherwise it raises
     * error.relogin-required. A null server address in the info always fails the check.
     */
    protected void populateLoginInformation(Login login, SchedulerInformation schedulerInformation) throws LASException {
        String userServerAddress = schedulerInformation.getUserServerAddress();
        String institutionId = schedulerInformation.getInstitutionId();
        long collectionId = schedulerInformation.getCollectionId();
        String vcId = schedulerInformation.getVcId();

        if (userServerAddress == null || !userServerAddress.equals(
                login.getUserServerAddress()) ||
                !login.getCollectionAccess().hasCollection(
                        institutionId, collectionId, vcId)) {
            ExceptionUtil.throwLASException("error.relogin-required");
        }

        schedulerInformation.setUserName(login.getUserName());
        schedulerInformation.setPassword(login.getPassword());
        schedulerInformation.setUserServerAddress(login.getUserServerAddress());
    }

    /**
     * Passes only when a login exists, has collection access and that access allows managing
     * users. A null login or a null access both count as lacking permission.
     */
    protected void verifyUserAccountPermission(SchedulerInformation schedulerInformation, Login login) throws LASException {
        boolean userCanManageUsers = false;
        CollectionAccess cAccess = null;

        if (login != null) {
            cAccess = login.getCollectionAccess();
            if (cAccess != null) {
                userCanManageUsers = cAccess.userCanManageUsers();
            }
        }

        if (!userCanManageUsers) {
            ExceptionUtil.throwLASException("error.need-user-account-manage-permission");
        }
    }


    /**
     * Proxies a GET on the URI and streams the remote body into the servlet response. The status
     * is set to 200 first and replaced by the remote status when an HTTP error status comes back,
     * or by 502 on any other failure.
     */
    private void processRequest(URI uri, HttpServletResponse response)
    {
        RestTemplate restTemplate = new RestTemplate();
        response.setStatus(HttpStatus.OK.value());

        try{
            // toASCIIString percent-encodes any non-ASCII characters, so the URI is rebuilt in a
            // form that is safe to send.
            restTemplate.execute(new URI(uri.toASCIIString()),
            HttpMethod.GET,
            requestCallback -> {
            },
                    responseExtractor -> {

                        // The body is copied straight to the client as it is read and is never
                        // held in memory as a whole.
                        IOUtils.copy(responseExtractor.getBody(), response.getOutputStream());
                        return null;
                    });
        }
        catch (HttpStatusCodeException e) {
            String errorpayload = e.getResponseBodyAsString();
            System.out.println(errorpayload);
            e.printStackTrace();
            response.setStatus(e.getStatusCode().value());
        } catch (Exception e) {
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_BAD_GATEWAY);
        }
    }


    /**
     * Builds a new login from the session login's credentials and address. Server address,
     * institution, collection and vc come from the scheduler info when set and from the login
     * otherwise. The login is validated through the authentication service and returned, and only
     * after validation succeeds are the credentials copied into the scheduler info.
     */
    public static Login validateScheduleChangeAccess(AuthenticationService authenticationService, Login login, SchedulerInformation schedulerInformation) throws LASException {

        String userName = login.getUserName();
        String password = login.getPassword();
        String userAddress = login.getUserAddress();
        String userServerAddress = schedulerInformation.getUserServerAddress();
        if (userServerAddress == null) {
            userServerAddress = login.getUserServerAddress();
        }
        String institutionId = schedulerInformation.getInstitutionId();
        if (institutionId == null) {
            institutionId = login.getInstitutionId();
        }
        long collectionId = schedulerInformation.getCollectionId();
        // Ids below 1 count as unset; an info collection id of 0 or -1 takes the login's
        // collection id instead.
        if (collectionId < 1L) {
            collectionId = login.getCollectionId();
        }
        String vcId = schedulerInformation.getVcId();
        if (vcId == null) {
            vcId = login.getVcId();
        }

        // Verify user for the selected collection
        // by just calling the validate for the complete schedule with
        // specified institution id and collection id
        Login loginForReschedule = new LASLogin(userName, password);
        loginForReschedule.setInstitutionId(institutionId);
        loginForReschedule.setUserAddress(userAddress);
        loginForReschedule.setUserServerAddress(userServerAddress);
        loginForReschedule.setCollectionId(collectionId);
        loginForReschedule.setVcId(vcId);
        // If validate throws, the credentials are never copied into the scheduler info.
        authenticationService.validate(loginForReschedule);

        schedulerInformation.setUserName(userName);
        schedulerInformation.setPassword(password);

        return loginForReschedule;
    }


    /**
     * Proxies the JSON found at the uri parameter back to the caller as UTF-8 JSON with an
     * any-origin CORS header. A blank uri writes nothing and leaves the default response.
     */
    @RequestMapping("/iiif/json.htm")
    public void getJson(HttpServletRequest request, HttpServletResponse response)
    {
        String uri = request.getParameter("uri");
        if(StringUtils.isNotBlank(uri)) {
            try {
                response.setCharacterEncoding("UTF-8");
                // The headers are set before processRequest writes any body bytes, since headers
                // cannot change once the response is committed.
                response.setContentType(MediaType.APPLICATION_JSON.toString());
                response.setHeader("Access-Control-Allow-Origin", "*");

                // A malformed uri throws URISyntaxException after the headers are set, so the
                // client gets them with the default status and no body.
                processRequest(new URI(uri), response);
                // The stream is flushed and closed only after the whole remote body has been
                // copied.
                response.getOutputStream().flush();
                response.getOutputStream().close();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This setter is the only assignment of authenticationService, which referenceData needs when
     * a login is present.
     */
    public void setAuthenticationService(AuthenticationService theAuthenticationService) {
        this.authenticationService = theAuthenticationService;
    }

    public AuthenticationService getAuthenticationService() {
        return authenticationService;
    }

    public IiifQuartzQueryService getQueryService() {
        return queryService;
    }

    /**
     * The qualifier selects the bean named iiifQueryService when more than one query service bean
     * exists.
     */
    @Autowired
    public void setQueryService(@Qualifier("iiifQueryService") IiifQuartzQueryService queryService) {
        this.queryService = queryService;
    }

    public IiifQuartzSchedulerService getIiifSchedulerService() {
        return iiifSchedulerService;
    }

    public void setIiifSchedulerService(IiifQuartzSchedulerService iiifSchedulerService) {
        this.iiifSchedulerService = iiifSchedulerService;
    }

    /**
     * Only the JDBC implementation is accepted here, while the field itself is typed by the
     * interface.
     */
    public void setMediaCollectionDao(JdbcCollectionDao mediaCollectionDao) { this.mediaCollectionDao = mediaCollectionDao; }

    public void setPermissionSetupRequester(PermissionSetupRequester permissionSetupRequester) {
        this.permissionSetupRequester = permissionSetupRequester;
    }

    public void setPublicMediaDAO(MediaDAO publicMediaDAO) { this.publicMediaDAO = publicMediaDAO; }

}
