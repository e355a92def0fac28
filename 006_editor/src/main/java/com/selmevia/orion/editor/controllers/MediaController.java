/*
 * Serves the editor's media pages and JSON endpoints. These cover the thumbnail listing with its
 * search and bulk actions, the single and group media editors, metadata and supplemental-file
 * reads and writes, copy and move between collections, custom reference thumbnails, annotations
 * and image analysis. Most handlers get the user and collection from controllerHelper, then load a
 * media's draft or committed copy through inscribe, often trying the draft first. After status
 * changes and deletions they call commitIndex so searches see the change. Detail JSON, NDJSON
 * export and bulk patching go to MediaDetailsService, and copying and moving go through
 * MediaServiceFacade. Permission checks ask the current Shiro subject for strings of the form
 * action:type:collectionId.
 */
package com.selmevia.orion.editor.controllers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.selmevia.inscribe.domain.AnnotationObj;
import com.selmevia.inscribe.domain.CloudStorageProperty;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Filter;
import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.Label;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.domain.MediaBatchElementConstants;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaBatchService;
import com.selmevia.inscribe.service.MediaFilterService;
import com.selmevia.insight.core.domain.Annotation;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.AltTextField;
import com.selmevia.orion.editor.domain.ImageAnalysis;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.InscribeMediaSearchResult;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Project;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.BookTranscriptionServiceApi;
import com.selmevia.orion.editor.domain.service.GoogleVisionService;
import com.selmevia.orion.editor.domain.service.MediaDetailsService;
import com.selmevia.orion.editor.domain.service.ProjectEditor;
import com.selmevia.orion.editor.lucene.SolrRepositorySearcher;
import com.selmevia.orion.editor.media.MediaImporter;
import com.selmevia.orion.editor.media.MediaServiceFacade;
import com.selmevia.orion.editor.support.CollectionTools;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;
import com.selmevia.orion.editor.views.JsonView;
import com.selmevia.orion.editor.web.MessageManager;
import com.selmevia.orion.editor.web.PagedResults;
import com.selmevia.orion.editor.web.ParameterManager;
import com.selmevia.orion.editor.web.SessionManager;
import com.selmevia.orion.editor.web.WebMessageManager;
import com.selmevia.publisher.distribution.exporter.AnnotationExporter;
import com.selmevia.security.permission.PermissionManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

@Controller
@RequestMapping("**/media")
public class MediaController extends CollectionAwareMultiActionController {

    /**
     * Supplies the project media id lists that get turns into include and exclude index filters.
     * Each entry starts with a dash, which get strips with substring(1) before building the
     * collection media id.
     */
    @Autowired
    private ProjectEditor projectEditor;

    /**
     * Scratch directory where each upload is first written under its base file name, before the
     * file manager stores it and the code switches to the stored full path. Defaults to /tmp when
     * the property is absent.
     */
    @Value("${media.mediaUploadDir:/tmp}")
    private String mediaUploadDir;

    /**
     * Bound from the media.view property; the placeholder gives no default value.
     */
    @Value("${media.view}")
    private String view;

    /**
     * Exposed to the thumbnail and media editor views as the {@code aiBookEnabled} flag.
     */
    @Value("${ai.book.enabled:false}")
    private boolean aiBookEnabled;

    /**
     * Stays null until the autowired setter runs; buildImageAnalysis skips the analysis step and
     * returns no annotations while it is null.
     */
    private GoogleVisionService googleVisionService = null;
    /**
     * Set by the autowired setter; publishAnnotation logs in through it before each export.
     */
    private AnnotationExporter annotationExporter = null;

    private static final Logger logger = Logger.getLogger(MediaController.class);
    /**
     * Field names may contain only letters, digits, space, underscore, dot, hyphen, colon, slash
     * and parentheses. isValidMediaFieldKey also requires at least one letter or digit.
     */
    private static final Pattern MEDIA_FIELD_KEY_ALLOWLIST = Pattern.compile("^[A-Za-z0-9 _\\.\\-:/()]+$");

    /**
     * Builds, exports and saves the media detail JSON used by the media endpoints.
     */
    @Autowired
    private MediaDetailsService mediaDetailsService;

    /**
     * Book-transcription client, passed on when media is copied or moved between collections.
     */
    @Autowired
    private BookTranscriptionServiceApi bookTranscriptionService;

    /**
     * Renders the thumbnail page in three stages. First it applies the action named by actionReq
     * to the activeIds: commit, revert, delete, or a status change for any other value. Then it
     * takes media from one source: a batch, a query, filter or facet search, or the contents of a
     * label. Finally it marks starred items and adds paging, upload-format and AI flags. A
     * successful delete returns null, and a collection id that does not resolve redirects to the
     * default listing.
     */
    @RequestMapping(value = "/get")
    public ModelAndView get(HttpServletRequest request, HttpServletResponse resp) throws Exception {
        logger.info("Inside get media list");
        // We need to know whether user has permissions
        User user = controllerHelper.getUser(request);

        String idString = controllerHelper.getCollectionIdString(request);
        // Only an explicit collection id string is checked here. If it names no collection, the
        // browser is redirected instead of rendering the page with that id.
        if (idString != null) {
            Collection collection = inscribe.getCollectionById(new LunaCollectionId(idString));
            if (collection == null) { // Incoming collection could be invalid - redirect to the default listing
                return new ModelAndView("redirect:/e/media/get");
            }
        }
        ModelAndView mv = new ModelAndView("thumbnailView");
        controllerHelper.populateModelForUserSettings(request, mv);
        controllerHelper.populateModelForPermissions(request, mv);
        // True only for an id that is valid and names a real collection. A null or invalid id
        // leaves it false, which later adds the project exclude filter to searches.
        boolean isValidLunaCollection = false;
        // Page offset defaults to 0 when absent; page size comes from the session.
        int pageOffset = ParameterManager.getPageOffset(request, 0);
        int pageSize = SessionManager.getPageSize(request);

        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        // Determine is Valid only from Drawer's Namespace Object method
        if (lunaCollectionId != null && lunaCollectionId.isValid())
            isValidLunaCollection = lunaCollectionId.isValidCollection();

        mv.addObject("isValidCollection", isValidLunaCollection);
        if (lunaCollectionId != null)
            mv.addObject("lunaCollectionId", lunaCollectionId);

        String batchId = request.getParameter("batchId");

        String filterId = request.getParameter("filterId");
        String[] selectedIds = request.getParameterValues("activeIds");
        String actionType = request.getParameter("actionReq");

        int labelId = 0;
        SessionManager.clearUserNavigationParams(request);

        // Zero means no label. A non-empty labelId must be numeric, or parseInt throws and the
        // request fails.
        if (request.getParameter("labelId") != null && StringUtils.isNotEmpty(request.getParameter("labelId"))) {
            labelId = Integer.parseInt(request.getParameter("labelId"));
        }

        // Actions run before the search, so the listing built below already reflects commits,
        // reverts and status changes.
        if (actionType != null) {
            if (actionType.equals("commit")) {
                if (selectedIds != null && selectedIds.length > 0) {
                    for (String id : selectedIds) {
                        String recordId = InscribeMedia.getRecordId(id, true);

                        LunaCollectionId collectionId = InscribeMedia.getCollectionId(id);
                        // An id that carries a record id commits the whole record. Only an id
                        // without a linked record commits its media entity alone.
                        if (StringUtils.isNotEmpty(recordId)) {
                            inscribe.commitRecord(collectionId, Template.entityType.Record, recordId, user);
                        } else { // Commit the media only if there is no linked record
                            String recordMediaId = InscribeMedia.getMediaId(id, true);

                            inscribe.commitRecord(collectionId, Template.entityType.Media, recordMediaId, user);
                        }
                    }
                }
            } else if (actionType.equals("commitMediaMetadata")) {
                // Commit the media metadata to repo from solr doc
                if (selectedIds != null && selectedIds.length > 0) {
                    // Commits only the media entity of each id, even when the id also names a
                    // record.
                    for (String id : selectedIds) {
                        LunaCollectionId collectionId = InscribeMedia.getCollectionId(id);
                        String mediaId = InscribeMedia.getMediaId(id, true);
                        inscribe.commitRecord(collectionId, Template.entityType.Media, mediaId, user);
                    }
                }
            } else if (actionType.equals("revert")) {
                if (selectedIds != null && selectedIds.length > 0) {
                    for (String id : selectedIds) {
                        String recordId = InscribeMedia.getRecordId(id, true);

                        LunaCollectionId collectionId = InscribeMedia.getCollectionId(id);
                        // Same split as commit: records are reverted as a whole, and media alone
                        // only when no record is linked.
                        if (StringUtils.isNotEmpty(recordId)) {
                            inscribe.revertRecord(collectionId, Template.entityType.Record, recordId, user);
                        } else { // Revert the media only if there is no linked record
                            String recordMediaId = InscribeMedia.getMediaId(id, true);
                            inscribe.revertRecord(collectionId, Template.entityType.Media, recordMediaId, user);
                        }
                    }
                }
            } else if (actionType.equals("delete")) {
                // The target may come once or repeated. The first value is trimmed and checked,
                // then each repeated value, so any occurrence of MediaMetadata (case-insensitive)
                // clears metadata instead of deleting. For example,
                // target=Media&target=mediametadata clears metadata.
                String deleteTarget = StringUtils.trimToEmpty(request.getParameter("target"));
                String[] deleteTargets = request.getParameterValues("target");
                boolean isMediaMetadataDelete = "MediaMetadata".equalsIgnoreCase(deleteTarget);
                if (!isMediaMetadataDelete && deleteTargets != null) {
                    for (String eachDeleteTarget : deleteTargets) {
                        if ("MediaMetadata".equalsIgnoreCase(StringUtils.trimToEmpty(eachDeleteTarget))) {
                            isMediaMetadataDelete = true;
                            break;
                        }
                    }
                }
                boolean isDeleted = false;
                if (isMediaMetadataDelete) {
                    isDeleted = clearMediaMetadataRequest(selectedIds, user);
                } else {
                    isDeleted = deleteRequest(deleteTarget, selectedIds, user);
                }
                // A failed clear or delete throws so the caller gets an error. Success returns a
                // null ModelAndView, so Spring renders no view for this request.
                if (!isDeleted) {
                    if (isMediaMetadataDelete)
                        throw new Exception("Media metadata clear failed");
                    else
                        throw new Exception("Media delete failed");
                } else {
                    return null;
                }
            } else {
                String oldIdString = request.getParameter("previousActiveIds");
                String[] oldActiveIds = null;

                // previousActiveIds arrives as a bracketed list. For example, "[a, b]" loses its
                // brackets and is split on comma and space characters into a and b.
                if (oldIdString != null) {
                    oldIdString = StringUtils.removeStart(StringUtils.removeEnd(oldIdString, "]"), "[");
                    oldActiveIds = StringUtils.split(oldIdString, ", ");
                }
                // Every other action value, labelRemove included, ends here. Ids selected now but
                // not before are enabled, and ids selected before but not now are disabled.
                changeMediaStatus(selectedIds, oldActiveIds, lunaCollectionId, user);
            }
        }

        InscribeMediaSearchResult searchResult = null;
        // Per-collection display fields become extra index fields fetched for each thumbnail in
        // handleSearch.
        Map<LunaCollectionId, List<String>> collectionDisplayFields = MediaThumbnailHelper.getDisplayFields(
                lunaCollectionId, request);

        List<String> sortFields = SessionManager.getUserSortFields(request, lunaCollectionId);

        List<LunaCollectionId> collectionIdsToSearch = null;

        // From admin drawer , we have lunaCollId ZERO (Collection editor), and so need to get the related collIds
        // For other drawers, lunaCollId will be given
        if (lunaCollectionId == null) {
            // With no collection id, the search covers every collection id held in the session
            // context; otherwise only the one given collection.
            collectionIdsToSearch = SessionManager.getLunaCollectionIdsInContext(request);
        } else {
            collectionIdsToSearch = new ArrayList<LunaCollectionId>();
            collectionIdsToSearch.add(lunaCollectionId);
        }

        String query = "";
        // The batch view matches media whose own batch id, or whose record's batch id, equals the
        // parameter. An unknown batch leaves searchResult null, so the page shows no media.
        if (batchId != null) { // get the media of the selected batch
            SessionManager.clearUserNavigationParams(request);
            MediaBatch batch = inscribe.getMediaBatch(lunaCollectionId, batchId, user);
            if (batch != null) {
                SessionManager.setBatch(request, batch); // used for edit title of batch
                query = SearchDAO.INTERNAL._MEDIA_BATCHID.toString() + ":" + batchId + " OR "
                        + SearchDAO.INTERNAL._RECORD_BATCHID.toString() + ":" + batchId;
                searchResult = handleSearch(query, null, null, user, collectionIdsToSearch, true, pageOffset, pageSize,
                        collectionDisplayFields, sortFields);
            }
        } else if (actionType != null && !actionType.equals("labelRemove") || labelId <= 0) {
            String excludeMediaFilter = "";
            String searchQuery = request.getParameter("q");

            // Outside a real collection, media the project editor lists for exclusion are removed
            // through a negated id clause. Each entry is rebuilt as an escaped collection media
            // id, giving a filter like " -(ID:( x y )) ".
            if (!isValidLunaCollection) {
                List<String> excludeMediaList = null;

                excludeMediaList = projectEditor.getProjectMediaList(lunaCollectionId, user, false);

                if (excludeMediaList != null && !excludeMediaList.isEmpty()) {
                    excludeMediaFilter += " -(" + SearchDAO.INTERNAL._ID.toString() + ":( ";
                    for (String excludeMediaId : excludeMediaList) {
                        // The mediaId from project will have - (dash) in the start and so get the id
                        excludeMediaFilter += SolrRepositorySearcher.escapeCollectionSeparator(CollectionTools
                                .constructLunaMediaId(lunaCollectionId, null, excludeMediaId.substring(1))) + " ";
                    }
                    excludeMediaFilter += ")) ";
                }
            }
            // A saved filter replaces any typed query with its stored query and is remembered in
            // the session. An unknown filter id leaves the query as it was. filterId must be
            // numeric.
            if (StringUtils.isNotEmpty(filterId)) {
                Filter filter = inscribe.getFilter(Integer.parseInt(filterId), user);
                if (filter != null) {
                    searchQuery = filter.getQuery();
                    SessionManager.setFilter(request, filter);
                }
            }
            // With no query and no facet search, the default listing runs only when no filter id
            // was given. A filter id whose filter was missing or had an empty query falls through
            // with no search, so no media are listed.
            if (!StringUtils.isNotEmpty(searchQuery) && request.getParameter("search") == null) {
                // Empty query, if not in filters or batches and search query
                if (StringUtils.isEmpty(filterId) && StringUtils.isEmpty(query)) {
                    // Hence user starts fresh bring all media from his collection
                    String includeMediaFilter = "";
                    List<String> includeMediaList = null;

                    // Called with true to get the ids to include. They are built the same way as
                    // the exclude list, but against the literal field ln_ID, and passed as the
                    // include filter.
                    includeMediaList = projectEditor.getProjectMediaList(lunaCollectionId, user, true);

                    if (includeMediaList != null && !includeMediaList.isEmpty()) {
                        includeMediaFilter += " (ln_ID:( ";
                        for (String excludeMediaId : includeMediaList) {
                            // The mediaId from project will have - (dash) in the start and so get the id
                            includeMediaFilter += SolrRepositorySearcher.escapeCollectionSeparator(CollectionTools
                                    .constructLunaMediaId(lunaCollectionId, null, excludeMediaId.substring(1))) + " ";
                        }
                        includeMediaFilter += ")) ";
                    }
                    // Handle default collection - load media associated with the user
                    if (user != null && lunaCollectionId != null && !lunaCollectionId.isValidCollection()) {
                        query = "(" + SearchDAO.INTERNAL._MEDIA_CREATED_BY + ":" + user.getId() + " OR "
                                + Project.INDEX_FIELD.SHARED_USER + ":" + user.getId() + " OR " + MediaVo.INDEX_FIELD.IS_PUBLIC
                                + ":1* )";
                    } else { // Non default collection
                        query = "*:* ";
                    }
                    searchResult = handleSearch(query, includeMediaFilter, excludeMediaFilter, user,
                            collectionIdsToSearch, true, pageOffset, pageSize, collectionDisplayFields, sortFields);
                }
            } else { // if search query is passed in or imagefacted search
                if (request.getParameter("search") != null) { // if search query from Image Facets
                    if (request.getParameter("search").equals("myuploads")) {
                        // myuploads limits results to media created by this user with status 1,
                        // and myitems to media created by this user. Any other facet value keeps
                        // the incoming query unchanged.
                        searchQuery = new StringBuilder().append(SearchDAO.INTERNAL._MEDIA_CREATED_BY).append(":")
                                .append(user.getId()).append(" AND ").append(SearchDAO.INTERNAL._STATUS).append(":")
                                .append("1").toString();
                    } else if (request.getParameter("search").equals("myitems")) {
                        searchQuery = SearchDAO.INTERNAL._MEDIA_CREATED_BY + ":" + user.getId();
                    }
                    // Check for any collection params
                    if (request.getParameter("allCollections") != null) {
                        // allCollections appends a LIMIT clause naming each collection id string
                        // from the session, comma-separated, as in " LIMIT:c1,c2".
                        searchQuery += " LIMIT:";
                        boolean addComma = false;
                        for (String collectionIdString : SessionManager.getCollectionIdsInContext(request)) {
                            if (addComma) {
                                searchQuery += "," + collectionIdString;
                            } else {
                                searchQuery += collectionIdString;
                                addComma = true;
                            }
                        }
                    }
                    searchResult = handleSearch(searchQuery, null, excludeMediaFilter, user, collectionIdsToSearch,
                            true, pageOffset, pageSize, collectionDisplayFields, sortFields);
                } else { // Normal search from query box
                    // Facet searches above run as quick searches; the query-box search runs with
                    // isQuickSearch false.
                    searchResult = handleSearch(searchQuery, null, excludeMediaFilter, user, collectionIdsToSearch, false,
                            pageOffset, pageSize, collectionDisplayFields, sortFields);
                }
            }

            if (searchQuery != null) {
                // When the query holds q_library_restrictionOption=, the single character right
                // after the equals sign is echoed back as a clause, together with the facet list.
                // For example, ...restrictionOption=2 yields the clause
                // q_library_restrictionOption=2.
                if (searchQuery.contains("q_library_restrictionOption" + "=")) {
                    if (searchResult != null && searchResult.getFacetList() != null) {
                        mv.addObject(
                                "searchByRestrictionOptionClause",
                                "q_library_restrictionOption"
                                        + "="
                                        + searchQuery
                                        .substring(
                                                searchQuery.indexOf("q_library_restrictionOption")
                                                        + "q_library_restrictionOption".length() + 1,
                                                searchQuery.indexOf("q_library_restrictionOption")
                                                        + "q_library_restrictionOption".length() + 2));
                        mv.addObject("searchByPermittedUserClause", "q_library_permittedUser" + "=");
                        mv.addObject("restrictionFacets", searchResult.getFacetList());
                    }
                }
            }
        } else { // Labels for the selected collection editor folder
            // The label view lists the label's media directly by id instead of searching. A
            // missing label still puts labelSelected into the model, as null.
            Label labelDetails = inscribe.getLabel(labelId, user);
            if (labelDetails != null)
                searchResult = inscribe.getMediaList(labelDetails.getMediaIds(), pageOffset, pageSize, user);
            mv.addObject("labelSelected", labelDetails);
        }

        // Get the batch info for the selected/default collection editor folder
        MediaThumbnailHelper.fillMiscForThumbnailPage(mv, lunaCollectionId, user, inscribe);

        // Update label list - incase of any changes from above blocks
        Label starredLabelDetails = inscribe.getSystemLabelByUser(user, Label.systemLabel.STARRED);
        if (starredLabelDetails != null)
            mv.addObject("starLabelId", starredLabelDetails.getId());

        // Paging, the media list and the copy/move flags reach the model only when the search
        // returned at least one media.
        if (searchResult != null && CollectionUtils.isNotEmpty(searchResult.getMediaList())) {
            // Get the starred list
            List<InscribeMedia> medialist = searchResult.getMediaList();
            mv.addObject("mediaList", medialist);
            MediaThumbnailHelper.setPaging(searchResult, mv, request);
            // Copy/move flags need one concrete collection, so they are skipped for
            // multi-collection searches.
            if (lunaCollectionId != null)
                MediaThumbnailHelper.setFlagForCopyMove(searchResult, mv, inscribe);

            List<String> labelSearchFields = new ArrayList<String>();
            labelSearchFields.add(SearchDAO.INTERNAL._RELATED_ENTITY.toString());
            List<String> starredIds = null;

            if (starredLabelDetails != null) {
                starredIds = starredLabelDetails.getMediaIds();
                if (starredIds != null && !starredIds.isEmpty()) {
                    // An item is starred when its own id is in the starred label. It is also
                    // starred when it has a record id and a positive media id and either its
                    // record-level id or its media-level id is in the label. Everything else is
                    // marked unstarred. For example, a thumbnail whose own id is absent but whose
                    // media-only id was starred still shows a star.
                    for (InscribeMedia media : medialist) {
                        if (!starredIds.contains(media.getId())) {
                            if ((!StringUtils.isNotEmpty(media.getRecordId()))
                                    || media.getMediaId() <= 0
                                    || (!(starredIds.contains(InscribeMedia.constructId(media.getLunaCollectionId(),
                                    media.getRecordId(), null)) || starredIds.contains(InscribeMedia.constructId(
                                            media.getLunaCollectionId(), null, String.valueOf(media.getMediaId())))))) {
                                media.setStarred(false);
                                continue;
                            }
                        }
                        media.setStarred(true);
                    }
                }
            }
            // In drawer views of a real collection, this pass only adds stars for direct id
            // matches and never clears one set above. starredIds is null when the user has no
            // starred label, so nothing is marked.
            if (isValidLunaCollection) { // for drawer cases
                for (InscribeMedia media : medialist) {
                    if (starredIds != null && starredIds.contains(media.getId())) {
                        media.setStarred(true);
                    }
                }
            }
        } 

        // Surface the allowed upload formats so the Upload Media sample text can reflect them.
        mv.addObject("allowedExtensions",
                inscribe.getMediaGenerator().getSupportedUploadFormats());

        // AI Enhancements UI gating
        mv.addObject("isAiServiceConfigured", inscribe.isAiServiceConfigured());
        mv.addObject("aiBookEnabled", aiBookEnabled);

        return mv;
    }

    /**
     * Writes the media details of the requested media as a JSON array, built by {@link MediaDetailsService}.
     */
    @RequestMapping("/getMediaDetails")
    public void getMediaDetails(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // parseBoolean returns false for an absent parameter, so drafts and zoom sizes are off
        // unless the request asks for them.
        boolean showDraft = Boolean.parseBoolean(req.getParameter("showDraft"));
        boolean forZoom = Boolean.parseBoolean(req.getParameter("zoom"));

        String[] mediaIdList = req.getParameterValues("mediaId");
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(req);
        // A request with no mediaId answers 204 and writes no body.
        if (mediaIdList == null || mediaIdList.length == 0) {
            resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
            return;
        }
        JsonArray mediaList = mediaDetailsService.buildMediaDetailsJsonArray(
                req, lunaCollectionId, mediaIdList, showDraft, forZoom);
        // The charset is set before the output stream is taken, and the writer encodes UTF-8
        // explicitly, so the bytes match the declared charset.
        resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
        resp.setContentType(MediaType.APPLICATION_JSON.toString());
        try (OutputStreamWriter out = new OutputStreamWriter(resp.getOutputStream(), StandardCharsets.UTF_8)) {
            out.write(mediaList.toString());
            out.flush();
        }
    }

    /**
     * Downloads a simplified media record as NDJSON.
     */
    @RequestMapping(value = "/downloadMediaNdjson", method = RequestMethod.GET)
    public void downloadMediaNdjson(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        String id = req.getParameter("mediaId");
        if (StringUtils.isBlank(id)) {
            // A blank mediaId is rejected before any lookup, with 400 and a message naming the
            // parameter.
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing required parameter: mediaId");
            return;
        }

        boolean showDraft = Boolean.parseBoolean(req.getParameter("showDraft"));
        boolean forZoom = Boolean.parseBoolean(req.getParameter("zoom"));
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(req);

        JsonObject full = mediaDetailsService.buildFullMediaJson(req, lunaCollectionId, id, showDraft, forZoom);
        // A null full JSON is answered with 404 naming the requested id.
        if (full == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Media not found: " + id);
            return;
        }
        // Only the simplified object is written; the full JSON serves just to build it.
        JsonObject simplified = mediaDetailsService.toSimplifiedNdjson(full);
        // Enrich with the transcriptions previously saved for this media (if any)
        mediaDetailsService.enrichWithSavedTranscriptions(lunaCollectionId, id, simplified);

        resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
        resp.setContentType("application/x-ndjson; charset=UTF-8");

        // The file name uses the mediaId of the simplified object, or "unknown" when it has none,
        // giving for example media-42.ndjson.
        String mediaIdForFilename = simplified.has("mediaId") ? simplified.get("mediaId").getAsString() : "unknown";
        String downloadName = "media-" + mediaIdForFilename + ".ndjson";
        // URLEncoder encodes spaces as '+', which an RFC 5987 filename* value does not allow, so
        // each '+' becomes %20.
        String encoded = URLEncoder.encode(downloadName, StandardCharsets.UTF_8.name()).replace("+", "%20");
        resp.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + encoded);

        // One JSON object followed by a newline forms exactly one NDJSON line.
        try (OutputStreamWriter out = new OutputStreamWriter(resp.getOutputStream(), StandardCharsets.UTF_8)) {
            out.write(simplified.toString());
            out.write("\n");
            out.flush();
        }
    }

    /**
     * Exports many media as one NDJSON download. The service resolves ids from repeated mediaId
     * values and the comma-separated mediaIds parameter.
     */
    @RequestMapping(value = "/bulkExportMediaNdjson", method = RequestMethod.GET)
    // Starts streaming NDJSON to resp — bypasses Spring MVC return-value handling.
    public void bulkExportMediaNdjson(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        List<String> ids = mediaDetailsService.resolveMediaIds(req);
        // An empty id list gets 400 before any header or body is written, so the client receives a
        // plain error instead of a partial file.
        if (ids.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    "Missing required parameter: mediaId (repeatable) or mediaIds (comma-separated)");
            return;
        }

        boolean showDraft = Boolean.parseBoolean(req.getParameter("showDraft"));
        boolean forZoom = Boolean.parseBoolean(req.getParameter("zoom"));
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(req);

        // Headers set once upfront, then body streamed record by record — see MediaDetailsService.streamBulkNdjson.
        resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
        resp.setContentType("application/x-ndjson; charset=UTF-8");
        // The name embeds the current instant in ISO-8601 form, with colons turned into hyphens
        // because Windows does not allow colons in file names.
        String downloadName = "media-export-" + java.time.Instant.now().toString().replace(":", "-") + ".ndjson";
        String encoded = URLEncoder.encode(downloadName, StandardCharsets.UTF_8.name()).replace("+", "%20");
        resp.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + encoded);
        // nosniff stops browsers from guessing another content type for the stream, and no-store
        // keeps the export out of caches.
        resp.setHeader("X-Content-Type-Options", "nosniff");
        resp.setHeader("Cache-Control", "no-store");

        mediaDetailsService.streamBulkNdjson(req, resp, lunaCollectionId, ids, showDraft, forZoom);
    }

    /**
     * Collects ids from repeated mediaId values, then from the comma-separated mediaIds list, and
     * trims each one and reduces it to its media id. The LinkedHashSet drops duplicates and keeps
     * first-seen order, so mediaId=A&mediaIds=B,A gives A then B, each as a media id. Values that
     * reduce to a blank id are dropped.
     */
    private List<String> resolveMediaIds(HttpServletRequest req) {
        java.util.Set<String> deduped = new java.util.LinkedHashSet<String>();
        String[] repeated = req.getParameterValues("mediaId");
        if (repeated != null) {
            for (String v : repeated) {
                String mid = InscribeMedia.getMediaId(v.trim(), true);
                if (StringUtils.isNotBlank(mid)) {
                    deduped.add(mid);
                }
            }
        }
        String csv = req.getParameter("mediaIds");
        if (StringUtils.isNotBlank(csv)) {
            for (String part : csv.split(",")) {
                String mid = InscribeMedia.getMediaId(part.trim(), true);
                if (StringUtils.isNotBlank(mid)) {
                    deduped.add(mid);
                }
            }
        }
        return new ArrayList<String>(deduped);
    }

    /**
     * Keeps only mediaId, collectionId and fileName at the top level; a missing key becomes JSON
     * null, because Gson's add stores null as JsonNull. It then flattens the fields array into one
     * object keyed by field name.
     */
    private JsonObject toSimplifiedNdjson(JsonObject mediaJson) {
        JsonObject out = new JsonObject();
        out.add("mediaId", mediaJson.get("mediaId"));
        out.add("collectionId", mediaJson.get("collectionId"));
        out.add("fileName", mediaJson.get("fileName"));

        JsonObject fieldsOut = new JsonObject();
        JsonArray fields = mediaJson.has("fields") && mediaJson.get("fields").isJsonArray()
                ? mediaJson.getAsJsonArray("fields")
                : new JsonArray();
        // Each field must be an object whose field_name_value_pair array has at least two entries,
        // and its name must not be blank; anything else is skipped. For example,
        // {field_name_value_pair:["Title","Map"]} becomes "Title":"Map". A later field with the
        // same name replaces an earlier one, and a null value is written as an empty string.
        for (JsonElement fieldEl : fields) {
            if (!fieldEl.isJsonObject()) {
                continue;
            }
            JsonObject fieldObj = fieldEl.getAsJsonObject();
            JsonArray pair = fieldObj.has("field_name_value_pair")
                    && fieldObj.get("field_name_value_pair").isJsonArray()
                    ? fieldObj.getAsJsonArray("field_name_value_pair")
                    : null;
            if (pair == null || pair.size() < 2) {
                continue;
            }
            String name = safeString(pair.get(0));
            String value = safeString(pair.get(1));
            if (StringUtils.isBlank(name)) {
                continue;
            }
            fieldsOut.add(name, new JsonPrimitive(value == null ? "" : value));
        }
        out.add("fields", fieldsOut);
        return out;
    }

    /**
     * Turns one pair entry into text. Null or JSON null give null, objects and arrays give their
     * JSON text, and primitives give their plain value, so the number 3 becomes "3".
     */
    private String safeString(JsonElement el) {
        if (el == null || el.isJsonNull()) {
            return null;
        }
        if (!el.isJsonPrimitive()) {
            return el.toString();
        }
        return el.getAsString();
    }

    /**
     * Builds a single media's full edit-info JSON, including image resolutions, batch and supplemental info.
     */
    private JsonObject buildFullMediaJson(HttpServletRequest req, LunaCollectionId lunaCollectionId, String id,
            boolean showDraft, boolean forZoom) throws Exception {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        // Clients may pass either numeric media ids or composite ids containing the collection
        String mediaId = null;
        Collection collection = null;
        // A non-numeric id is read as a composite id: its media id is extracted, and its own
        // collection is used when the request names none. A numeric id depends on the request
        // collection.
        if (!StringUtils.isNumeric(id)) {
            mediaId = InscribeMedia.getMediaId(id, true);
            if (lunaCollectionId == null) {
                collection = CollectionService.getCollectionById(InscribeMedia.getCollectionId(id));
            }
        } else {
            mediaId = id;
        }
        // The request's collection is used whenever it is present. With no collection from either
        // source, the method logs and returns null.
        if (collection == null && lunaCollectionId != null) {
            collection = CollectionService.getCollectionById(lunaCollectionId);
        }
        if (collection == null) {
            logger.warn("Collection could not be resolved for id=" + id + " mediaId=" + mediaId);
            return null;
        }
        // The third argument asks for the committed copy. With showDraft false both calls fetch
        // the committed copy; with showDraft true the first fetches the draft. When only the
        // committed copy exists, it is used as the draft too.
        MediaVo mediaDraft = inscribe.getMediaXml(collection.getId(), mediaId, !showDraft);
        MediaVo mediaCommitted = inscribe.getMediaXml(collection.getId(), mediaId, true);
        if (mediaDraft == null && mediaCommitted == null) {
            return null;
        }
        if (mediaDraft == null) {
            mediaDraft = mediaCommitted;
        }

        // Fetch the generated summary so it flows into the jheadings JSON.
        String generatedSummary = "";
        // A failed summary lookup is logged and leaves the summary empty, which selects the plain
        // toJSONForm call below.
        try {
            generatedSummary = inscribe.getGeneratedSummary(lunaCollectionId, mediaId);
        } catch (Exception sumEx) {
            logger.error("Generated Summary was not fetched for " + mediaId);
        }

        // Build the jheadings mediaFields JSON.
        // When we have a summary, route through the overload that adds
        // ai_generated_summary as an extra field. Otherwise use the classic path.
        JsonObject mediaJson;
        if (StringUtils.isBlank(generatedSummary)) {
            mediaJson = mediaDraft.toJSONForm(collection.getId(), inscribe, mediaCommitted);
        } else {
            java.util.Map<String, String> externalFieldValueMap = new java.util.HashMap<String, String>();
            externalFieldValueMap.put("ai_generated_summary", generatedSummary);
            mediaJson = mediaDraft.toJSONForm(collection.getId(), inscribe, mediaCommitted, externalFieldValueMap);
        }
        // The collection id string is added after toJSONForm, so it is present whichever overload
        // built the object.
        mediaJson.add("collectionId", new JsonPrimitive(collection.getCollectionIdString()));

        // Normalize media images info
        List<ImageResFile> imageResInfos = inscribe.getMediaInfoList(lunaCollectionId, mediaDraft);
        // create a comparator ordering by size ascending, JPEG files first within the same size
        Comparator<ImageResFile> imageResComparator = new Comparator<ImageResFile>() {
            @Override
            public int compare(ImageResFile imgRes1, ImageResFile imgRes2) {
                // Sorts by ascending resolution size. For equal sizes, a JPEG entry sorts ahead of
                // a non-JPEG one.
                if (imgRes1.getResolutionSize() == imgRes2.getResolutionSize()) {
                    if (StringUtils.equals(imgRes1.getFormat(), "JPEG"))
                        return -1;
                    else if (StringUtils.equals(imgRes2.getFormat(), "JPEG"))
                        return 1;
                    return 0;
                }
                return imgRes1.getResolutionSize() - imgRes2.getResolutionSize();
            };
        };
        Collections.sort(imageResInfos, imageResComparator);
        // Without zoom there are always 4 slots; with zoom there is one slot per file, but at
        // least 4. For example, zoom with 6 files gives 6 slots, and zoom with 2 files gives 4.
        int maxResSize = (forZoom) ? imageResInfos.size() : 3;
        if (maxResSize < 4)
            maxResSize = 4; // minimum of 4 image slots
        ImageResFile[] sortedImgResInfos = new ImageResFile[maxResSize];
        // Each file goes into the slot whose index equals its resolution size, so the array is
        // indexed by size, not by sorted position. Only the first slot-count files in sorted order
        // are considered, sizes outside the slot range are dropped, and for a shared size the
        // later file wins. For example, sizes 0,1,1,5 with 4 slots fill slots 0 and 1 and leave 2
        // and 3 empty.
        for (int i = 0; i < Math.min(imageResInfos.size(), maxResSize); i++) {
            int resSize = imageResInfos.get(i).getResolutionSize();
            if (resSize >= 0 && resSize < sortedImgResInfos.length)
                sortedImgResInfos[resSize] = imageResInfos.get(i);
        }
        // If a slot's file name is not an absolute URL, new URL throws MalformedURLException, and
        // a URL built from the media for that size takes its place; if none can be built, the slot
        // is emptied. Any other failure, such as toURI rejecting the text, also empties the slot.
        for (int j = 0; j < sortedImgResInfos.length; j++) {
            if (sortedImgResInfos[j] != null) {
                try {
                    URL u = new URL(sortedImgResInfos[j].getResFileName());
                    u.toURI();
                } catch (MalformedURLException me) {
                    String url = MediaVo.fillSpsInUrl(
                            mediaDraft.getUrlSize(sortedImgResInfos[j].getResolutionSize(), true, false, false),
                            collection);
                    if (url != null)
                        sortedImgResInfos[j].setResFileName(url);
                    else
                        sortedImgResInfos[j] = null;
                } catch (Exception e) {
                    sortedImgResInfos[j] = null;
                }
            }
        }
        // end - image infos processing

        // Fetch the batch ID
        String batchIdStr = mediaDraft.getBatchId();
        MediaBatchService mediaBatchService = new MediaBatchService();
        MediaBatch mb = null;
        // A failed batch lookup, including a non-numeric batch id that makes Long.valueOf throw,
        // is logged and leaves the batch name empty.
        try {
            if (StringUtils.isNotBlank(batchIdStr)) {
                mb = mediaBatchService.getMediaBatchById(Long.valueOf(batchIdStr).longValue(), collection, true);
            }
        } catch (Exception e) {
            logger.error("Failed to resolve MediaBatch for batchId=" + batchIdStr + " mediaId=" + mediaId, e);
        }

        // A missing batch id or batch is written as an empty string, so both keys are always
        // present.
        mediaJson.add("batchId", new JsonPrimitive(batchIdStr == null ? "" : batchIdStr));
        mediaJson.add("batchName", new JsonPrimitive(mb == null ? "" : mb.getBatchName()));
        mediaJson.add("supplFileList", new Gson().toJsonTree(mediaDraft.getMediaSupplListJson()));
        mediaJson.add("mediaType", new JsonPrimitive(mediaDraft.getMediaType()));

        // Add the media file name and extension
        mediaJson.add("fileName", new JsonPrimitive(mediaDraft.getFileName()));
        // Empty slots are serialized as JSON nulls, so a slot's index still equals its resolution
        // size on the client.
        mediaJson.add("imageInfo", new Gson().toJsonTree(Arrays.asList(sortedImgResInfos)));

        String filename = mediaDraft.getFileName();
        // fileExt is the text after the last dot, so scan.page.tif gives tif. Names without a dot
        // get no fileExt key.
        if (StringUtils.isNotEmpty(filename) && filename.contains(".")) {
            mediaJson.add("fileExt", new JsonPrimitive(filename.substring(filename.lastIndexOf(".") + 1)));
        }
        return mediaJson;
    }

    /**
     * Works out which media to enable (status "1") and which to disable (status "0") from the ids
     * selected now and the ids active before; ids in both lists are left alone. For example, new
     * [A,B] and old [B,C] disable C and enable A. The index is committed in every case, even when
     * both arrays are empty.
     */
    private void changeMediaStatus(String[] newActiveIds, String[] oldActiveIds, LunaCollectionId lunaCollectionId,
            User user) throws Exception {
        List<String> idsToBeDisabled = null;
        List<String> idsToBeEnabled = null;
        if ((newActiveIds != null && newActiveIds.length > 0) || (oldActiveIds != null && oldActiveIds.length > 0)) {
            // Both inputs are copied into ArrayLists because the fixed-size list from
            // Arrays.asList cannot have elements removed, and removeAll below removes from them.
            if (newActiveIds != null)
                idsToBeEnabled = new ArrayList<String>(Arrays.asList(newActiveIds));
            else
                idsToBeEnabled = new ArrayList<String>(1);

            if (oldActiveIds != null)
                idsToBeDisabled = new ArrayList<String>(Arrays.asList(oldActiveIds));
            else
                idsToBeDisabled = new ArrayList<String>(1);

            // The copy is needed because idsToBeDisabled is trimmed first. Subtracting the trimmed
            // list would leave the shared ids in idsToBeEnabled.
            List<String> copyOfOldIds = new ArrayList<String>(idsToBeDisabled); // make a copy of the ids
            idsToBeDisabled.removeAll(idsToBeEnabled); // Remove all the duplicate ids between the two lists
            idsToBeEnabled.removeAll(copyOfOldIds); // this will remove the duplicate values, but need the enabled media
            // later
        } else if (oldActiveIds != null && oldActiveIds.length > 0) {
            idsToBeDisabled = Arrays.asList(oldActiveIds);
        } else if (newActiveIds != null && newActiveIds.length > 0) {
            idsToBeEnabled = Arrays.asList(newActiveIds);
        }

        if (idsToBeDisabled != null) {
            inscribe.updateMediaStatus(lunaCollectionId, user, idsToBeDisabled, "0");
        }
        if (idsToBeEnabled != null) {
            inscribe.updateMediaStatus(lunaCollectionId, user, idsToBeEnabled, "1");
        }
        inscribe.commitIndex();
    }

    @RequestMapping(value = "/manageFilters")
    public ModelAndView manageFilters(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Renders the filter management page with every filter of the user, and passes the raw
        // collection id string back to the view.
        ModelAndView mv = new ModelAndView("manageFilterView");
        controllerHelper.populateModelForUserSettings(request, mv);

        // Get the filter details
        User user = controllerHelper.getUser(request);
        List<Filter> filterList = inscribe.getAllFiltersForUser(user);
        mv.addObject("filterList", filterList);

        // Get the selected filters options
        String lunaCollectionId = controllerHelper.getCollectionIdString(request);

        mv.addObject(ControllerHelper.params.LUNA_COLLECTION_ID.toString(), lunaCollectionId);
        return mv;
    }

    // -------------------------------------------------------------------------------------------------
    @RequestMapping(value = "/getMediaEdit")
    public ModelAndView getMediaEdit(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ModelAndView mv = new ModelAndView("mediaEditorView");
        // AI Enhancements UI gating
        mv.addObject("isAiServiceConfigured", inscribe.isAiServiceConfigured());
        mv.addObject("aiBookEnabled", aiBookEnabled);
        controllerHelper.populateModelForUserSettings(request, mv);

        User user = controllerHelper.getUser(request);
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        Collection collection = null;
        // A missing or invalid collection id switches to the collection with unique id 0.
        // lunaCollectionId is replaced with that collection's id, so every later lookup uses it.
        if (lunaCollectionId != null && lunaCollectionId.isValid())
            collection = CollectionService.getCollectionById(lunaCollectionId);
        else {
            // Change to ZEro - for default collection editing
            collection = CollectionService.getCollectionByUniqueId(0);
            lunaCollectionId = collection.getId();
        }
        mv.addObject(ControllerHelper.params.EXT.toString(), "xml");
        mv.addObject(ControllerHelper.params.LUNA_COLLECTION_ID.toString(), lunaCollectionId);

        List<String> recordIdList = null;
        List<String> mediaIdList = null;
        String[] mediaIdArray = null;
        MediaBatch batch = null;
        // The default of -1 marks a request without a page parameter. A real offset means paging
        // through record ids already held in the session.
        int pageOffset = ParameterManager.getPageOffset(request, -1);
        String actionTarget = request.getParameter("target");

        // Get the batch info for the selected batch folder
        String batchId = request.getParameter("batchId");

        if (pageOffset >= 0) { // Media thumbnails (more than one media) for editing - navigation via page number
            recordIdList = SessionManager.getMediaIdsToEdit(request);
        } else {
            pageOffset = 0;
            mediaIdArray = request.getParameterValues("activeIds");
            // Batch editing collects media ids from an index query on the batch id and keeps each
            // id once. With no activeIds and an unknown batch both lists stay null, and the method
            // falls back to the thumbnail listing.
            if (mediaIdArray == null && StringUtils.isNotEmpty(batchId)) { // Media Editor for a particular batch
                batch = inscribe.getMediaBatch(lunaCollectionId, batchId, user);
                if (batch != null) {
                    String query = SearchDAO.INTERNAL._MEDIA_BATCHID.toString() + ":" + batchId;

                    List<LunaCollectionId> collectionIdsToSearch = new ArrayList<LunaCollectionId>();
                    collectionIdsToSearch.add(lunaCollectionId);
                    List<String> idFields = new ArrayList<String>();
                    idFields.add(SearchDAO.INTERNAL._ID.toString());
                    SearchResponseDAO mediaSearchResult = inscribe.findRecords(lunaCollectionId, null, null, query,
                            idFields, null, null, user);
                    if (mediaSearchResult != null) {
                        // Each result row's index id is reduced to a media id and rebuilt as a
                        // composite id in this collection.
                        int n = mediaSearchResult.size();
                        mediaIdList = new ArrayList<String>();
                        for (int i = 0; i < n; i++) {
                            java.util.Map<String, java.util.Collection<Object>> resultRow = mediaSearchResult
                                    .getResults(i);
                            String mediaId = InscribeMedia.constructId(lunaCollectionId, null, CollectionTools.getMediaId( // ln_ID: Media-<id>
                                    (String) resultRow.get(SearchDAO.INTERNAL._ID.toString()).iterator().next()));
                            if (!mediaIdList.contains(mediaId))
                                mediaIdList.add(mediaId);
                        }
                    }
                }
            } else if (mediaIdArray != null && mediaIdArray.length > 0) { // Edit selected media from media
                // thumbnails if mediaIdList is null
                mediaIdList = new ArrayList<String>();
                recordIdList = new ArrayList<String>();
                for (String eachid : mediaIdArray) {
                    LunaCollectionId collId = InscribeMedia.getCollectionId(eachid);
                    // Ids are split by editor. An id whose collection id is valid but not a real
                    // collection, or any id when target is media, goes to the media editor as
                    // given. Every other id goes to the record editor, once per distinct record in
                    // its getRecordId(..., false) form, or as the raw id when no record is linked.
                    if (collId.isValid() && (!collId.isValidCollection()
                            || (actionTarget != null && actionTarget.equalsIgnoreCase("media")))) {
                        // default/Persona MediaId
                        mediaIdList.add(eachid);
                    } else {
                        String recordId = InscribeMedia.getRecordId(eachid, true);
                        if (StringUtils.isNotEmpty(recordId)) {
                            String recordIdString = InscribeMedia.getRecordId(eachid, false);
                            if (!recordIdList.contains(recordIdString))
                                recordIdList.add(recordIdString);
                        } else { // only if no linked record to this media
                            recordIdList.add(eachid);
                        }
                    }
                }
                // The record list is stored in the session so that a later request with a page
                // offset can edit the next record.
                if (recordIdList != null && !recordIdList.isEmpty())
                    SessionManager.setMediaIdsToEdit(request, recordIdList);
            }
        }

        // With showCommitted false, the draft is loaded for editing and the committed copy for
        // comparison; with true, the committed copy serves as both.
        boolean showCommitted = Boolean.parseBoolean(request.getParameter("showCommitted"));

        if (mediaIdList != null && !mediaIdList.isEmpty()) {
            List<Map<String, String>> mediaList = new ArrayList<Map<String, String>>();
            MediaBatchService mediaBatchService = new MediaBatchService();
            MediaBatch mb = null;
            for (String mediaIdString : mediaIdList) {
                Map<String, String> mediaDetails = new HashMap<String, String>();
                LunaCollectionId collectionId = InscribeMedia.getCollectionId(mediaIdString);
                String mediaId = InscribeMedia.getMediaId(mediaIdString, true);
                try {
                    // mediaRecord will be having either committed or draft XML based on the status
                    MediaVo mediaRecord = inscribe.getMediaXml(collectionId, mediaId, showCommitted);
                    MediaVo mediaRecordCommitted = null;
                    boolean isDraft = true;
                    if (!showCommitted)
                        mediaRecordCommitted = inscribe.getMediaXml(collectionId, mediaId, true); // always fetch
                    // the committed XML
                    else
                        mediaRecordCommitted = mediaRecord;
                    if (mediaRecord == null && mediaRecordCommitted != null) { // if draft XML is null,then
                        // prepare from committed XML - this eventually updates to draft when "saves"
                        mediaRecord = mediaRecordCommitted;
                        isDraft = false;
                    }
                    // Media in a non-default collection are always editable. In the default
                    // collection a media is included only if the user owns its committed copy or
                    // it allows public edit; otherwise it is skipped without notice, as it is when
                    // no committed copy exists.
                    if (mediaRecordCommitted != null
                            && (!collection.isDefault()
                                    || (String.valueOf(user.getId()).equals(mediaRecordCommitted.getOwner())) || (mediaRecordCommitted
                                    .isPublicEdit()))) {
                        mediaDetails.put("urlSize1",
                                MediaVo.fillSpsInUrl(mediaRecord.getUrlSize(1), collection));
                        mediaDetails.put("urlSize0",
                                MediaVo.fillSpsInUrl(mediaRecord.getUrlSize(0), collection));
                        mediaDetails.put("mediaType", mediaRecord.getMediaType());
                        mediaDetails.put("mediaId", mediaId);
                        mediaDetails.put("isDraft", Boolean.toString(isDraft));
                        mediaDetails.put("status", mediaRecord.getStatus());
                        // Add the media file name and extension
                        mediaDetails.put("fileName", mediaRecord.getFileName());
                        String filename = mediaRecord.getFileName();
                        // The extension is the text after the last dot. Without a dot, lastIndexOf
                        // is -1 and the whole file name is used.
                        if (StringUtils.isNotEmpty(filename))
                            mediaDetails.put("fileExt", filename.substring(filename.lastIndexOf(".") + 1));
                        mediaDetails.put(
                                "mediaFields",
                                mediaRecord.toJSONForm(lunaCollectionId, inscribe, mediaRecordCommitted).toString());
                        if (String.valueOf(user.getId()).equals(mediaRecordCommitted.getOwner()))
                            mediaDetails.put("isOwner", Boolean.toString(true));
                        mediaDetails.put("id", mediaIdString);
                        // image is "true" only for media type "1", and book only for the book
                        // media type.
                        mediaDetails.put("image",
                                mediaRecord.getMediaType().equals(String.valueOf(1)) ? "true"
                                        : "false");
                        mediaDetails.put("book",
                                mediaRecord.getMediaType().equals(String.valueOf(MediaVo.BOOK_MEDIA_TYPE)) ? "true"
                                        : "false");
                        mediaList.add(mediaDetails);
                        // A reference media adds the two thumbnail URLs of the first item returned
                        // by the lookup.
                        if (mediaRecord.getReferenceMediaId() != null) {
                            List<String> idList = new ArrayList<String>();
                            idList.add(mediaRecord.getReferenceMediaId());
                            List<InscribeMedia> ims = inscribe.getMediaList(collection.getId(), idList, user);
                            if (ims != null) {
                                mediaDetails.put("referenceMediaUrlSize0", ims.get(0).getUrlSize0());
                                mediaDetails.put("referenceMediaUrlSize1", ims.get(0).getUrlSize1());
                            }
                        }
                        // In batch editing, the batch already loaded supplies the id and name.
                        // Otherwise the media's own batch id is looked up. The map is already in
                        // mediaList by this point, so a failure here leaves that entry without
                        // batch keys instead of dropping it.
                        if (StringUtils.isNotEmpty(batchId) && batch != null) {
                            mediaDetails.put("batchId", batchId);
                            mediaDetails.put("batchName", batch.getBatchName());

                        } else {
                            String mediaBatchId = mediaRecord.getBatchId();

                            mb = mediaBatchService.getMediaBatchById(Long.valueOf(mediaBatchId).longValue(),
                                    collection, true);

                            mediaDetails.put("batchId", mediaBatchId);
                            mediaDetails.put("batchName", mb.getBatchName());
                        }
                    }
                } catch (Exception e) {
                    // A failure for one media is logged, and the loop goes on with the rest.
                    e.printStackTrace();
                    logger.error("Error while retreiving the media info for " + mediaId + "\n", e);
                }
            }
            mv.addObject("mediaList", mediaList);

            // Update label list - incase of any changes from above blocks
            Label labelDetails = inscribe.getSystemLabelByUser(user, Label.systemLabel.STARRED);
            if (labelDetails != null)
                mv.addObject("starLabelId", labelDetails.getId());

            // Default collections also get the extra editor model built by
            // RecordEditorHelper.constructIMIModelAndView from the collected media maps.
            if (collection.isDefault()) {
                // Construct default CollectionEditor Metadata for IMI collections
                RecordEditorHelper editorHelper = new RecordEditorHelper();
                editorHelper.constructIMIModelAndView(mv, user, lunaCollectionId, mediaList, inscribe, request);
            }
        } else {
            // With neither media nor records to edit, the thumbnail listing is rendered from the
            // same request.
            if (recordIdList == null || recordIdList.isEmpty()) { // nothing to edit - go back to the thumbnail view
                return get(request, response);
            }
            // RECORD Edit : Edit all Media and Media Records thru pages

            mv.setViewName("recordEditorView");

            // With several records, the offset is clamped to the last index and PagedResults shows
            // one record per page. For example, 3 records and an offset of 7 clamp to 2.
            if (recordIdList.size() > 1) { // Media need to be edited through pages
                if (pageOffset >= recordIdList.size())
                    pageOffset = recordIdList.size() - 1;
                PagedResults pagedResults = new PagedResults(recordIdList.size(), 1);
                pagedResults.initialize(request, recordIdList.size(), pageOffset);
                mv.addObject("pagedResults", pagedResults);
            }

            // Now prepare the mediaId and recordId element for the record editor
            try {
                String id = recordIdList.get(pageOffset);
                LunaCollectionId collectionId = InscribeMedia.getCollectionId(id);
                String recordId = InscribeMedia.getRecordId(id, true);
                Record record = null;
                // A null record id means a media without a record: a new record is created under
                // the id "new" and the media is attached to it. Otherwise the draft record is
                // tried first, then the committed one.
                if (recordId == null) { // no linked record - create a new record for the media

                    record = inscribe.getRecord(collectionId, Template.entityType.Record, "", "new", user, -1, true);
                    String mediaId = InscribeMedia.getMediaId(id, true);
                    record.addMedia(Long.parseLong(mediaId)); // add mediaId to this record
                } else {
                    record = inscribe.getRecord(collectionId, Template.entityType.Record, "", recordId, user, -1, true);
                    if (record == null) {
                        record = inscribe
                                .getRecord(collectionId, Template.entityType.Record, "", recordId, user, -1, false);
                    } else { // draft record - let it be draft record for editing
                        record.setDraft(true);
                    }
                }
                RecordEditorHelper editorHelper = new RecordEditorHelper();
                // The editor form targets /editor/e/record/<collection>/<record id>.
                editorHelper.constructModelAndView(mv, user, collectionId, record, -1, Template.entityType.Record,
                        "/editor/e/record/" + collectionId.toString() + "/" + record.getId(), inscribe, request);

            } catch (Exception e) {
                // A failure is only logged; the record editor view is still returned, without
                // record data.
                logger.error("Failed to populate media edits ", e);
            }
        }
        return mv;
    }

    /**
     * Returns one JSON object of differences between draft and committed copies. Record fields are
     * compared against the collection template first, then media fields. A media key with the same
     * name as a record key replaces it, because JsonObject.add overwrites. A missing committed
     * record, or a missing draft or committed media, adds nothing.
     */
    @RequestMapping(value = "/getRecordMediaChangeInfo")
    public ModelAndView getRecordMediaChangeInfo(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        User user = controllerHelper.getUser(request);

        String id = request.getParameter("id");
        LunaCollectionId lunaCollectionId = InscribeMedia.getCollectionId(id);
        String recordId = InscribeMedia.getRecordId(id, true);

        // JsonView renders the model entry named object as the response body.
        ModelAndView mv = new ModelAndView(new JsonView());
        JsonObject changesMade = new JsonObject();
        Record recordDraft = null;
        if (StringUtils.isNotEmpty(recordId)) {
            recordDraft = inscribe.getRecord(lunaCollectionId, recordId, user, true);
            Record committedRecord = inscribe.getRecord(lunaCollectionId, recordId, user);
            JsonObject fieldsComparison = committedRecord == null ? null : committedRecord.compareFieldsGson(recordDraft,
                    inscribe.getSchema(lunaCollectionId).getTemplate());
            if (fieldsComparison != null)
                for (Map.Entry<String, JsonElement> eachFieldInfo : fieldsComparison.entrySet())
                    changesMade.add(eachFieldInfo.getKey(), eachFieldInfo.getValue());
        }

        String mediaId = InscribeMedia.getMediaId(id, true);

        if (StringUtils.isNotEmpty(mediaId)) {
            MediaVo mediaDraft = inscribe.getMediaXml(lunaCollectionId, mediaId, false);
            MediaVo mediaRecordCommitted = inscribe.getMediaXml(lunaCollectionId, mediaId, true);

            JsonObject mediaFields = null;
            if (mediaDraft != null && mediaRecordCommitted != null)
                mediaFields = mediaRecordCommitted.compareFields(mediaDraft);
            if (mediaFields != null)
                for (Map.Entry<String, JsonElement> eachFieldInfo : mediaFields.entrySet())
                    changesMade.add(eachFieldInfo.getKey(), eachFieldInfo.getValue());
        }
        mv.addObject("object", changesMade);
        return mv;
    }

    @RequestMapping(value = "/saveRecord")
    public void saveRecord(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Commits or reverts both the record and the media named by the composite id, record
        // first. Any other or missing action does nothing, and nothing is written to the response.
        User user = controllerHelper.getUser(request);

        String id = request.getParameter("id");
        LunaCollectionId lunaCollectionId = InscribeMedia.getCollectionId(id);
        String recordId = InscribeMedia.getRecordId(id, true);
        String mediaId = InscribeMedia.getMediaId(id, true);
        String action = request.getParameter("action");
        if (StringUtils.isNotEmpty(action)) {
            if (action.equals("commit")) {
                inscribe.commitRecord(lunaCollectionId, Template.entityType.Record, recordId, user);
                inscribe.commitRecord(lunaCollectionId, Template.entityType.Media, mediaId, user);
            } else if (action.equals("revert")) {
                inscribe.revertRecord(lunaCollectionId, Template.entityType.Record, recordId, user);
                inscribe.revertRecord(lunaCollectionId, Template.entityType.Media, mediaId, user);
            }
        }
    }

    @RequestMapping(value = "/delete", method = RequestMethod.POST)
    public void delete(HttpServletRequest request, HttpServletResponse response) throws Exception {
        User user = controllerHelper.getUser(request);

        String mediaId = request.getParameter("mediaId");
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        Subject subject = SecurityUtils.getSubject();

        // Deletes only when the subject holds delete:media for the request's collection.
        // Otherwise, or with no mediaId, nothing happens and no error is returned.
        if ((StringUtils.isNotEmpty(mediaId)) && subject.isPermitted("delete:media:" + lunaCollectionId.toString())) {
            inscribe.deleteMedia(lunaCollectionId, mediaId, user);
            // The index is committed right after the deletion so searches stop returning the
            // media.
            inscribe.commitIndex();
        }
    }

    @RequestMapping(value = "/saveMediaDetails", method = RequestMethod.POST)
    public void saveMediaDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        User user = controllerHelper.getUser(request);
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        // A missing or invalid collection id falls back to the id of the collection with unique id
        // 0.
        if (lunaCollectionId == null || !lunaCollectionId.isValid()) // Set collection id as zero (default) , if
            // invalid
            lunaCollectionId = CollectionService.getCollectionByUniqueId(0).getId();

        String mediaId = null;
        String status = request.getParameter("status");
        // With a status parameter, only that status is set, on the single mediaId. An empty
        // mediaId passes a null list. Otherwise the JSON in the value parameter is saved through
        // MediaDetailsService.
        if (StringUtils.isNotEmpty(status)) {
            mediaId = request.getParameter("mediaId");
            List<String> mediaIdList = null;
            if (StringUtils.isNotEmpty(mediaId)) {
                mediaIdList = new ArrayList<String>();
                mediaIdList.add(mediaId);
            }
            inscribe.updateMediaStatus(lunaCollectionId, user, mediaIdList, status);
            inscribe.commitIndex();
        } else {
            JsonObject responseJson = null;
            try {
                String data = request.getParameter("value");
                JsonObject gsonObj = JsonParser.parseString(data).getAsJsonObject();
                // mediaId is captured before the save, so the error reply can name it even when
                // the save fails.
                if (gsonObj.has("mediaId"))
                    mediaId = gsonObj.get("mediaId").getAsString();
                responseJson = mediaDetailsService.saveOneMediaRecordFromJson(lunaCollectionId, user, gsonObj);
            } catch (Exception e) {
                logger.error("Media update failed ", e);
            }

            try {
                OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream(), "UTF8");
                // A null result, from a parse or save failure, is answered with an object carrying
                // the mediaId and an _error message instead of the saved JSON.
                if (responseJson == null) {
                    JsonObject err = new JsonObject();
                    err.addProperty("mediaId", mediaId == null ? "" : mediaId);
                    err.addProperty("_error", "Media update failed");
                    responseJson = err;
                }
                outToCaller.write(responseJson.toString());
                outToCaller.flush();
                outToCaller.close();
            } catch (IOException e) {
                logger.error("Error while sending the response", e);
            }
        }
    }

    /**
     * Bulk media metadata patch; the JSON request body is handed to {@link MediaDetailsService}, which streams NDJSON back.
     */
    @RequestMapping(value = "/bulkPatchMediaFields", method = RequestMethod.POST)
    public void bulkPatchMediaFields(HttpServletRequest request, HttpServletResponse response) throws Exception {
        User user = controllerHelper.getUser(request);
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        if (lunaCollectionId == null || !lunaCollectionId.isValid())
            lunaCollectionId = CollectionService.getCollectionByUniqueId(0).getId();

        // The whole body is read into memory and parsed once. A parse failure, or a body that is
        // not a JSON object, makes getAsJsonObject throw and gives 400 before any content header
        // is set.
        String payload = request.getReader().lines().collect(Collectors.joining("\n"));
        JsonObject root;
        try {
            root = JsonParser.parseString(payload).getAsJsonObject();
        } catch (Exception e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid JSON body");
            return;
        }
        // The content type is fixed before the service starts streaming NDJSON lines.
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setContentType("application/x-ndjson; charset=UTF-8");
        mediaDetailsService.streamBulkPatchNdjson(request, response, lunaCollectionId, user, root);
    }

    @RequestMapping(value = "getMediaMetaData", method = RequestMethod.GET)
    public void getMediaMetaData(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String mediaId = request.getParameter("mediaId");
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        if (lunaCollectionId == null || !lunaCollectionId.isValid())
            lunaCollectionId = CollectionService.getCollectionByUniqueId(0).getId();
        // The draft copy is preferred; the committed copy is read only when no draft exists.
        MediaVo mediaXml = inscribe.getMediaXml(lunaCollectionId, mediaId, false);
        if (mediaXml == null)
            mediaXml = inscribe.getMediaXml(lunaCollectionId, mediaId, true);
        response.setCharacterEncoding("UTF-8");
        OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
        JSONObject mediaMetadata = new JSONObject();

        // Custom fields go under a localized title. json-lib's accumulate turns a repeated key
        // into an array, so several labels give "label": [a, b], while a single label stays a
        // plain string.
        JSONObject mediaFields = mediaXml.getFieldMapJson();
        if (mediaFields != null)
            mediaMetadata.accumulate(
                    WebMessageManager.getMessage(MessageManager.MessageKeys.MEDIA_INFO_CUSTOM_FIELDS_TITLE, request),
                    mediaFields);
        mediaMetadata.accumulateAll(mediaXml.getMetaData(true));

        // add book flag and media type to make available for exporter extraction of transcriptions
        mediaMetadata.accumulate("book", mediaXml.isBook());
        // book and mediaType are included so that exporters reading this JSON can find
        // transcriptions.
        mediaMetadata.accumulate("mediaType", mediaXml.getMediaType());
        
        // Add the media file name Extension
        String metaFileName = mediaXml.getFileName();
        if (StringUtils.isNotEmpty(metaFileName) && metaFileName.contains(".")) {
            mediaMetadata.accumulate("fileExt", metaFileName.substring(metaFileName.lastIndexOf(".") + 1));
        }

        // add the transcript to the metadata, if there is one
        ImageAnalysis ia = mediaXml.getImageAnalysis();
        if (ia != null && ia.getTranscript() != null) {
            mediaMetadata.accumulate("transcript", ia.getTranscript());
        }

        // add labels
        if (ia != null && ia.getLabels() != null) {
            for (String label : ia.getLabels()) {
                mediaMetadata.accumulate("label", label);
            }
        }

        // add landmarks
        if (ia != null && ia.getLandmarks() != null) {
            // Landmarks are made distinct through a HashSet, so their order in the output is not
            // fixed.
            Set<String> landMarkSet = new HashSet<String>(ia.getLandmarks());
            for (String landmark : landMarkSet) {
                mediaMetadata.accumulate("landmark", landmark);
            }
        }

        outToCaller.write(mediaMetadata.toString());
        outToCaller.flush();
        outToCaller.close();
    }

    @RequestMapping(value = "getSupplMetaData", method = RequestMethod.GET)
    public void getSupplMetaData(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Returns one supplemental file's JSON under a localized title. A playback URL is added
        // only when the subject may export sources in this collection and the download link ends
        // in .vtt, ignoring case. Lookup errors are logged, and the reply then carries whatever
        // supplJson was reached, possibly null.
        User user = controllerHelper.getUser(request);
        String mediaId = request.getParameter("mediaId");
        String supplFileName = request.getParameter("supplFileName");
        JSONObject supplJson = null;
        String supplId = null;
        Subject subject = SecurityUtils.getSubject();
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        if (lunaCollectionId == null || !lunaCollectionId.isValid())
            lunaCollectionId = CollectionService.getCollectionByUniqueId(0).getId();
        try {
            MediaVo mediaXml = inscribe.getMediaXml(lunaCollectionId, mediaId, false);
            if (mediaXml == null)
                mediaXml = inscribe.getMediaXml(lunaCollectionId, mediaId, true);
            supplJson = mediaXml.getMediaSupplJson(supplFileName);
            // Without supplElementId, no download link is requested.
            if (supplJson.has("supplElementId")) {
                supplId = supplJson.getString("supplElementId");
                // Playback link created only for vtt files
                try {
                    if (supplId != null && subject.isPermitted("export:source:" + lunaCollectionId.toString())) {
                        String supplDownloadUrl = inscribe.getSupplDownloadLink(lunaCollectionId, mediaId, supplId,
                                user);
                        if (StringUtils.endsWithIgnoreCase(supplDownloadUrl, ".vtt")) {
                            supplJson.accumulate("URL", supplDownloadUrl);
                        }
                    }
                } catch (Exception e) {
                    logger.error("Error while getting full url for suppl Media, supplId =  " + supplId + ", mediaId = "
                            + mediaId + "\n", e);
                }
            }
        } catch (Exception e) {
            logger.error("Error while retreiving the supplemental info for " + mediaId + "\n", e);
        }
        response.setCharacterEncoding("UTF-8");
        OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
        JSONObject mediaMetadata = new JSONObject();
        mediaMetadata.accumulate(
                WebMessageManager.getMessage(MessageManager.MessageKeys.SUPPL_INFO_TITLE, request), supplJson);
        outToCaller.write(mediaMetadata.toString());
        outToCaller.flush();
        outToCaller.close();
    }

    private void addMediaToLabel(String[] mediaIdsToLabel, int labelId, String label, Label.labelType type, User user)
            throws Exception {
        // Does nothing unless there are ids and either a non-empty label name or a positive label
        // id. The final true here and false in removeMediaFromLabel are the only differences
        // between the two updateMediaLabel calls.
        if (mediaIdsToLabel != null && mediaIdsToLabel.length > 0 && (StringUtils.isNotEmpty(label) || labelId > 0)) {
            inscribe.updateMediaLabel(user, Arrays.asList(mediaIdsToLabel), labelId, label, type, true);
        }
    }

    private void removeMediaFromLabel(String[] mediaIds, int labelId, Label.labelType type, User user) throws Exception {
        // Removal needs a positive label id and passes no name. A user without a starred label,
        // whose id arrives as -1, therefore removes nothing.
        if (mediaIds != null && mediaIds.length > 0 && labelId > 0) {
            inscribe.updateMediaLabel(user, Arrays.asList(mediaIds), labelId, null, type, false);
        }
    }

    @RequestMapping(value = "searchMedia", method = RequestMethod.GET)
    public void searchMedia(HttpServletRequest request, HttpServletResponse response) {
        // Answers the media picker with a JSON array of matching media. The source is a value
        // search, a label id or a system filter, checked in that order. An empty result writes an
        // empty body, not []. Exceptions are printed and swallowed, so the client gets no error
        // status.
        User user = controllerHelper.getUser(request);
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        int pageOffset = ParameterManager.getPageOffset(request, 0);
        int pageSize = SessionManager.getPageSize(request);

        InscribeMediaSearchResult mediaSearchResult = null;
        try {
            String field = request.getParameter("field");
            String value = request.getParameter("value");
            // A value without any query-special character is wrapped in quotes for a phrase
            // search, so red car becomes "red car". A value such as red* is passed unchanged.
            value = StringUtils.isNotEmpty(value)
                    && StringUtils.containsNone(value, new char[] { '+', '-', '&', '|', '!', '(', ')', '{', '}', '[',
                            ']', '^', '"', '~', '*', '?', ':', '\\' }) ? "\"" + value + "\"" : value;
            if (StringUtils.isNotEmpty(value)) {
                // Construct search query for all fields or else for the given field
                String searchQuery = StringUtils.isEmpty(field) ? value : field + ":" + value;
                List<String> fields = new ArrayList<String>();
                fields.add(SearchDAO.INTERNAL._MEDIAID.toString());
                fields.add(MediaVo.INDEX_FIELD.FILENAME.toString());
                fields.add(MediaVo.INDEX_FIELD.URLSIZE0.toString());
                fields.add(MediaVo.INDEX_FIELD.MEDIA_TYPE.toString());
                fields.add(SearchDAO.INTERNAL._MEDIA_STATUS.toString());
                mediaSearchResult = inscribe.findMedia(lunaCollectionId, searchQuery, fields, null, null, user);
            } else if (request.getParameter("label") != null) {
                Label labelDetails = inscribe.getLabel(Integer.parseInt(request.getParameter("label")), user);

                if (labelDetails != null && labelDetails.getMediaIds() != null) {
                    List<String> mediaIds = new ArrayList<String>();
                    // Ids that do not start with a dash are converted with getMediaId(..., false),
                    // and each resulting id is kept once.
                    for (String id : labelDetails.getMediaIds()) {
                        if (!id.startsWith("-"))
                            id = InscribeMedia.getMediaId(id, false); // To extract media Id from the value (which is
                        // <lcid>~<record id>~<media id>): <lcid>~~<media id>
                        if (!mediaIds.contains(id))
                            mediaIds.add(id);
                    }
                    mediaSearchResult = inscribe.getMediaList(mediaIds, pageOffset, pageSize, user);
                }
            } else if (request.getParameter("filter") != null) {
                String query = "";
                List<String> fields = new ArrayList<String>();
                fields.add(SearchDAO.INTERNAL._MEDIAID.toString());
                fields.add(MediaVo.INDEX_FIELD.FILENAME.toString());
                fields.add(MediaVo.INDEX_FIELD.URLSIZE0.toString());
                fields.add(MediaVo.INDEX_FIELD.MEDIA_TYPE.toString());
                // Each system filter builds a media-type query. The image variants add
                // mediaType:1, and the unreferenced variants exclude media whose IS_REFERENCED is
                // true. An unknown filter leaves the query blank, so no search runs.
                if (request.getParameter("filter").equals(Project.systemLabels.ORPHAN_MEDIA.toString())) { // if search
                    // all orphan media
                    query += SearchDAO.INTERNAL._TYPE.toString() + ":" + Template.entityType.Media.toString();
                } else if (request.getParameter("filter").equals(Project.systemLabels.ORPHAN_IMAGE.toString())) { // if
                    // search all orphan images
                    query += SearchDAO.INTERNAL._TYPE.toString() + ":" + Template.entityType.Media.toString();
                    query += " AND " + "mediaType" + ":" + 1;
                } else if (request.getParameter("filter")
                        .equals(Project.systemLabels.UNREFERENCED_ORPHAN_IMAGE.toString())) { // if search all
                    // unreferenced orphan images
                    query += SearchDAO.INTERNAL._TYPE.toString() + ":" + Template.entityType.Media.toString();
                    query += " AND " + "mediaType" + ":" + 1;
                    query += " AND NOT " + MediaVo.INDEX_FIELD.IS_REFERENCED.toString() + ":" + true;
                } else if (request.getParameter("filter")
                        .equals(Project.systemLabels.UNREFERENCED_ORPHAN_MEDIA.toString())) { // if search all
                    // unreferenced orphan media
                    query += SearchDAO.INTERNAL._TYPE.toString() + ":" + Template.entityType.Media.toString();
                    query += " AND NOT " + MediaVo.INDEX_FIELD.IS_REFERENCED.toString() + ":" + true;
                }
                if (StringUtils.isNotBlank(query))
                    mediaSearchResult = inscribe
                            .findMedia(lunaCollectionId, query, fields, null, null, 0, -1, user);
            }
            OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream());
            if (mediaSearchResult != null && CollectionUtils.isNotEmpty(mediaSearchResult.getMediaList())) {
                outToCaller.write(JSONArray.fromObject(mediaSearchResult.getMediaList()).toString());
            }
            outToCaller.flush();
            outToCaller.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println(e);
        }
    }

    /**
     * Builds the index fields to return, namely the id, the collection and each given collection's
     * display fields, plus two facets, and runs one search over all given collections. Returns
     * null for a null or empty collection list. When collections are given, displayFields must not
     * be null, since it is read once per collection.
     */
    private InscribeMediaSearchResult handleSearch(String searchQuery, String includeMediaFilter,
            String excludeMediaFilter, User user, List<LunaCollectionId> collectionIds, boolean isQuickSearch,
            int start, int maxResults, Map<LunaCollectionId, List<String>> displayFields, List<String> sortFields)
            throws Exception {

        if (collectionIds != null && !collectionIds.isEmpty()) {
            List<String> fields = new ArrayList<String>();
            fields.add(SearchDAO.INTERNAL._ID.toString());
            fields.add(SearchDAO.INTERNAL._COLLECTION.toString()); // if search is for more than
            // one collection

            if (CollectionUtils.isNotEmpty(collectionIds)) {
                for (LunaCollectionId lunaCollectionId : collectionIds) { // for all collection ids
                    if (CollectionUtils.isNotEmpty(displayFields.get(lunaCollectionId))) {
                        fields.addAll(displayFields.get(lunaCollectionId));
                    }
                }
            }

            List<String> mediaFacets = new ArrayList<String>(1);
            mediaFacets.add(SearchDAO.INTERNAL._MEDIAID.toString().toString());
            mediaFacets.add(SearchDAO.INTERNAL._MEDIA_RESTRICTED_TO.toString().toString());

            return inscribe.findRecordMedia(collectionIds, user, searchQuery, includeMediaFilter, excludeMediaFilter,
                    isQuickSearch, fields, displayFields, sortFields, mediaFacets, start, maxResults);
        }
        return null;
    }

    @RequestMapping(value = "processEntity", method = RequestMethod.POST)
    public void processEntity(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Either adds media to the system label given by labelId, or stars or unstars them. The
        // reply is {"response":"saved"} whether or not anything changed. Errors are logged and
        // rethrown.
        String[] objectId = request.getParameterValues("activeIds");
        String labelId = request.getParameter("labelId");
        String action = request.getParameter("actionReq");
        try {
            // We need to know whether user has permissions
            User user = controllerHelper.getUser(request);

            if (StringUtils.isNotEmpty(labelId)) { // Save the static/system labels for the logged in users
                addMediaToLabel(objectId, Integer.parseInt(labelId), null, Label.labelType.SYSTEM, user);
            } else if (action != null && (action.equals("star") || action.equals("xstar"))) {
                Label label = inscribe.getSystemLabelByUser(user, Label.systemLabel.STARRED);
                // Without a starred label the id is -1. Starring still proceeds because the label
                // name is passed, while unstarring does nothing.
                int starredLabelId = label == null ? -1 : label.getId();
                if (action.equals("star")) // Add to Starred list
                    addMediaToLabel(objectId, starredLabelId, Label.systemLabel.STARRED.toString(),
                            Label.labelType.SYSTEM, user);
                else if (action.equals("xstar")) // Remove from Starred list
                    removeMediaFromLabel(objectId, starredLabelId, Label.labelType.SYSTEM, user);
            }

            OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream());
            JSONObject json = new JSONObject();
            json.put("response", "saved");
            outToCaller.write(json.toString());
            outToCaller.flush();
            outToCaller.close();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e.toString());
            throw e;
        }
    }

    @RequestMapping(value = "updateFilter", method = RequestMethod.POST)
    public void updateFilter(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String filterId = request.getParameter("id");
        String action = request.getParameter("actionReq");
        MediaFilterService filterService = new MediaFilterService();
        // Deletes only when the action is delete and inscribe.getFilter finds the filter for the
        // current user. Nothing is written to the response either way.
        if (action != null && StringUtils.isNotEmpty(filterId) && action.equals("delete")
                && inscribe.getFilter(Integer.parseInt(filterId), controllerHelper.getUser(request)) != null) {
            filterService.deleteFilter(Integer.parseInt(filterId));
        }
    }

    /**
     * Deletes each selected id according to the target: Media, Record, or xMediaRec (record and
     * media together, or whichever one the id carries). The result is ANDed over ids, so one
     * failure makes it false. An id skipped for lack of permission, or an unknown target, leaves
     * the result unchanged. An empty target or no ids returns false.
     */
    private boolean deleteRequest(String deleteTarget, String[] selectedIds, User user) {
        boolean isDeleted = false;
        Subject subject = SecurityUtils.getSubject();
        if (StringUtils.isNotEmpty(deleteTarget) && selectedIds != null && selectedIds.length > 0) {
            isDeleted = true;
            for (String id : selectedIds) {
                // Cases:
                // 1. Delete linked media and record, 2. Delete only media, 3. delete only record
                String mediaId = InscribeMedia.getMediaId(id, true);
                String recordId = InscribeMedia.getRecordId(id, true);
                LunaCollectionId lunaCollectionId = InscribeMedia.getCollectionId(id); // collectionId out of
                // the id string
                if (deleteTarget.equals("Media")
                        && subject.isPermitted("delete:media:" + lunaCollectionId.toString())) {
                    try {
                        // The delete call comes before the &&, so it still runs for later ids
                        // after an earlier failure.
                        isDeleted = inscribe.deleteMedia(lunaCollectionId, mediaId, user) && isDeleted;
                    } catch (Exception e) {
                        isDeleted = false;
                        logger.error("Error while deleting media- " + mediaId, e);
                    }
                } else if (deleteTarget.equals("Record")
                        && subject.isPermitted("delete:entity:" + lunaCollectionId.toString())) {
                    try {
                        isDeleted = inscribe.deleteRecord(lunaCollectionId, recordId, user) && isDeleted;
                    } catch (Exception e) {
                        isDeleted = false;
                        logger.error("Error while deleting record- " + recordId, e);
                    }
                } else if (deleteTarget.equals("xMediaRec")
                        && subject.isPermitted("delete:entity:" + lunaCollectionId.toString())
                        && subject.isPermitted("delete:media:" + lunaCollectionId.toString())) {
                    try {
                        if (StringUtils.isNotEmpty(recordId) && StringUtils.isNotEmpty(mediaId)) { // Delete the media and remove
                            // from mediaList in record
                            isDeleted = inscribe.deleteRecordAndMedia(lunaCollectionId, recordId, mediaId, user) && isDeleted;
                        } else if (StringUtils.isNotEmpty(recordId)) { // if only record
                            isDeleted = inscribe.deleteRecord(lunaCollectionId, recordId, user) && isDeleted;
                        } else if (StringUtils.isNotEmpty(mediaId)) { // if only media
                            isDeleted = inscribe.deleteMedia(lunaCollectionId, mediaId, user) && isDeleted;
                        }
                    } catch (Exception e) {
                        isDeleted = false;
                        logger.error("Error while deleting media- " + mediaId, e);
                    }
                }
                // The index is committed after each id and once more at the end, even when nothing
                // was deleted.
                inscribe.commitIndex();
            }
        }
        inscribe.commitIndex();
        return isDeleted;
    }

    /**
     * Clears media fields for each id that has a media id and edit:media permission. An id lacking
     * either, or a clear that throws, makes the result false, but the loop continues with the
     * other ids. No ids returns false, and no index commit is made here.
     */
    private boolean clearMediaMetadataRequest(String[] selectedIds, User user) {
        boolean isCleared = false;
        Subject subject = SecurityUtils.getSubject();
        if (selectedIds != null && selectedIds.length > 0) {
            isCleared = true;
            for (String id : selectedIds) {
                String mediaId = InscribeMedia.getMediaId(id, true);
                LunaCollectionId lunaCollectionId = InscribeMedia.getCollectionId(id);
                if (StringUtils.isNotEmpty(mediaId) && subject.isPermitted("edit:media:" + lunaCollectionId.toString())) {
                    try {
                        inscribe.clearMediaFields(lunaCollectionId, mediaId, user);
                    } catch (Exception e) {
                        isCleared = false;
                        logger.error("Error while clearing media metadata - " + mediaId, e);
                    }
                } else {
                    isCleared = false;
                }
            }
        }
        return isCleared;
    }

    @RequestMapping(value = "/copy")
    public void copy(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Copies the selected media to destCollId. The reply carries the success message, or the
        // failure message if any id failed. With no destination or no ids, nothing is written.
        String copyToCollIdString = request.getParameter("destCollId");
        String[] selectedIds = request.getParameterValues("activeIds");
        User user = controllerHelper.getUser(request);

        Subject subject = SecurityUtils.getSubject();

        // Create permission is checked on the destination collection before any id is read.
        if (!subject.isPermitted("create:media:" + copyToCollIdString))
            throw new Exception("User cannot copy media");

        if ((copyToCollIdString != null) && (selectedIds != null)) {
            LunaCollectionId copyToCollId = new LunaCollectionId(copyToCollIdString);
            List<String> mediaIds = new ArrayList<String>();

            // Ids are reduced to distinct collection-plus-media ids, so a media shown in several
            // thumbnails is copied once.
            for (String id : selectedIds) {
                String mediaId = InscribeMedia.getMediaId(id, true);
                if (StringUtils.isNotEmpty(mediaId)) {
                    String mediaIdString = InscribeMedia.constructId(InscribeMedia.getCollectionId(id), null, mediaId);
                    if (!mediaIds.contains(mediaIdString))
                        mediaIds.add(mediaIdString);
                }
            }

            List<String> failedIds = new ArrayList<String>();

            for (String id : mediaIds) {
                try {
                    String mediaId = InscribeMedia.getMediaId(id, true);
                    MediaVo srcMedia = null;
                    LunaCollectionId lunaCollectionId = null;
                    if (StringUtils.isNotEmpty(mediaId)) {
                        lunaCollectionId = InscribeMedia.getCollectionId(id);
                        srcMedia = inscribe.getMediaXml(lunaCollectionId, mediaId, true);
                    }
                    // Books can be copied only into a real collection; otherwise the id is counted
                    // as failed.
                    if ((srcMedia != null) && ((copyToCollId.isValidCollection() || !srcMedia.isBook()))) {
                        MediaServiceFacade mediaServiceFacade = MediaServiceFacade.getInstance();

                        // Check for a cached valid media
                        Media media = mediaServiceFacade.getMediaById(lunaCollectionId, Long.parseLong(mediaId));
                        if (media == null) {
                            // Incase of annotations, the record is always a reference to the original media,
                            // so switch media to the original
                            String originaSrcMediaId = srcMedia.getOriginalMediaId();
                            if (StringUtils.isNotEmpty(originaSrcMediaId)) {
                                mediaId = InscribeMedia.getMediaId(originaSrcMediaId, true);
                                lunaCollectionId = InscribeMedia.getCollectionId(originaSrcMediaId);
                                srcMedia = inscribe.getMediaXml(lunaCollectionId, mediaId, true);
                            }
                        }

                        // Incase of reference media - copy the reference media first and pass it on
                        String refMediaId = srcMedia.getReferenceMediaId();

                        MediaVo destRefMediaVo = null;
                        if (StringUtils.isNotEmpty(refMediaId)) {
                            MediaVo srcRefMedia = inscribe.getMediaXml(lunaCollectionId, refMediaId, true);
                            destRefMediaVo = mediaServiceFacade.copyMedia(copyToCollId, lunaCollectionId, srcRefMedia,
                                    null, user, inscribe, bookTranscriptionService);
                        }
                        MediaVo destMediaVo = mediaServiceFacade.copyMedia(copyToCollId, lunaCollectionId, srcMedia,
                                destRefMediaVo, user, inscribe, bookTranscriptionService);
                        // A null result is turned into an exception so the catch below records the
                        // id as failed.
                        if (destMediaVo == null)
                            throw new Exception("media move failed");

                    } else {
                        failedIds.add(id);
                        continue;
                    }
                } catch (Exception e) {
                    failedIds.add(id);
                    logger.error("Copy failed for media " + id, e);
                    continue;
                }
            }
            String responseText = WebMessageManager.getMessage(
                            MessageManager.MessageKeys.THUMBNAIL_MEDIA_COPY_SUCCEEDED, request);
            if (!failedIds.isEmpty()) {
                responseText = WebMessageManager.getMessage(
                        MessageManager.MessageKeys.THUMBNAIL_MEDIA_COPY_FAILED, request);
            }
            OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream());
            JSONObject json = new JSONObject();
            json.put("response", responseText);
            outToCaller.write(json.toString());
            outToCaller.flush();
            outToCaller.close();
        }
    }

    @RequestMapping(value = "/move")
    public void move(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Moves the selected media from the request collection to destCollId. The move needs
        // delete permission on the source and create permission on the destination, and a move
        // into the same collection is refused. If the source keeps supplemental files in cloud
        // storage and the destination does not, nothing moves and a cloud message is returned.
        String moveToCollIdString = request.getParameter("destCollId");
        String[] selectedIds = request.getParameterValues("activeIds");
        User user = controllerHelper.getUser(request);
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        LunaCollectionId moveToCollId = new LunaCollectionId(moveToCollIdString);

        Subject subject = SecurityUtils.getSubject();

        if (lunaCollectionId.toString().equals(moveToCollIdString)
                || !(subject.isPermitted("delete:media:" + lunaCollectionId.toString()) && subject
                        .isPermitted("create:media:" + moveToCollIdString)))
            throw new Exception("User cannot copy media");

        String responseText = null;
        List<String> failedIds = new ArrayList<String>();

        Collection srcCol = inscribe.getCollectionById(lunaCollectionId);
        Collection destCol = inscribe.getCollectionById(moveToCollId);

        CloudStorageProperty srcStorageProp = srcCol.getCloudStorageProperty();
        CloudStorageProperty destStorageProp = destCol.getCloudStorageProperty();

        // Cloud storage is checked only for the supplemental element type.
        boolean isSrcCloudEnabled = srcStorageProp != null
                && srcStorageProp.isCloudEnabled(MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SUPPL.toString());
        boolean isDstCloudEnabled = destStorageProp != null
                && destStorageProp.isCloudEnabled(MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SUPPL.toString());

        if (isSrcCloudEnabled && !isDstCloudEnabled) {
            responseText = WebMessageManager.getMessage(
                            MessageManager.MessageKeys.THUMBNAIL_MEDIA_MOVE_CLOUD_NOT_ENABLED, request);
        } else if ((moveToCollIdString != null) && (selectedIds != null)) {

            List<String> mediaIds = new ArrayList<String>();
            for (String id : selectedIds) {
                String mediaId = InscribeMedia.getMediaId(id, true);
                if (StringUtils.isNotEmpty(mediaId) && !mediaIds.contains(InscribeMedia.constructId(InscribeMedia.getCollectionId(id), null, mediaId)))
                    mediaIds.add(InscribeMedia.constructId(InscribeMedia.getCollectionId(id), null, mediaId));
            }

            LunaCollectionId requestCollectionId = lunaCollectionId;
            for (String id : mediaIds) {
                // lunaCollectionId is reset on each pass because the original-media fallback below
                // can switch it to another collection for a single id.
                lunaCollectionId = requestCollectionId;
                try {
                    String mediaId = InscribeMedia.getMediaId(id, true);
                    MediaVo srcMedia = null;
                    if (StringUtils.isNotEmpty(mediaId))
                        srcMedia = inscribe.getMediaXml(lunaCollectionId, mediaId, true);

                    if ((srcMedia != null) && ((moveToCollId.isValidCollection() || !srcMedia.isBook()))) {
                        MediaServiceFacade mediaServiceFacade = MediaServiceFacade.getInstance();

                        // Check for a cached valid media
                        Media media = mediaServiceFacade.getMediaById(lunaCollectionId, Long.parseLong(mediaId));
                        if (media == null) {
                            // Incase of annotations, the record is always a reference to the original media,
                            // so switch media to the original
                            String originaSrcMediaId = srcMedia.getOriginalMediaId();
                            if (StringUtils.isNotEmpty(originaSrcMediaId)) {
                                mediaId = InscribeMedia.getMediaId(originaSrcMediaId, true);
                                lunaCollectionId = InscribeMedia.getCollectionId(originaSrcMediaId);
                                srcMedia = inscribe.getMediaXml(lunaCollectionId, mediaId, true);
                            }
                        }

                        // Incase of reference media - move the reference media first and pass it on
                        String refMediaId = srcMedia.getReferenceMediaId();

                        MediaVo destRefMediaVo = null;
                        if (StringUtils.isNotEmpty(refMediaId)) {
                            MediaVo srcRefMedia = inscribe.getMediaXml(lunaCollectionId, refMediaId, true);
                            destRefMediaVo = mediaServiceFacade.moveMedia(moveToCollId, lunaCollectionId, srcRefMedia,
                                    null, user, inscribe, bookTranscriptionService);
                        }
                        MediaVo destMediaVo = mediaServiceFacade.moveMedia(moveToCollId, lunaCollectionId, srcMedia,
                                destRefMediaVo, user, inscribe, bookTranscriptionService);
                        if (destMediaVo == null)
                            throw new Exception("media move failed");

                    } else {
                        failedIds.add(id);
                        continue;
                    }
                } catch (Exception e) {
                    failedIds.add(id);
                    logger.error("move failed for media " + id, e);
                    continue;
                }
                // Set after each successful id. The failure message below replaces it if any id
                // failed, and it stays null when no id was processed.
                responseText = WebMessageManager.getMessage(
                        MessageManager.MessageKeys.THUMBNAIL_MEDIA_MOVE_SUCCEEDED, request);
            }
        }
        if (!failedIds.isEmpty()) {
            responseText = WebMessageManager.getMessage(MessageManager.MessageKeys.THUMBNAIL_MEDIA_MOVE_FAILED,
                    request);
        }
        OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream());
        JSONObject json = new JSONObject();
        json.put("response", responseText);
        outToCaller.write(json.toString());
        outToCaller.flush();
        outToCaller.close();

    }

    @RequestMapping("/groupEdit")
    public ModelAndView groupEdit(HttpServletRequest request, HttpServletResponse response) {
        // Builds the group editor for the selected media. Field names come from the collection's
        // media fields and from the indexed field_ keys of the matching media. The media are split
        // into the user's own, shared editable and uneditable groups, and drafts among the
        // editable ones are counted.
        ModelAndView mv = new ModelAndView("groupMediaEditorView");
        controllerHelper.populateModelForUserSettings(request, mv);
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        mv.addObject(ControllerHelper.params.LUNA_COLLECTION_ID.toString(), lunaCollectionId);
        User user = controllerHelper.getUser(request);
        Collection collection = CollectionService.getCollectionById(lunaCollectionId);
        String[] mediaIds = request.getParameterValues("activeIds");
        List<String> mediaIdList = new ArrayList<String>();
        // Ids without a media id are kept as given; media ids are each kept once.
        for (String eachid : mediaIds) {
            String mediaId = InscribeMedia.getMediaId(eachid, true);
            if (StringUtils.isNotEmpty(mediaId)) {
                if (!mediaIdList.contains(mediaId))
                    mediaIdList.add(mediaId);
            } else {
                mediaIdList.add(eachid);
            }
        }
        StringBuffer query = null;
        if (mediaIdList != null && !mediaIdList.isEmpty()) {
            // The query matches the index ids of the selected media, as in ID:(x y ). For a
            // collection id that is not a real collection, it also requires the user to be the
            // creator or IS_PUBLIC to match 111*.
            query = new StringBuffer(SearchDAO.INTERNAL._ID.toString() + ":(");
            for (String id : mediaIdList) {
                query.append(CollectionTools.constructId(Template.entityType.Media, id)); // the index's id of a media
                query.append(" ");
            }
            query.append(")");
            if (lunaCollectionId != null && !lunaCollectionId.isValidCollection()) {
                query.append(" AND (" + SearchDAO.INTERNAL._MEDIA_CREATED_BY + ":" + user.getId() + " OR ");
                query.append(MediaVo.INDEX_FIELD.IS_PUBLIC + ":1" + "11*)");
            }
        }

        // Start with the collection's default media fields
        List<String> mediaFieldList = new ArrayList<String>();

        List<String> defaultMediaList = inscribe.getRepository().getMediaFields(lunaCollectionId);
        if (defaultMediaList != null) {
            mediaFieldList.addAll(defaultMediaList);
        }

        // Stores Ids of the medias that are result from the group edit query from search
        List<InscribeMedia> myMedia = new ArrayList<InscribeMedia>();
        List<InscribeMedia> sharedMedia = new ArrayList<InscribeMedia>();
        List<InscribeMedia> unEditableMedia = new ArrayList<InscribeMedia>();
        List<String> editMediaIds = new ArrayList<String>();
        int totalDraft = 0;

        try {
            SearchResponseDAO searchResults = inscribe.findRecords(lunaCollectionId, Template.entityType.Media, null,
                    query.toString(), null, null, null, 0, mediaIdList.size(), user);
            if (searchResults != null && searchResults.size() > 0) { // Get field information (group editing) from
                // multiple records
                editMediaIds = new ArrayList<String>();
                int n = searchResults.size();
                for (int i = 0; i < n; i++) {
                    boolean commit = true;

                    for (String key : searchResults.getResults(i).keySet()) {
                        // Index keys of the form field_<name><two chars> become display names: the
                        // prefix and the last two characters are cut, underscores become spaces
                        // and words are capitalized. For example, field_place_name_t gives Place
                        // Name. Autocomplete keys and alt-text fields are ignored, and names
                        // already listed are not added again.
                        if (key.toLowerCase().startsWith("field_")
                                && !key.toLowerCase().endsWith("_autocomplete")) {
                            if (!mediaFieldList.contains(key)) {
                                String fieldName = key.substring(6, key.length() - 2);
                                if (AltTextField.isAltTextField(fieldName)) {
                                    continue;
                                }
                                String display = WordUtils.capitalize(StringUtils.replace(fieldName, "_", " "));
                                if (!mediaFieldList.contains(display))
                                    mediaFieldList.add(display);
                            }
                        }
                    }
                    // _COMMIT false marks a draft. Drafts are counted only for media in the own
                    // and shared groups.
                    commit = Boolean.parseBoolean((String) searchResults.getResults(i)
                            .get(SearchDAO.INTERNAL._COMMIT.toString()).iterator().next());
                    InscribeMedia thisMedia = inscribe.constructMedia(searchResults.getResults(i), collection, user);
                    editMediaIds.add(String.valueOf(thisMedia.getMediaId()));
                    if (String.valueOf(user.getId()).equals(
                            searchResults.getResults(i).get(SearchDAO.INTERNAL._MEDIA_CREATED_BY.toString()).iterator()
                            .next())) // My User
                        // Documents
                    {
                        myMedia.add(thisMedia);
                        if (commit == false) {
                            totalDraft += 1;
                        }
                    } else {
                        String publicAccess = (String) searchResults.getResults(i)
                                .get(MediaVo.INDEX_FIELD.IS_PUBLIC.toString()).iterator().next();

                        // Media created by other users go to sharedMedia when the third character
                        // of their IS_PUBLIC value is 1, and to unEditableMedia otherwise.
                        if (publicAccess.charAt(2) == '1') {
                            sharedMedia.add(thisMedia);
                            if (commit == false) {
                                totalDraft += 1;
                            }
                        } else
                            unEditableMedia.add(thisMedia);
                    }
                }
            }

            // create string format JSON for populating the edit fields
            JSONArray fieldNameValueObject = null;

            JSONArray fieldList = new JSONArray();

            if (mediaFieldList != null && !mediaFieldList.isEmpty()) {
                for (String eachField : mediaFieldList) {
                    // Each field is sent as {"field_name_value_pair": [name]}, with a name and no
                    // value.
                    fieldNameValueObject = new JSONArray();
                    fieldNameValueObject.add(eachField);
                    fieldList.add(new JSONObject().accumulate("field_name_value_pair", fieldNameValueObject));
                }
            }

            JSONObject mediaJson = new JSONObject();
            mediaJson.accumulate("fields", fieldList);

            mv.addObject("mediaFields", mediaJson.toString());
            mv.addObject("total", editMediaIds.size());
            mv.addObject("activeIds", editMediaIds);

            if (!myMedia.isEmpty())
                mv.addObject("myMedia", myMedia);
            if (!sharedMedia.isEmpty())
                mv.addObject("sharedMedia", sharedMedia);
            if (!unEditableMedia.isEmpty())
                mv.addObject("unEditableMedia", unEditableMedia);

            if (totalDraft > 0) {
                mv.addObject("totalDraft", String.valueOf(totalDraft));
            }

        } catch (Exception e) {
            logger.error("Failed to retreive the medias ", e);
        }
        return mv;
    }

    @RequestMapping(value = "/groupSave", method = RequestMethod.POST)
    public void groupSave(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Applies one group edit to many media from the JSON in the value parameter. Edits can
        // change fields, alt text, deleted fields and public access, or, when none of these
        // change, only the status. Each media is saved only if the user owns it or it allows
        // public edit. The save commits only for the commit action.
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        User user = controllerHelper.getUser(request);

        Subject subject = SecurityUtils.getSubject();
        String data = request.getParameter("value");

        JsonParser jsonParser = new JsonParser();
        // value holds the whole edit as JSON. Its activeIds entry is a bracketed, comma-separated
        // string.
        JsonObject gsonObj = jsonParser.parse(data).getAsJsonObject();

        String mediaIds = gsonObj.get("activeIds").getAsString();
        boolean commit = false;

        String action = gsonObj.get("actionReq").getAsString();

        String status = null;
        // An empty record_status counts as no status.
        if (gsonObj.get("record_status") != null && !gsonObj.get("record_status").isJsonNull()) {
            status = gsonObj.get("record_status").getAsString();
            // only if it is valid (value set) and not null
            if (StringUtils.isEmpty(status))
                status = null;
        }

        if ("commit".equals(action)) {
            commit = true;
        }

        if (StringUtils.isNotEmpty(mediaIds)) {

            // The first and last characters are dropped and the rest is split on commas, so
            // "[12,15]" gives 12 and 15. Items are not trimmed here.
            String[] recordIdArray = mediaIds.substring(1, mediaIds.length() - 1).split(",");

            Map<String, String> fieldMap = new LinkedHashMap<String, String>();
            List<String> removeFieldList = new ArrayList<String>();
            String altTextValue = null;
            boolean altTextSubmitted = false;
            boolean altTextDeleted = false;
            JsonArray fieldJsonArray = (JsonArray) gsonObj.get("fields");
            JsonArray deletedFields = (JsonArray) gsonObj.get("deletedFields");
            JsonArray accessPermission = gsonObj.has("accessCombine") ? gsonObj.getAsJsonArray("accessCombine") : null;
            if (fieldJsonArray != null) {
                int n = fieldJsonArray.size();
                for (int i = 0; i < n; i++) {
                    Iterator<Map.Entry<String, JsonElement>> fieldUpdateJsonIt = ((JsonObject) fieldJsonArray.get(i))
                            .entrySet().iterator();
                    while (fieldUpdateJsonIt.hasNext()) {
                        Map.Entry<String, JsonElement> fieldEntry = fieldUpdateJsonIt.next();
                        // Each entry is an array [name, value, edited, originalName?]. Only
                        // entries whose third element is true are applied.
                        JsonArray fieldUpdateJson = fieldEntry.getValue().getAsJsonArray();
                        if (fieldUpdateJson != null && fieldUpdateJson.size() > 2
                                && fieldUpdateJson.get(2).getAsBoolean()) { // third value determines
                            // whether the update is needed or not (edit/unedit)
                            String fieldName = fieldUpdateJson.get(0).getAsString();
                            String fieldValue = fieldUpdateJson.get(1).getAsString();
                            // originalName defaults to the field name when the array has three
                            // entries. A JSON null in the fourth slot gives null, which skips the
                            // rename checks.
                            String originalName = (fieldUpdateJson.size() > 3)
                                    ? (fieldUpdateJson.get(3).isJsonNull() ? null
                                            : fieldUpdateJson.get(3).getAsString())
                                    : fieldName;
                            // A rename between an alt-text name and a regular name, in either
                            // direction, is refused with 400, and nothing from this request is
                            // saved.
                            if (StringUtils.isNotBlank(originalName)
                                    && (AltTextField.isAltTextField(originalName) != AltTextField
                                            .isAltTextField(fieldName))) {
                                // the Alt text field shouldn't change its name, since it has special handling on
                                // backend
                                response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                                        "The Alt Text field cannot be renamed.");
                                return;
                            }
                            // Alt text is kept apart from fieldMap. Any other valid name is queued
                            // for adding, and a valid, different original name is queued for
                            // removal, so a rename becomes remove-old then add-new.
                            if (isValidMediaFieldKey(fieldName)) {
                                if (AltTextField.isAltTextField(fieldName)) {
                                    altTextValue = fieldValue;
                                    altTextSubmitted = true;
                                } else {
                                    fieldMap.put(fieldName, fieldValue);
                                    if (StringUtils.isNotBlank(originalName) && !fieldName.equals(originalName)
                                            && isValidMediaFieldKey(originalName)) {
                                        removeFieldList.add(originalName);
                                    }
                                }
                            } else {
                                logger.warn("Skipping invalid media field name: " + fieldName);
                            }
                        }
                    }
                }
            }
            // remove deleted fields
            if (deletedFields != null && deletedFields.size() > 0) {
                int n = deletedFields.size();
                for (int i = 0; i < n; i++) {
                    String removeField = deletedFields.get(i).getAsString();
                    if (isValidMediaFieldKey(removeField)) {
                        // Deleting the alt-text field removes the stored lunaalttext field and
                        // also stops any submitted alt text from being written.
                        if (AltTextField.isAltTextField(removeField)) {
                            removeFieldList.add("lunaalttext");
                            altTextDeleted = true;
                        } else {
                            removeFieldList.add(removeField);
                        }
                    } else {
                        logger.warn("Skipping invalid media field name: " + removeField);
                    }
                }
            }
            boolean updateAccess = false;
            boolean isPublic = false;
            boolean isPublicRead = false;
            boolean isPublicEdit = false;
            boolean isPublicDelete = false;

            // accessCombine is [permissions, update], and access changes only when the second
            // entry is true. If the first entry is an array, the media become public, with read,
            // edit and delete taken from its entries 1 to 3; any other first entry makes them
            // non-public.
            if (accessPermission != null && accessPermission.size() > 1) {
                if (accessPermission.get(1).getAsBoolean()) { // if access values are to be updated
                    updateAccess = true;
                    if (accessPermission.get(0).isJsonArray()) {
                        isPublic = true;
                        JsonArray accessPermissionValue = accessPermission.get(0).getAsJsonArray();
                        if (accessPermissionValue.get(1).getAsBoolean()) {
                            isPublicRead = true;
                        }
                        if (accessPermissionValue.get(2).getAsBoolean()) {
                            isPublicEdit = true;
                        }
                        if (accessPermissionValue.get(3).getAsBoolean()) {
                            isPublicDelete = true;
                        }
                    }
                }
            }
            // With no field, alt-text or access change, only the status can change. For a
            // non-super-admin, an index query narrows the ids to media the user created; a super
            // admin's ids are used as given, trimmed.
            if (fieldMap.isEmpty() && removeFieldList.isEmpty() && !altTextSubmitted && !updateAccess) {
                if (status != null && status != null) {
                    List<String> mediaIdList = new ArrayList<String>();
                    List<String> fields = new ArrayList<String>();
                    fields.add(SearchDAO.INTERNAL._MEDIAID.toString());
                    if (!subject.hasRole(PermissionManager.getRoleSuperAdmin())) {
                        StringBuilder query = new StringBuilder(SearchDAO.INTERNAL._MEDIAID.toString());
                        query.append(":(");
                        for (String id : recordIdArray) {
                            query.append(id).append(" ");
                        }
                        query.append(")");
                        query.append(" AND ").append(SearchDAO.INTERNAL._MEDIA_CREATED_BY.toString()).append(":")
                                .append(user.getId());
                        // The number of results is capped at the number of ids.
                        SearchResponseDAO sr = inscribe.findRecords(lunaCollectionId, Template.entityType.Media, null,
                                query.toString(), fields, null, null, 0, recordIdArray.length, user);
                        // 0,-1 does not work
                        if (sr != null && sr.size() > 0) {
                            String id;
                            for (int i = 0; i < sr.size(); i++) {
                                id = (String) sr.getResults(i).get(SearchDAO.INTERNAL._MEDIAID.toString()).iterator()
                                        .next();
                                mediaIdList.add(id);
                            }
                        }
                    } else {
                        for (String id : recordIdArray) {
                            mediaIdList.add(id.trim());
                        }
                    }
                    inscribe.updateMediaStatus(lunaCollectionId, user, mediaIdList, status);
                    inscribe.commitIndex();
                }
            } // Only the status may be updated, if there are no field values to be updated
            else {
                List<String> mediaFields = inscribe.getRepository().getMediaFields(lunaCollectionId);
                boolean isMediaFieldsEmptyAllowed = true;

                if (isMediaFieldsEmptyAllowed || (mediaFields != null && !mediaFields.isEmpty())) {
                    List<String> mediaIdList = new ArrayList<String>();
                    for (String mid : recordIdArray) {
                        // Each id is reduced to its media id, or kept as given when that yields
                        // nothing.
                        mediaIdList.add(StringUtils.defaultIfEmpty(InscribeMedia.getMediaId(mid.trim(), true), mid));
                    }
                    for (String id : mediaIdList) {
                        // The draft is edited when one exists; otherwise the committed copy.
                        MediaVo media = inscribe.getMediaXml(lunaCollectionId, id.trim(), false);
                        if (media == null)
                            media = inscribe.getMediaXml(lunaCollectionId, id.trim(), true);

                        if (media != null
                                && (String.valueOf(user.getId()).equals(media.getOwner()) || media.isPublicEdit())) {

                            if (!fieldMap.isEmpty() || !removeFieldList.isEmpty() || altTextSubmitted) {
                                // Before the first field edit of a media with no fields, its image
                                // analysis adds the transcript, the labels and the distinct
                                // landmarks as fields.
                                if (!media.hasFields()) {
                                    ImageAnalysis ia = media.getImageAnalysis();
                                    if (ia != null && ia.getTranscript() != null) {
                                        media.addField("transcript", ia.getTranscript());
                                    }
                                    if (ia != null && ia.getLabels() != null) {
                                        for (String label : ia.getLabels()) {
                                            media.addField("label", label);
                                        }
                                    }
                                    if (ia != null && ia.getLandmarks() != null) {
                                        Set<String> landMarkSet = new HashSet<String>(ia.getLandmarks());
                                        for (String landmark : landMarkSet) {
                                            media.addField("landmark", landmark);
                                        }
                                    }
                                }                                

                                // Removals run before additions. A renamed field therefore ends up
                                // under its new name, and a field both deleted and edited keeps
                                // the edited value.
                                for (String removeField : removeFieldList) {
                                    media.removeField(removeField);
                                }

                                for (Map.Entry<String, String> fieldEntry : fieldMap.entrySet()) {
                                    media.addField(fieldEntry.getKey(), fieldEntry.getValue());
                                }

                                // Store the submitted alt text only when it differs from the current value
                                if (altTextSubmitted && !altTextDeleted) {
                                    String current = media.getFieldValueIgnoreCase("lunaalttext");
                                    if (!StringUtils.equals(StringUtils.trimToEmpty(current), StringUtils.trimToEmpty(altTextValue))) {
                                        media.setSingleField("lunaalttext", altTextValue, null);
                                    }
                                }
                            }
                            // Access is changed by owners and public editors alike. The read, edit
                            // and delete flags are touched only when the media is made public.
                            if (updateAccess) {
                                media.setPublic(isPublic);
                                if (isPublic) {
                                    media.setPublicRead(isPublicRead);
                                    media.setPublicEdit(isPublicEdit);
                                    media.setPublicDelete(isPublicDelete);
                                }
                            }
                            // Only the owner can change the status. A public editor can change
                            // fields and access, but not the status.
                            if (String.valueOf(user.getId()).equals(media.getOwner())) { // user is the media owner - so
                                // that he can change the
                                // media status
                                if (status != null) {
                                    media.setStatus(status);
                                }
                            }
                            // Each permitted media is saved, and the save commits only when the
                            // action was commit.
                            inscribe.saveMedia(lunaCollectionId, media, user, "group edited", commit);
                        }
                    }
                }
            }
        }
    }

    /**
     * A key passes when it is not blank, uses only allowlisted characters, and holds at least one
     * letter or digit. For example, "Title (en)" passes, while "__" and "a<b" fail.
     */
    private boolean isValidMediaFieldKey(String key) {
        if (StringUtils.isBlank(key)) {
            return false;
        }
        if (!MEDIA_FIELD_KEY_ALLOWLIST.matcher(key).matches()) {
            return false;
        }
        return key.matches(".*[A-Za-z0-9].*");
    }

    @RequestMapping(value = "/referenceMedia", method = RequestMethod.POST)
    public void referenceMedia(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Sets a custom thumbnail (reference media) for the media named by id. The thumbnail comes
        // either from uploaded files, imported into that media's batch, or from an existing media
        // named by refMediaId. The reference is marked referenced and saved, the main media is
        // pointed at it and saved, and the refreshed main media is written back as a JSON array.
        // With neither files nor refMediaId, nothing is written.
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        User user = controllerHelper.getUser(request);
        Collection collection = CollectionService.getCollectionById(lunaCollectionId);

        MultipartHttpServletRequest multipartRequest = null;
        if (request instanceof MultipartHttpServletRequest) {
            multipartRequest = (MultipartHttpServletRequest) request;
        }
        Iterator<String> fileNames = null;
        if (multipartRequest != null) {
            fileNames = multipartRequest.getFileNames();
        }
        List<File> mediaFiles = null;
        List<InscribeMedia> media = null;
        List<String> idList = new ArrayList<String>();
        String id = request.getParameter("id");
        String refMediaId = request.getParameter("refMediaId");
        idList.add(id);
        media = inscribe.getMediaList(lunaCollectionId, idList, user);

        if (fileNames != null) {
            mediaFiles = new ArrayList<File>();

            while (fileNames.hasNext()) {
                MultipartFile uploadedFile = multipartRequest.getFile(fileNames.next());

                if (uploadedFile != null) {
                    // FilenameUtils.getName keeps only the base name, so any path in the client's
                    // file name is dropped. The file is written to the upload directory, stored by
                    // the file manager, and from then on referred to by its stored full path.
                    String filename = FilenameUtils.getName(uploadedFile.getOriginalFilename());

                    File currentFile = new File(mediaUploadDir, filename);
                    org.apache.commons.io.FileUtils.copyInputStreamToFile(uploadedFile.getInputStream(), currentFile);

                    inscribe.getFileManager().saveFile(lunaCollectionId, currentFile);
                    currentFile = new File(inscribe.getFileManager().getFullPath(lunaCollectionId,
                            currentFile.getName(), null));

                    mediaFiles.add(currentFile);
                }
            }
        }

        List<MediaVo> refMediaList = new ArrayList<MediaVo>();
        if (mediaFiles != null && !mediaFiles.isEmpty()) {
            MediaImporter mediaImporter = new MediaImporter(inscribe);
            long batchId = -1;

            idList.add(id);
            media = inscribe.getMediaList(lunaCollectionId, idList, user);
            if (media != null && media.size() > 0)
                batchId = media.get(0).getBatchId();
            // Batch ids below 1, including the -1 used when no media was found, fall back to the
            // collection's default batch.
            if (batchId < 1)
                batchId = mediaImporter.getDefaultBatchId(collection, user);

            refMediaList = mediaImporter.importMedia(batchId, mediaFiles, collection, user,
                    "Media import thru adding custom thumbnail " + id);
        } else if (refMediaId != null) { // Adding an existing media as the reference image
            MediaVo thisRefMediaXml = inscribe.getMediaXml(lunaCollectionId, refMediaId, true);
            refMediaList.add(thisRefMediaXml);
        }

        if (refMediaList != null && !refMediaList.isEmpty()) {
            // Only the first imported or named reference media is used.
            MediaVo refMediaXml = refMediaList.get(0);
            refMediaXml.setReferenced(true);
            inscribe.saveMedia(lunaCollectionId, refMediaXml, user, "Custom Thumbnail uploaded", true);

            // The main media is read as the committed copy, using the first entry of the earlier
            // lookup.
            MediaVo mediaXml = inscribe.getMediaXml(lunaCollectionId, String.valueOf(media.get(0).getMediaId()), true); // Main
            // Media
            inscribe.updateMediaXmlReferenceImage(lunaCollectionId, mediaXml, refMediaXml.getId(), user);
            inscribe.saveMedia(lunaCollectionId, mediaXml, user, "Custom Thumbnail Added", true);

            StringBuilder mediaQuery = new StringBuilder(SearchDAO.INTERNAL._MEDIAID.toString()).append(":").append(
                    mediaXml.getId());
            InscribeMediaSearchResult mediaSearchResult = inscribe.findMedia(lunaCollectionId, mediaQuery.toString(),
                    null, null, null, user);
            OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream());
            if (mediaSearchResult != null && CollectionUtils.isNotEmpty(mediaSearchResult.getMediaList())) {
                outToCaller.write(JSONArray.fromObject(mediaSearchResult.getMediaList()).toString());
            }
            outToCaller.flush();
            outToCaller.close();
        }
    }

    @RequestMapping(value = "/unlinkReferenceMedia", method = RequestMethod.POST)
    public void unlinkReferenceMedia(HttpServletRequest request, HttpServletResponse response) throws Exception {
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        User user = controllerHelper.getUser(request);
        Collection collection = CollectionService.getCollectionById(lunaCollectionId);

        String mediaId = request.getParameter("mediaId");
        try {
            // Success echoes the mediaId. Failure replies 405 with an empty body.
            inscribe.unlinkReferenceMedia(collection.getId(), mediaId, user);
            OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream());
            outToCaller.write(mediaId);
            outToCaller.flush();
            outToCaller.close();
        } catch (Exception e) {
            logger.error("Could not unlink reference media!", e);
            response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream());
            outToCaller.write("");
            outToCaller.flush();
            outToCaller.close();
        }
    }

    @RequestMapping(value = "/supplementMedia", method = RequestMethod.POST)
    public void supplementMedia(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Attaches uploaded files as supplemental files of the media named by id. An unknown media
        // throws before any file is stored. Nothing is written to the response.
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        User user = controllerHelper.getUser(request);
        Collection collection = CollectionService.getCollectionById(lunaCollectionId);

        MultipartHttpServletRequest multipartRequest = null;
        if (request instanceof MultipartHttpServletRequest) {
            multipartRequest = (MultipartHttpServletRequest) request;
        }
        Iterator<String> fileNames = null;
        if (multipartRequest != null) {
            fileNames = multipartRequest.getFileNames();
        }
        List<File> mediaFiles = null;
        String id = request.getParameter("id");
        MediaVo srcMedia = inscribe.getMediaXml(lunaCollectionId, InscribeMedia.getMediaId(id, true), true);
        if (srcMedia == null)
            throw new Exception("Invalid Media");

        if (fileNames != null) {
            mediaFiles = new ArrayList<File>();

            while (fileNames.hasNext()) {
                MultipartFile uploadedFile = multipartRequest.getFile(fileNames.next());

                if (uploadedFile != null) {
                    String filename = FilenameUtils.getName(uploadedFile.getOriginalFilename());

                    File currentFile = new File(mediaUploadDir, filename);
                    org.apache.commons.io.FileUtils.copyInputStreamToFile(uploadedFile.getInputStream(), currentFile);

                    inscribe.getFileManager().saveFile(lunaCollectionId, currentFile);
                    currentFile = new File(inscribe.getFileManager().getFullPath(lunaCollectionId,
                            currentFile.getName(), null));

                    mediaFiles.add(currentFile);
                }
            }
        }

        if (mediaFiles != null && !mediaFiles.isEmpty()) {
            MediaImporter mediaImporter = new MediaImporter(inscribe);
            // The batch id must be numeric text, or parseLong throws. Values below 1 fall back to
            // the collection's default batch.
            long batchId = Long.parseLong(srcMedia.getBatchId());
            if (batchId < 1)
                batchId = mediaImporter.getDefaultBatchId(collection, user);

            mediaImporter.importSupplMedia(batchId, srcMedia, mediaFiles, collection, user,
                    "Media import thru adding custom thumbnail " + id);
        }
    }

    @RequestMapping(value = "/deleteSuppl", method = RequestMethod.POST)
    public void deleteSuppl(HttpServletRequest request, HttpServletResponse response) throws Exception {
        User user = controllerHelper.getUser(request);

        String mediaId = request.getParameter("mediaId");
        String supplElementId = request.getParameter("supplId");
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        Subject subject = SecurityUtils.getSubject();

        // The deletion needs delete:source permission. A missing id or missing permission does
        // nothing and writes nothing.
        if ((StringUtils.isNotEmpty(mediaId)) && (StringUtils.isNotEmpty(supplElementId))
                && subject.isPermitted("delete:source:" + lunaCollectionId.toString())) {
            try {
                inscribe.deleteSupplMedia(lunaCollectionId, mediaId, supplElementId, user);
                inscribe.commitIndex();
            } catch (Exception ex) {
                logger.error("Error in deleting supplemental file: [Media ID: " + mediaId + ", Supplemental ID:"
                        + supplElementId + "]", ex);
                response.setCharacterEncoding("UTF-8");
                response.setContentType(MediaType.APPLICATION_JSON.toString());
                // A failed deletion replies 400, with the exception message as the body.
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
                outToCaller.write(ex.getMessage());
                outToCaller.flush();
                outToCaller.close();
            }
        }
    }

    @RequestMapping(value = "/supplemental", method = RequestMethod.POST)
    public void supplemental(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Same upload steps as supplementMedia, with three differences. The request must be
        // multipart or the cast fails. The source media is looked up draft first. The reply echoes
        // srcMediaId, or gives 417 with an empty body when the import fails.
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        User user = controllerHelper.getUser(request);
        Collection collection = CollectionService.getCollectionById(lunaCollectionId);

        MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
        List<File> supplFiles = null;
        MediaVo srcMedia = null;

        String srcMediaId = request.getParameter("srcMediaId");
        Iterator<String> fileNames = multipartRequest.getFileNames();

        if (fileNames != null) {
            srcMedia = inscribe.getMediaXml(lunaCollectionId, srcMediaId, false);
            if (srcMedia == null)
                srcMedia = inscribe.getMediaXml(lunaCollectionId, srcMediaId, true);

            supplFiles = new ArrayList<File>();

            while (fileNames.hasNext()) {
                MultipartFile uploadedFile = multipartRequest.getFile(fileNames.next());

                if (uploadedFile != null) {
                    String filename = FilenameUtils.getName(uploadedFile.getOriginalFilename());

                    File currentFile = new File(mediaUploadDir, filename);
                    org.apache.commons.io.FileUtils.copyInputStreamToFile(uploadedFile.getInputStream(), currentFile);

                    inscribe.getFileManager().saveFile(lunaCollectionId, currentFile);
                    currentFile = new File(inscribe.getFileManager().getFullPath(lunaCollectionId,
                            currentFile.getName(), null));

                    supplFiles.add(currentFile);
                }
            }
        }

        if (supplFiles != null && !supplFiles.isEmpty()) {
            MediaImporter mediaImporter = new MediaImporter(inscribe);
            // -1 when no source media was found; the check below replaces it with the default
            // batch.
            long batchId = -1;
            if (srcMedia != null)
                batchId = Long.parseLong(srcMedia.getBatchId());

            if (batchId < 1)
                batchId = mediaImporter.getDefaultBatchId(collection, user);
            try {
                mediaImporter.importSupplMedia(batchId, srcMedia, supplFiles, collection, user,
                        "Supplement import thru Media Editor");

                response.setCharacterEncoding("UTF-8");

                OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
                outToCaller.write(srcMediaId);
                outToCaller.flush();
                outToCaller.close();
            } catch (Exception e) {
                logger.error("Error in importing suppl media", e);
                response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
                OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
                outToCaller.write("");
                outToCaller.flush();
                outToCaller.close();
            }
        }
    }

    @RequestMapping(value = "/getSupplementals")
    public void getSupplementals(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Lists the supplemental batch elements of each requested media as one JSON array. Ids may
        // be numeric or composite. For composite ids with no request collection, the collection
        // comes from the id. A media that fails to load is logged and adds nothing. With no ids,
        // nothing is written.
        String[] mediaIdList = req.getParameterValues("mediaId");
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(req);
        Collection collection = null;
        MediaBatchService mediaBatchService = new MediaBatchService();
        if (mediaIdList != null && mediaIdList.length > 0) {
            List<MediaBatchElement> supplElements = new ArrayList<MediaBatchElement>();
            if (lunaCollectionId != null) { // If drawer
                collection = CollectionService.getCollectionById(lunaCollectionId);
            }

            for (String id : mediaIdList) {
                String mediaId = null;

                if (!StringUtils.isNumeric(id)) { // if pass medialinking [0-50-125486-1] instead of mediaId
                    mediaId = InscribeMedia.getMediaId(id, true);
                    if (lunaCollectionId == null) {
                        collection = CollectionService.getCollectionById(InscribeMedia.getCollectionId(id));
                    }
                } else {
                    mediaId = id;
                }
                try {
                    // Load the draft copy
                    MediaVo mediaXml = inscribe.getMediaXml(lunaCollectionId, mediaId, false);
                    if (mediaXml == null)
                        mediaXml = inscribe.getMediaXml(lunaCollectionId, mediaId, true);

                    // The raw batch element of the media supplies the element id under which its
                    // supplemental elements are looked up.
                    MediaBatchElement mbe = mediaBatchService.getRawMediaBatchElement(
                            Long.valueOf(mediaXml.getBatchId()), Long.valueOf(mediaId), collection);
                    supplElements.addAll(mediaBatchService.getMediaSupplElements(Long.valueOf(mediaXml.getBatchId())
                            .longValue(), mbe.getBatchElementId(), collection));
                } catch (Exception e) {
                    logger.error("Error while retreiving the supplemental info for " + mediaId + "\n", e);
                }
            }
            resp.setCharacterEncoding("UTF-8");
            resp.setContentType(MediaType.APPLICATION_JSON.toString());
            OutputStreamWriter outToCaller = new OutputStreamWriter(resp.getOutputStream(), "UTF-8");
            outToCaller.write(JSONArray.fromObject(supplElements).toString());
            outToCaller.flush();
            outToCaller.close();
        }
    }

    @RequestMapping(value = "/getSupplInfo")
    public void getSupplInfo(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        String mediaId = req.getParameter("mediaId");
        String supplId = req.getParameter("supplId");
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(req);

        // Both mediaId and supplId are required; without them the request fails with an exception.
        if (StringUtils.isEmpty(mediaId) || StringUtils.isEmpty(supplId)) {
            logger.error("mediaid or supplId is not provided");
            throw new Exception("mediaid or supplId is not provided");
        }

        try {
            // Load draft copy
            MediaVo mediaXml = inscribe.getMediaXml(lunaCollectionId, mediaId, false);
            if (mediaXml == null)
                mediaXml = inscribe.getMediaXml(lunaCollectionId, mediaId, true);

            // The supplemental entry is picked by its id from the draft copy when one exists,
            // otherwise from the committed copy.
            JSONObject supplJson = mediaXml.getMediaSupplJsonById(supplId);

            resp.setCharacterEncoding("UTF-8");
            resp.setContentType(MediaType.APPLICATION_JSON.toString());
            OutputStreamWriter outToCaller = new OutputStreamWriter(resp.getOutputStream(), "UTF-8");
            outToCaller.write(JSONArray.fromObject(supplJson).toString());
            outToCaller.flush();
            outToCaller.close();
        } catch (Exception e) {
            logger.error("Error while retreiving the media info for " + mediaId + "\n", e);
        }
    }

    @RequestMapping(value = "/downloadSupplMedia")
    public ModelAndView downloadSupplMedia(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        String mediaId = req.getParameter("mediaId");
        String supplId = req.getParameter("supplId");
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(req);
        User user = controllerHelper.getUser(req);
        Subject subject = SecurityUtils.getSubject();
        try {
            // Without export:source permission, nothing is written and the response stays empty.
            if (subject.isPermitted("export:source:" + lunaCollectionId.toString())) {
                String supplDownloadUrl = inscribe.getSupplDownloadLink(lunaCollectionId, mediaId, supplId, user);

                MediaBatchElement mbe = inscribe.getSupplElement(lunaCollectionId, mediaId, supplId, user);

                resp.setContentType("application/x-download");
                // The download is named after the source file name of the supplemental element.
                resp.setHeader("Content-Disposition", "attachment; filename=" + mbe.getSrcFileName());

                // The remote file is streamed through this server to the browser. The stream is
                // flushed and closed afterwards.
                processRequest(new URI(supplDownloadUrl), resp);

                resp.getOutputStream().flush();
                resp.getOutputStream().close();
            }
        } catch (Exception e) {
            logger.error("Error while downloading suppl Media, supplId =  " + supplId + ", mediaId = " + mediaId
                    + "\n", e);
            // 500 is sent only if no bytes have been committed yet; once streaming has begun, the
            // status can no longer change.
            if (!resp.isCommitted())
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        return null;
    }

    @RequestMapping(value = "/annotations")
    public void getAnnotations(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        String[] mediaIds = req.getParameterValues("mediaId");
        List<Annotation> annotList = new ArrayList<Annotation>();
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(req);

        // A missing mediaId parameter throws. A failure after that is logged, and nothing is
        // written.
        if (mediaIds == null) {
            logger.error("mediaid is not provided");
            throw new Exception("mediaid is not provided");
        }

        try {
            for (int i = 0; i < mediaIds.length; i++) {

                // Load from draft copy
                MediaVo mediaXml = inscribe.getMediaXml(lunaCollectionId, mediaIds[i], false);
                if (mediaXml == null)
                    mediaXml = inscribe.getMediaXml(lunaCollectionId, mediaIds[i], true);
                ImageAnalysis ia = mediaXml.getImageAnalysis();
                annotList.addAll(ia.getAnnotations());
            }

            resp.setCharacterEncoding("UTF-8");
            resp.setContentType(MediaType.APPLICATION_JSON.toString());
            OutputStreamWriter outToCaller = new OutputStreamWriter(resp.getOutputStream(), "UTF-8");
            outToCaller.write(JSONArray.fromObject(annotList).toString());
            outToCaller.flush();
            outToCaller.close();
        } catch (Exception e) {
            logger.error("Error while retreiving annotations for " + mediaIds + "\n", e);
        }
    }

    @RequestMapping(value = "/annotation", method = RequestMethod.POST)
    public void editAnnotation(HttpServletRequest request, HttpServletResponse resp,
            @RequestParam(value = "mediaId", required = true, defaultValue = "") String id,
            @RequestParam(value = "tempId", required = true, defaultValue = "") String tempId,
            @RequestParam(value = "annotContent", required = true, defaultValue = "") String annotContent) throws Exception {
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        User user = controllerHelper.getUser(request);

        logger.error(" In edit annotation ");

        try {
            // media ID will be in collectionId-mediaId format. We want mediaID.
            String mediaId = CollectionTools.getMediaId(id);
            // The annotation is edited in the committed copy, and that copy is saved with commit.
            MediaVo mediaXml = inscribe.getMediaXml(lunaCollectionId, mediaId, true);
            if (mediaXml != null && StringUtils.isNotBlank(annotContent)) {
                ImageAnalysis ia = mediaXml.getImageAnalysis();
                AnnotationObj aObj = ia.getAnnotationById(tempId);
                // An unknown tempId changes nothing and leaves the status at its default. A
                // missing media or blank content sets status 420. In every case the body is "{}".
                if (aObj != null) {
                    aObj.setAnnotation(annotContent);
                    ia.updateAnnotation(tempId, aObj);
                    mediaXml.addImageAnalysis(ia);
                    try {
                        inscribe.saveMedia(lunaCollectionId, mediaXml, user, "Annotation edit", true);
                        resp.setStatus(HttpServletResponse.SC_OK);
                    } catch (Exception e) {
                        logger.error("MediaVo Xml could not be saved in repository-" + e.toString());
                        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    }
                }
            } else {
                resp.setStatus(420);
            }
            OutputStreamWriter outToCaller = new OutputStreamWriter(resp.getOutputStream(), "UTF-8");
            outToCaller.write("{}");
            outToCaller.flush();
            outToCaller.close();
        } catch (Exception e) {
            logger.error("Cannot edit annotation " + tempId + "\n", e);
        }
    }

    @RequestMapping(value = "/annotation", method = RequestMethod.DELETE)
    public void deleteAnnotation(HttpServletRequest request, HttpServletResponse response,
            @RequestParam(value = "mediaId", required = true, defaultValue = "") String id,
            @RequestParam(value = "tempId", required = true, defaultValue = "") String tempId) throws Exception {
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        User user = controllerHelper.getUser(request);
        logger.error(" In delete annotation ");

        try {
            String mediaId = CollectionTools.getMediaId(id);
            // Works on the committed copy. deleted reports whether the annotation was found and
            // the save succeeded; otherwise the status is 420. The reply always names the tempId
            // as deletedId.
            MediaVo mediaXml = inscribe.getMediaXml(lunaCollectionId, mediaId, true);
            if (mediaXml != null) {
                boolean deleted = false;
                ImageAnalysis ia;
                try {
                    ia = mediaXml.getImageAnalysis();
                    deleted = ia.deleteAnnotationById(tempId);
                    mediaXml.addImageAnalysis(ia);
                    inscribe.saveMedia(lunaCollectionId, mediaXml, user, "Annotation delete", true);

                } catch (Exception e) {
                    deleted = false;
                    logger.error("MediaVo Xml could not be saved in repository-" + e.toString());
                }
                if (deleted) {
                    response.setStatus(HttpServletResponse.SC_OK);
                } else {
                    response.setStatus(420);
                }
            }
            response.setCharacterEncoding("UTF-8");
            response.setContentType(MediaType.APPLICATION_JSON.toString());

            JSONObject toReturn = new JSONObject();
            toReturn.put("deletedId", tempId);

            OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
            outToCaller.write(toReturn.toString());
            outToCaller.flush();
            outToCaller.close();

        } catch (Exception e) {
            logger.error("Cannot delete annotation " + tempId + "\n", e);
        }
    }

    @RequestMapping(value = "/annotation/publish", method = RequestMethod.POST)
    public void publishAnnotation(HttpServletRequest request, HttpServletResponse resp,
            @RequestParam(value = "mediaId", required = true, defaultValue = "") String id,
            @RequestParam(value = "tempId", required = true, defaultValue = "") String tempId) throws Exception {
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        User user = controllerHelper.getUser(request);
        List<String> recordIds = new ArrayList<String>();
        try {
            String mediaId = CollectionTools.getMediaId(id);
            MediaVo mediaXml = inscribe.getMediaXml(lunaCollectionId, mediaId, true);
            SearchResponseDAO sr = null;
            // Linked records are searched only in a real collection. In other collections no
            // record is found, so nothing is published and the status becomes 420 when the
            // annotation exists.
            if (lunaCollectionId.isValidCollection()) {
                List<String> fields = new ArrayList<String>();
                fields.add(SearchDAO.INTERNAL._RECORDID.toString());
                fields.add(SearchDAO.INTERNAL._STATUS.toString());
                fields.add(SearchDAO.INTERNAL._COMMIT.toString());
                sr = inscribe.findRecords(lunaCollectionId, Template.entityType.InscribeMedia, null,
                        SearchDAO.INTERNAL._MEDIAID.toString() + ":" + mediaId, null, fields, null, null, 0, -1, user);
            }

            if (sr != null && sr.size() > 0) {
                int n = sr.size();
                for (int i = 0; i < n; i++) {
                    java.util.Map<String, java.util.Collection<Object>> eachResult = sr.getResults(i);
                    String recordId = (String) eachResult.get(SearchDAO.INTERNAL._RECORDID.toString()).iterator()
                            .next();
                    recordIds.add(recordId);
                }
            }

            if (mediaXml != null) {
                ImageAnalysis ia = mediaXml.getImageAnalysis();
                AnnotationObj aObj = ia.getAnnotationById(tempId);
                if (aObj != null) {
                    Annotation publishedAnnot = null;
                    boolean isPublished = false;
                    for (String recordId : recordIds) {
                        // For each linked record, the annotation gets that record's composite
                        // media id and is scaled and published. After the first pass imgHeight
                        // equals the media's max height, so later passes scale by 1.
                        aObj.setMediaId(CollectionTools.constructLunaMediaId(lunaCollectionId, recordId, mediaId));
                        logger.debug("Publishing annotation: " + aObj.getTempId() + " for item: " + aObj.getMediaId());
                        // This sets the correct scale for exported annotations
                        aObj = scaleRegion(aObj, mediaXml);

                        publishedAnnot = publishAnnotation(aObj);
                        if (publishedAnnot != null)
                            isPublished = true;
                    }

                    // One successful publish is enough for 200; otherwise the status is 420. The
                    // body is "{}" either way.
                    if (isPublished) {
                        resp.setStatus(HttpServletResponse.SC_OK);
                    } else {
                        resp.setStatus(420);
                    }
                }
            }
            OutputStreamWriter outToCaller = new OutputStreamWriter(resp.getOutputStream(), "UTF-8");
            outToCaller.write("{}");
            outToCaller.flush();
            outToCaller.close();
        } catch (Exception e) {
            logger.error("Cannot delete annotation " + tempId + "\n", e);
        }
    }

    @RequestMapping(value = "/imageAnalysis", method = RequestMethod.POST)
    public ModelAndView buildImageAnalysis(HttpServletRequest request, HttpServletResponse response,
            @RequestParam(value = "mediaId", required = true, defaultValue = "") String mediaId) throws Exception {
        ImageAnalysis ia = null;
        String collectionId = controllerHelper.getCollectionIdString(request);
        String[] options = request.getParameterValues("options");
        List<Integer> features = new ArrayList<Integer>();

        // mediaId, a collection and at least one option are required, or the request gets 400.
        if (StringUtils.isEmpty(mediaId) || StringUtils.isEmpty(collectionId) || options == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "mediaId, collection and options are required");
            return null;
        }

        // Get collection
        LunaCollectionId lcid = new LunaCollectionId(collectionId);
        Collection collection = CollectionService.getCollectionById(lcid);

        // Map the requested options to feature codes
        for (String f : options) {
            // Known option names map to feature codes (LABEL_DETECTION 1, TEXT_DETECTION 2,
            // LANDMARK_DETECTION 3, DOCUMENT_TEXT_DETECTION 8). Unknown names are ignored, so a
            // request with only unknown names runs no analysis.
            if (f.equalsIgnoreCase("LABEL_DETECTION"))
                features.add(1);
            if (f.equalsIgnoreCase("LANDMARK_DETECTION"))
                features.add(3);
            if (f.equalsIgnoreCase("TEXT_DETECTION"))
                features.add(2);
            if (f.equalsIgnoreCase("DOCUMENT_TEXT_DETECTION"))
                features.add(8);
        }

        User user = controllerHelper.getUser(request);

        MediaVo mediaXml = inscribe.getMediaXml(lcid, mediaId, true);
        if (mediaXml == null)
            logger.error("Unable to locate local file for media: " + mediaId);

        String[] idList = { mediaId };
        // The first listed item supplies the record id for the InscribeMedia that the analysis
        // runs against.
        List<InscribeMedia> ims = inscribe.getMediaList(lcid, Arrays.asList(idList), user);

        // Run the Google Vision and build the media analysis
        if (googleVisionService != null && features.size() > 0) {
            Media m = inscribe.constructMedia(mediaXml, collection, user);
            m.setLunaCollectionId(lcid); // set the luna collection id for building the more specific
            // media url
            InscribeMedia im = new InscribeMedia(lcid, ims.get(0).getRecordId(), m);
            // The result is attached to the committed copy and saved with commit. A failed save is
            // logged, and the annotations are still returned.
            ia = googleVisionService.requestAnalysis(im, lcid, mediaXml, features);
            mediaXml.addImageAnalysis(ia);
            try {
                inscribe.saveMedia(collection.getId(), mediaXml, user, "Image Analysis added thru uploader", true);
            } catch (Exception e) {
                logger.error("MediaVo Xml could not be saved in repository-" + e.toString());
            }
        }
        // The annotations are added without a name, so Spring derives the model key from their
        // type. With no analysis, the JSON view renders an empty object.
        ModelAndView mv = new ModelAndView(new MappingJackson2JsonView());
        if (ia == null || ia.getAnnotations() == null) {
        } else {
            mv.addObject(ia.getAnnotations());
        }
        return mv;
    }

    @RequestMapping(value = "/imageAnalysis", method = RequestMethod.GET)
    public ModelAndView fetchImageAnalysis(HttpServletRequest request, HttpServletResponse response,
            @RequestParam(value = "mediaId", required = true, defaultValue = "") String mediaId) throws Exception {
        ImageAnalysis ia = null;
        String collectionId = controllerHelper.getCollectionIdString(request);

        if (StringUtils.isEmpty(mediaId) || !StringUtils.isEmpty(collectionId)) {
        }

        LunaCollectionId lcid = new LunaCollectionId(collectionId);
        MediaVo mediaXml = inscribe.getMediaXml(lcid, mediaId, true);
        // A missing media gives 404 and no JSON body.
        if (mediaXml == null) {
            logger.error("Unable to locate local file for media: " + mediaId);
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Media not found: " + mediaId);
            return null;
        }

        ia = mediaXml.getImageAnalysis();

        ModelAndView mv = new ModelAndView(new MappingJackson2JsonView());
        if (ia == null || ia.getAnnotations() == null) {
        } else {
            mv.addObject(ia.getAnnotations());
        }
        return mv;
    }

    /**
     * Writes the resource targeted by the <code>uri</code> URI to the response. This mechanism is used to
     * proxy the resource back to the browser which cannot access the resource directly, due to cross-domain constraints.
     * 
     * @param uri the URI of the remote resource
     * @param response the response that will receive the remote resource
     */

    private void processRequest(URI uri, HttpServletResponse response) {

        RestTemplate restTemplate = new RestTemplate();

        // 200 is set before the remote call. A failing call throws out of this method to
        // downloadSupplMedia's catch.
        response.setStatus(HttpServletResponse.SC_OK);

        // The request callback adds nothing to the GET. The response extractor copies the remote
        // body straight into the servlet output stream, so the file is streamed, not held in
        // memory.
        restTemplate.execute(uri, HttpMethod.GET, requestCallback -> {

        }, responseExtractor -> {

            IOUtils.copy(responseExtractor.getBody(), response.getOutputStream());

            return null;
        });
    }

    /**
     * Resolves the principal of the currently signed-in user, used as the author of a published annotation.
     * Returns null if there is no principal or the lookup fails.
     */
    protected String resolveEditorPrincipal() {
       try {
            Object principal = org.apache.shiro.SecurityUtils.getSubject().getPrincipal();
            return principal != null ? principal.toString() : null;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Logs in through the exporter before every export and exports with the current principal as
     * author. A failed login is logged with the exporter's create URL, and null is returned.
     */
    private Annotation publishAnnotation(Annotation annot) {
        logger.info("mce = " + annotationExporter);
        Annotation publishedAnnot = null;
        if (annotationExporter.login())
            publishedAnnot = annotationExporter.export(annot, resolveEditorPrincipal());
        else
            logger.error("Unable to login! Url: " + annotationExporter.getCreateUrl());

        return publishedAnnot;
    }

    /**
     * Rescales an annotation region to the media's full size using the height ratio alone, for
     * both axes. For example, a max height of 2000 over an annotation image height of 500 gives
     * scale 4, so x 10 becomes 40 and fHeight 50 becomes 200. Casting to int truncates, so 12.7
     * becomes 12. imgWidth is set straight to the media's max width.
     */
    private AnnotationObj scaleRegion(AnnotationObj annot, MediaVo mediaXml) {

        int maxHeight = mediaXml.getMaxHeight();
        int maxWidght = mediaXml.getMaxWidth();

        int annotImgH = annot.getImgHeight();
        int annotImgW = annot.getImgWidth();

        double scale = (double) maxHeight / (double) annotImgH;

        annot.setfHeight((int) (annot.getfHeight() * scale));
        annot.setfWidth((int) (annot.getfWidth() * scale));
        annot.setImgHeight(maxHeight);
        annot.setImgWidth(maxWidght);
        annot.setxPos((int) (annot.getxPos() * scale));
        annot.setyPos((int) (annot.getyPos() * scale));
        return annot;
    }

    /**
     * Replaces the autowired ProjectEditor.
     */
    public void setProjectEditor(ProjectEditor projectEditor) {
        this.projectEditor = projectEditor;
    }

    /**
     * Sets the media upload dir. This is where uploaded files are stored to disk before being saved.
     * 
     * @param mediaUploadDir the new media upload dir
     */
    public void setMediaUploadDir(String mediaUploadDir) {
        this.mediaUploadDir = mediaUploadDir;
    }

    @Autowired
    public void setGoogleVisionService(GoogleVisionService googleVisionService) {
        this.googleVisionService = googleVisionService;
    }

    @Autowired
    public void setAnnotationExporter(AnnotationExporter annotationExporter) {
        this.annotationExporter = annotationExporter;
    }

    @Override
    protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        return null;
    }

}
