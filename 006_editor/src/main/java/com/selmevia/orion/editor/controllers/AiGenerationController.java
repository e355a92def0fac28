/*
 * Accepts AI generation jobs over HTTP, then reports on them, cancels them and lists them for the
 * signed-in user. generateAi checks and normalizes each request, turns every raw id into a media,
 * record and collection triple with resolveSelection, and checks edit permission with
 * canEditMedia. Alt-text requests go to generateAltText. Other requests are built item by item
 * into downstream bodies or per-item failures, and createGroupAndRespond submits them as one
 * group. Each group's request is saved through jobPersistenceService. pollGroup and cancelGroup
 * use that saved record, through ownedGroup, to limit access to the user who submitted the group.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.dto.AiGenerationRequest;
import com.selmevia.inscribe.dto.AiMediaType;
import com.selmevia.inscribe.dto.AiRequestBody;
import com.selmevia.inscribe.dto.BookRequestOptions;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.AltTextField;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.jobs.persistence.AiJobPersistenceServiceInterface;
import com.selmevia.orion.editor.domain.jobs.persistence.AiJobRequest;
import com.selmevia.orion.editor.domain.service.AiBookPackageException;
import com.selmevia.orion.editor.domain.service.AiGenerationService;
import com.selmevia.orion.editor.domain.service.AiMediaRequestBuilder;
import com.selmevia.orion.editor.domain.service.AiMediaTranscriptionService;
import com.selmevia.orion.editor.domain.service.AltTextRequestBuilder;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.security.permission.PermissionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

/**
 * REST controller for asynchronous AI summary/transcription/OCR generation.
 * <p>
 * Orchestrates the generation flow:
 * <ol>
 *   <li>Validate the request (media IDs, generation types, permissions)</li>
 *   <li>Build a {@link com.selmevia.inscribe.dto.AiRequestBody}
 *       per media item using {@link com.selmevia.orion.editor.domain.service.AiMediaRequestBuilder}.</li>
 *   <li>Submit the request bodies as a group job via
 *       {@link com.selmevia.orion.editor.domain.service.AiGenerationService}</li>
 *   <li>Return a {@code groupJobId} immediately (HTTP 202) — the caller polls
 *       {@link #pollGroup(String, HttpServletRequest)} which returns current status
 *       for all media in the group</li>
 * </ol>
 *
 * <p>Also handles job listing per user and group job cancellation.</p>
 */
@RestController
@RequestMapping("**/ai")
public class AiGenerationController {

    private static final Logger logger = LoggerFactory.getLogger(AiGenerationController.class);

    /**
     * Editor service used for media access checks, the super-admin list, media XML reads and the
     * collection cache; assigning it through setInscribe also replaces controllerHelper.
     */
    protected Editor inscribe;

    /**
     * Derives the current user and collection id from the request; generateAi and ownedGroup treat
     * a null helper as having no user, while getTranscriptionSegments and listUserJobs call it
     * directly and need it set.
     */
    protected ControllerHelper controllerHelper;

    /** Dispatches AI group jobs and reports their status */
    private final AiGenerationService aiGenerationService;

    /** Builds {@link com.selmevia.inscribe.dto.AiRequestBody} per media item */
    private final AiMediaRequestBuilder aiMediaRequestBuilder;

    /**
     * Optional bean injected with required=false; while it is null, the transcription-segments
     * endpoint answers 500 after reading the media record.
     */
    private AiMediaTranscriptionService transcriptionService;

    /**
     * Stores each group's request under its group id; ownership checks, cancellation permission
     * checks and the job list all read from this store.
     */
    @Autowired
    private AiJobPersistenceServiceInterface jobPersistenceService;

    /**
     * Not used directly here; it is handed to the generation service when an alt-text group
     * starts.
     */
    @Autowired
    private AltTextRequestBuilder altTextRequestBuilder;

    /**
     * Defaults to false; while false, any item whose build reports media type BOOK is recorded as
     * a dispatch failure and is never submitted.
     */
    @Value("${ai.book.enabled:false}")
    private boolean aiBookEnabled;

    /**
     * Defaults to true; lets a BOOK item whose package cannot be built be rebuilt without the
     * package, but only when the item is not visual-first.
     */
    @Value("${ai.book.manifest.fallback.enabled:true}")
    private boolean bookManifestFallbackEnabled;

    /**
     * Only the two final collaborators arrive through the constructor; the other dependencies are
     * filled in later by setter or field injection and are null until wiring finishes.
     */
    public AiGenerationController(AiGenerationService aiGenerationService,
                                   AiMediaRequestBuilder aiMediaRequestBuilder) {
        this.aiGenerationService = aiGenerationService;
        this.aiMediaRequestBuilder = aiMediaRequestBuilder;
    }

    /**
     * Spring injection of the inscribe bean to use
     *
     * @param inscribe The Inscribe service
     */
    @Autowired
    @Resource(name = "inscribe")
    public void setInscribe(Editor inscribe) {
        this.inscribe = inscribe;
        // A new helper is built around the editor on every call, so a helper set through
        // setControllerHelper before this setter runs is replaced.
        this.controllerHelper = new ControllerHelper(this.inscribe);
    }

    public void setControllerHelper(ControllerHelper controllerHelper) {
        // Overrides the helper that setInscribe builds; it lasts only if it is called after
        // setInscribe.
        this.controllerHelper = controllerHelper;
    }

    public void setAltTextRequestBuilder(AltTextRequestBuilder altTextRequestBuilder) {
        this.altTextRequestBuilder = altTextRequestBuilder;
    }

    @Autowired(required = false)
    public void setTranscriptionService(AiMediaTranscriptionService transcriptionService) {
        this.transcriptionService = transcriptionService;
    }

    /**
     * Main entry point: submit an AI generation job for one or more media items.
     * <ol>
     *   <li>Validate request (media IDs, generation types, permissions)</li>
     *   <li>For each media item, call AiMediaRequestBuilder to create an AiRequestBody</li>
     *   <li>Submit jobs via AiGenerationService.createGroupJob()</li>
     *   <li>Return a group job ID immediately (HTTP 202) — caller polls
     *       /poll-group/{groupId} for status</li>
     * </ol>
     *
     * @param request     the AI generation request (from UI)
     * @param httpRequest for current user context
     * @return 202 Accepted with group job ID, or error response
     */
    @PostMapping(value = "/generate", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> generateAi(@RequestBody AiGenerationRequest request,
                                        HttpServletRequest httpRequest) {
        logger.info("Received AI generation request: {}", request);
        try {
            // Runs before the other checks so a bookMaxPages/maxPages conflict becomes a 400, and
            // every later read sees aligned page limits and a bookMode of quick or deep.
            normalizeAndValidateBookRequest(request);
        } catch (IllegalArgumentException ex) {
            return ResponseEntity.badRequest().body(errorBody(ex.getMessage()));
        }

        List<String> idList = request.getMediaIds();
        if (idList == null || idList.isEmpty()) {
            return ResponseEntity.badRequest().body(errorBody("mediaIds is required"));
        }

        if (request.getGenerationType() == null || request.getGenerationType().isEmpty()) {
            return ResponseEntity.badRequest().body(errorBody("generationType cannot be empty"));
        }

        // Matching is case-insensitive, so a generation type of "ALT_TEXT" also selects the
        // alt-text path.
        boolean altTextRequested = containsIgnoreCase(request.getGenerationType(), "alt_text");

        // Alt text cannot be combined with other types: for example, ["alt_text", "summary"] is
        // rejected with 400 before any id is resolved.
        if (altTextRequested && request.getGenerationType().size() > 1) {
            return ResponseEntity.badRequest().body(errorBody("alt_text must be requested on its own"));
        }
        // Field names reserved for alt text cannot be the target of any other generation type.
        if (!altTextRequested && AltTextField.isAltTextField(request.getSummaryFieldName())) {
            return ResponseEntity.badRequest().body(errorBody("That field name is reserved for Alt Text"));
        }
        if (altTextRequested) {
            // Whatever the client sent is replaced with the fixed alt-text field, options and
            // type, so the request saved later has one canonical shape.
            request.setSummaryFieldName("lunaalttext");
            request.setSelectedOptions(Collections.singletonList("alt_text"));
            request.setGenerationType(Collections.singletonList("alt_text"));
        }

        // Stays null when there is no helper; canEditMedia then simply leaves it out of the set of
        // collections it checks.
        String urlCollectionId = controllerHelper == null
                ? null
                : controllerHelper.getCollectionIdString(httpRequest);

        // Alt text skips this all-or-nothing check because generateAltText checks each id
        // separately and records a denied id as a per-item failure.
        if (!altTextRequested && !canEditMedia(idList, request.getLunaCollectionId(), urlCollectionId)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(new java.util.LinkedHashMap<>());
        }

        // These defaults apply only to bare numeric ids; for composite ids, resolveSelection takes
        // the record and collection from the id itself.
        String defaultCollectionId = request.getLunaCollectionId();
        String defaultRecordId = request.getRecordId();
        String summaryFieldName = request.getSummaryFieldName();
        User user = controllerHelper == null ? null : controllerHelper.getUser(httpRequest);
        boolean isSuperAdmin = isSuperAdmin(user);

        // Every id either becomes a submittable body or a failure JSON keyed by its resolved media
        // id; the map keeps insertion order, and a repeated media id overwrites its earlier entry.
        List<AiRequestBody> downstreamBodies = new ArrayList<>();
        java.util.Map<String, String> immediateFailures = new java.util.LinkedHashMap<>();
        // The first non-blank collection and record seen fill any blanks in the request before it
        // is saved with the group.
        String firstResolvedCollectionId = null;
        String firstResolvedRecordId = null;

        try {
            // For page_transcription or page_ocr, media access is checked for every id before
            // anything is built; if a check throws, an UnauthorizedException gives 403 and any
            // other exception gives 500.
            boolean extractionRequested = request.getGenerationType().stream()
                    .anyMatch(type -> "page_transcription".equalsIgnoreCase(type)
                            || "page_ocr".equalsIgnoreCase(type));
            if (extractionRequested) {
                for (String id : idList) {
                    ResolvedSelection selection = resolveSelection(id, defaultRecordId, defaultCollectionId);
                    inscribe.requireMediaAccess(new LunaCollectionId(selection.collectionId), selection.mediaId);
                }
            }
            if (altTextRequested) {
                // The alt-text path returns here, so it never probes book capabilities or builds
                // per-item request bodies.
                return generateAltText(request, idList, defaultRecordId, defaultCollectionId, urlCollectionId, user, isSuperAdmin);
            }

            boolean bookVisionSupported = false;
            // A cap of -1 means no cap is known; the page-limit check below needs a cap above
            // zero, so these defaults switch it off.
            int visionQuickCap = -1;
            int visionDeepCap = -1;
            // Capabilities are read only when at least one per-media option asks for visual_first;
            // otherwise visual support stays false and both caps stay -1.
            if (requestsVisualFirst(request)) {
                aiGenerationService.invalidateBookSummaryCapabilities();
                bookVisionSupported = aiGenerationService.isBookVisionSupported();
                visionQuickCap = aiGenerationService.getBookVisionPageCap("quick");
                visionDeepCap = aiGenerationService.getBookVisionPageCap("deep");
            }
            for (String id : idList) {
                ResolvedSelection selection = resolveSelection(id, defaultRecordId, defaultCollectionId);
                if (firstResolvedCollectionId == null && hasText(selection.collectionId)) {
                    firstResolvedCollectionId = selection.collectionId;
                }
                if (firstResolvedRecordId == null && hasText(selection.recordId)) {
                    firstResolvedRecordId = selection.recordId;
                }

                // Options are looked up by the raw id first; if the result is not visual-first and
                // the per-media map has no entry for the raw id, they are looked up again by the
                // resolved media id, so clients can key options by either form.
                BookRequestOptions bookOptions = BookRequestOptions.resolve(request, id);
                if (!bookOptions.isVisualFirst() && request != null && request.getBookOptionsByMediaId() != null
                        && !request.getBookOptionsByMediaId().containsKey(id)) {
                    bookOptions = BookRequestOptions.resolve(request, selection.mediaId);
                }
                // Only "deep" selects the deep cap; because normalization leaves every other mode
                // as "quick", all other items use the quick cap.
                int effectiveVisionCap = "deep".equalsIgnoreCase(bookOptions.getBookMode())
                        ? visionDeepCap : visionQuickCap;
                // Example: a quick cap of 50 with bookMaxPages 80 records a failure asking the
                // user to resubmit; a null page limit or a cap of 0 or -1 skips this check.
                if (bookOptions.isVisualFirst()
                        && bookOptions.getBookMaxPages() != null
                        && effectiveVisionCap > 0
                        && bookOptions.getBookMaxPages().intValue() > effectiveVisionCap) {
                    immediateFailures.put(selection.mediaId, aiMediaRequestBuilder.buildUnsupportedResultJson(
                            selection.mediaId,
                            null,
                            "Visual-first page limit is now " + effectiveVisionCap
                                    + " for " + bookOptions.getBookMode() + " coverage. "
                                    + "Reopen the AI panel and resubmit."));
                    continue;
                }
                // When visual-first is requested but not supported, the item fails here; an
                // over-limit page count is reported first, because the check above comes earlier.
                if (bookOptions.isVisualFirst() && !bookVisionSupported) {
                    immediateFailures.put(selection.mediaId, aiMediaRequestBuilder.buildUnsupportedResultJson(
                            selection.mediaId,
                            null,
                            "Visual-first summaries are not available for the configured AI provider."));
                    continue;
                }
                AiMediaRequestBuilder.BuildResult build;
                try {
                    // May throw AiBookPackageException when the BOOK package cannot be prepared;
                    // any other exception ends the whole request with a 500.
                    build = aiMediaRequestBuilder.buildRequest(
                            selection.mediaId,
                            selection.recordId,
                            selection.collectionId,
                            request.getPromptTypes(),
                            request.getGenerationType(),
                            request.getSelectedOptions(),
                            bookOptions,
                            request.getCustomPrompt(),
                            summaryFieldName,
                            request.getPageIndices(),
                            request.getOverwrite(),
                            user,
                            isSuperAdmin);
                } catch (AiBookPackageException ex) {
                    // The fallback is refused for visual-first items because they need BOOK page
                    // images; an exception thrown by the fallback build itself reaches the outer
                    // 500 handler.
                    if (bookManifestFallbackEnabled && !bookOptions.isVisualFirst()) {
                        logger.warn("BOOK package generation failed for media {} in {}. Falling back to manifestUrl: {}",
                                selection.mediaId, selection.collectionId, ex.getMessage());
                        build = aiMediaRequestBuilder.buildRequestWithoutBookPackage(
                                selection.mediaId,
                                selection.recordId,
                                selection.collectionId,
                                request.getPromptTypes(),
                                request.getGenerationType(),
                                request.getSelectedOptions(),
                                bookOptions,
                                request.getCustomPrompt(),
                                summaryFieldName,
                                request.getPageIndices(),
                                request.getOverwrite(),
                                user,
                                isSuperAdmin);
                    } else {
                        // The failure message says whether the missing package blocked a
                        // visual-first summary or ordinary BOOK generation.
                        immediateFailures.put(selection.mediaId, aiMediaRequestBuilder.buildUnsupportedResultJson(
                                selection.mediaId,
                                null,
                                bookOptions.isVisualFirst()
                                        ? "package-image availability: Visual-first requires BOOK page images, "
                                        + "which could not be prepared: " + ex.getMessage()
                                        : "BOOK package generation unavailable: " + ex.getMessage()));
                        continue;
                    }
                }
                // This check comes after the build because the media type is only known from the
                // build result, and it applies to fallback builds too.
                if (build.getMediaType() == com.selmevia.inscribe.dto.AiMediaType.BOOK && !aiBookEnabled) {
                    immediateFailures.put(selection.mediaId, aiMediaRequestBuilder.buildUnsupportedResultJson(
                            selection.mediaId,
                            build.getSourceUrl(),
                            "BOOK AI support is disabled. Contact your administrator."));
                    continue;
                }
                // An item is submitted only when it is supported and has a body; in every other
                // case the builder's own failure JSON is recorded.
                if (build.isSupported() && build.getRequestBody() != null) {
                    downstreamBodies.add(build.getRequestBody());
                } else {
                    immediateFailures.put(selection.mediaId, build.getFailureJson());
                }
            }

            if (downstreamBodies.isEmpty() && immediateFailures.isEmpty()) {
                java.util.Map<String, Object> response = new java.util.LinkedHashMap<>();
                response.put("status", "failed");
                response.put("error", "No valid AI request could be created");
                return ResponseEntity.unprocessableEntity().body(response);
            }

            // A group is created even when some items failed; the failures are passed along with
            // the bodies, and the response counts both.
            return createGroupAndRespond(request, idList.size(), downstreamBodies, immediateFailures,
                    firstResolvedCollectionId, firstResolvedRecordId, user, null, isSuperAdmin);

        } catch (UnauthorizedException ex) {
            // Permission failures from requireMediaAccess, or from anything else inside the try
            // block, return 403 with no body.
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        } catch (Exception e) {
            logger.error("Failed to process AI generation request: {}", e.getMessage(), e);

            java.util.Map<String, Object> response = new java.util.LinkedHashMap<>();
            response.put("error", e.getMessage());
            response.put("status", "failed");
            // The id list is sent back as a single string, not as a JSON array.
            response.put("mediaIds", String.valueOf(idList));

            return ResponseEntity.internalServerError().body(response);
        }
    }

    /**
     * The Shiro role check comes first; any exception it throws, such as having no subject bound,
     * is ignored, and the check falls back to the editor's super-admin list, which gives false
     * when the editor is null.
     */
    private boolean isSuperAdmin(User user) {
        try {
            if (SecurityUtils.getSubject().hasRole(PermissionManager.getRoleSuperAdmin())) {
                return true;
            }
        } catch (Exception ignored) {
            // Fall through to listed-user check.
        }
        return inscribe != null && inscribe.isInSuperAdminList(user);
    }

    /**
     * Resolves and permission-checks each id on its own, so one bad or forbidden id becomes a
     * failure entry instead of rejecting the whole batch.
     */
    private ResponseEntity<?> generateAltText(AiGenerationRequest request, List<String> idList,
                                              String defaultRecordId, String defaultCollectionId,
                                              String urlCollectionId, User user,
                                              boolean isSuperAdmin) {
        List<AiGenerationService.AltTextSelection> selections = new ArrayList<>();
        java.util.Map<String, String> immediateFailures = new java.util.LinkedHashMap<>();
        String firstResolvedCollectionId = null;
        String firstResolvedRecordId = null;

        for (String id : idList) {
            ResolvedSelection selection = null;
            try {
                selection = resolveSelection(id, defaultRecordId, defaultCollectionId);
                // A blank media id is turned into an exception so the catch block below records it
                // as a failure.
                if (selection == null || !hasText(selection.mediaId)) {
                    throw new IllegalArgumentException("Could not resolve media id");
                }
                if (firstResolvedCollectionId == null && hasText(selection.collectionId)) {
                    firstResolvedCollectionId = selection.collectionId;
                }
                if (firstResolvedRecordId == null && hasText(selection.recordId)) {
                    firstResolvedRecordId = selection.recordId;
                }
                // Each raw id is checked with the request's default collection and the URL
                // collection, so both must also be editable.
                if (!canEditMedia(Collections.singletonList(id), defaultCollectionId, urlCollectionId)) {
                    immediateFailures.put(selection.mediaId, aiMediaRequestBuilder.buildUnsupportedResultJson(
                            selection.mediaId, null, "Permission denied"));
                    continue;
                }
                selections.add(new AiGenerationService.AltTextSelection(
                        selection.mediaId, selection.recordId, selection.collectionId));
            } catch (Exception ex) {
                // The failure is keyed by the resolved media id when there is one, and by the raw
                // id otherwise, so a resolution error is still reported against something the
                // caller sent.
                String failureId = selection != null && hasText(selection.mediaId) ? selection.mediaId : id;
                logger.warn("Could not resolve Alt Text selection for media {}", failureId, ex);
                immediateFailures.put(failureId, aiMediaRequestBuilder.buildUnsupportedResultJson(
                        failureId, null, "Could not resolve Alt Text selection"));
            }
        }

        // Blank request fields are filled from the first resolved item before the request is
        // saved, matching createGroupAndRespond.
        if (!hasText(request.getLunaCollectionId()) && hasText(firstResolvedCollectionId)) {
            request.setLunaCollectionId(firstResolvedCollectionId);
        }
        if (!hasText(request.getRecordId()) && hasText(firstResolvedRecordId)) {
            request.setRecordId(firstResolvedRecordId);
        }

        // Unlike the non-alt-text path, the group id is made here rather than by the generation
        // service.
        String groupId = "lunaLib_" + UUID.randomUUID().toString();
        // The group is prepared with its failures and the request is saved before the job starts,
        // so the ownership record exists as soon as the work begins.
        aiGenerationService.prepareAltTextGroupJob(groupId, selections, user, immediateFailures);
        jobPersistenceService.saveJobRequest(groupId, request, user);
        // Overwrite is on only when the request says exactly TRUE; null counts as false.
        aiGenerationService.startAltTextGroupJob(groupId, selections, user, altTextRequestBuilder,
                aiMediaRequestBuilder, Boolean.TRUE.equals(request.getOverwrite()), isSuperAdmin);

        java.util.Map<String, Object> response = new java.util.LinkedHashMap<>();
        response.put("groupJobId", groupId);
        response.put("status", "processing");
        response.put("requestedItems", idList.size());
        response.put("submittedItems", selections.size());
        response.put("failedAtDispatch", immediateFailures.size());
        // Always an empty list on this path.
        response.put("skippedAltTextIds", Collections.emptyList());
        return ResponseEntity.accepted().body(response);
    }

    /**
     * Fills blank request fields, creates the group through the service, saves the request under
     * the returned id and answers 202; generateAi passes null skippedIds, so that key is then left
     * out.
     */
    private ResponseEntity<?> createGroupAndRespond(AiGenerationRequest request, int requestedItems,
                                                    List<AiRequestBody> downstreamBodies,
                                                    java.util.Map<String, String> immediateFailures,
                                                    String firstResolvedCollectionId,
                                                    String firstResolvedRecordId,
                                                    User user,
                                                    List<String> skippedIds,
                                                    boolean isSuperAdmin) {
        if (!hasText(request.getLunaCollectionId()) && hasText(firstResolvedCollectionId)) {
            request.setLunaCollectionId(firstResolvedCollectionId);
        }
        if (!hasText(request.getRecordId()) && hasText(firstResolvedRecordId)) {
            request.setRecordId(firstResolvedRecordId);
        }
        String groupId = aiGenerationService.createGroupJob(downstreamBodies, user, immediateFailures, isSuperAdmin);
        // If saving fails after the group was created, the exception reaches generateAi's 500
        // handler even though the group exists.
        jobPersistenceService.saveJobRequest(groupId, request, user);

        java.util.Map<String, Object> response = new java.util.LinkedHashMap<>();
        response.put("groupJobId", groupId);
        response.put("status", "processing");
        response.put("requestedItems", requestedItems);
        response.put("submittedItems", downstreamBodies.size());
        response.put("failedAtDispatch", immediateFailures.size());
        if (skippedIds != null) {
            response.put("skippedAltTextIds", skippedIds);
        }
        return ResponseEntity.accepted().body(response);
    }

    /**
     * The expected value is compared against each entry, so null entries are not matched; the list
     * itself must be non-null, which generateAi checks before calling.
     */
    private static boolean containsIgnoreCase(List<String> values, String expected) {
        for (String value : values) {
            if (expected.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the book summary capabilities JSON, or a default JSON when none is available.
     */
    @GetMapping(value = "/book-summary-capabilities", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> bookSummaryCapabilities() {
        String body = aiGenerationService.getBookSummaryCapabilitiesJson();
        // When the service reports nothing, a fixed body is returned with both bookVisionSupported
        // and probeAvailable set to false.
        if (body == null) {
            return ResponseEntity.ok("{\"bookVisionSupported\":false,\"probeAvailable\":false}");
        }
        return ResponseEntity.ok(body);
    }

    // =================================================================
    // Polling
    // =================================================================

    /**
     * Return current status for all jobs in the group.
     * <p>
     * The response's {@code results} entry holds the group status reported by
     * the generation service. Groups not owned by the current user yield 404.
     *
     * @param groupId group ID from generateAi's 202 response
     * @return 200 with current group status
     */
    @GetMapping("/poll-group/{groupId}")
    public ResponseEntity<java.util.Map<String, Object>> pollGroup(@PathVariable String groupId,
                                                                   HttpServletRequest httpRequest) {
        // Missing groups and groups owned by someone else get the same empty 404, so the response
        // never shows which case applies.
        if (!ownedGroup(groupId, httpRequest).isPresent()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new java.util.LinkedHashMap<>());
        }
        java.util.Map<String, Object> groupStatus = aiGenerationService.getGroupStatus(groupId);
        java.util.Map<String, Object> response = new java.util.LinkedHashMap<>();
        response.put("groupJobId", groupId);
        response.put("results", groupStatus);
        return ResponseEntity.ok(response);
    }

    @GetMapping(value = "/transcription-segments/{mediaId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<java.util.Map<String, Object>> getTranscriptionSegments(@PathVariable String mediaId,
                                                                                  HttpServletRequest httpRequest) {
        // The collection comes only from the URL; the edit:media permission for that collection is
        // checked before the media record is read.
        String collectionId = controllerHelper.getCollectionIdString(httpRequest);
        org.apache.shiro.subject.Subject subject = SecurityUtils.getSubject();
        if (subject == null || !subject.isPermitted("edit:media:" + collectionId)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(new java.util.LinkedHashMap<>());
        }
        String currentTranscription = null;
        try {
            // A null result from the first lookup is retried with the boolean argument set to
            // true.
            MediaVo mediaRecord =
                    inscribe.getMediaXml(new LunaCollectionId(collectionId), mediaId, false);
            if (mediaRecord == null) {
                mediaRecord = inscribe.getMediaXml(new LunaCollectionId(collectionId), mediaId, true);
            }
            if (mediaRecord != null) {
                // Only the first Transcription value is used; no value leaves currentTranscription
                // null.
                java.util.List<String> values = mediaRecord.getFieldValues("Transcription");
                if (values != null && !values.isEmpty()) {
                    currentTranscription = values.get(0);
                }
            }
        } catch (Exception ex) {
            logger.warn("Could not read current transcription for collection {} media {}: {}",
                    collectionId, mediaId, ex.getMessage());
        }
        // This check runs after the media read, so a missing service is reported only after that
        // read has happened.
        if (transcriptionService == null) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(errorBody("Transcription segment service is unavailable"));
        }
        return ResponseEntity.ok(transcriptionService.readSegments(collectionId, mediaId, currentTranscription));
    }

    /**
     * Cancel an entire group job.
     * <p>
     * Only groups owned by the current user, with a known collection the user
     * may edit, can be cancelled.
     *
     * @param groupId group ID to cancel
     * @return 200 with cancelled=true/false
     */
    @PostMapping(value = "/cancel-group/{groupId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<java.util.Map<String, Object>> cancelGroup(@PathVariable String groupId,
                                                                     HttpServletRequest httpRequest) {
        // The same 404 is used for missing groups and groups owned by someone else.
        Optional<AiJobRequest> job = ownedGroup(groupId, httpRequest);
        if (!job.isPresent()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new java.util.LinkedHashMap<>());
        }
        // A stored collection id of "UNKNOWN" is refused; otherwise the stored media ids are split
        // on commas and checked against the stored collection only, without any URL collection.
        if (!job.isPresent() || "UNKNOWN".equals(job.get().getCollectionId())
                || !canEditMedia(Arrays.asList(String.valueOf(job.get().getMediaIds()).split(",")),
                job.get().getCollectionId(), null)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(new java.util.LinkedHashMap<>());
        }
        // The response reports whatever the service returned, so a false result still comes back
        // with status 200.
        boolean cancelled = aiGenerationService.cancelGroup(groupId);

        java.util.Map<String, Object> response = new java.util.LinkedHashMap<>();
        response.put("groupJobId", groupId);
        response.put("cancelled", cancelled);
        return ResponseEntity.ok(response);
    }

    // =================================================================
    // Job Listing
    // =================================================================

    /**
     * Display the list of AI jobs for the current user.
     * Loads all jobs from the database for the user, along with collection names.
     */
    @GetMapping("/jobs")
    public ModelAndView listUserJobs(HttpServletRequest httpRequest) {
        ModelAndView mv = new ModelAndView("aiJobListView");

        // The user-settings model is filled before the authentication check, but only the normal
        // view goes on to use it.
        controllerHelper.populateModelForUserSettings(httpRequest, mv);

        User user = controllerHelper.getUser(httpRequest);
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(httpRequest);

        Subject subject = SecurityUtils.getSubject();
        // Both a Shiro subject and a resolved user are required; otherwise the error view is
        // returned instead of the list.
        if (subject == null || user == null) {
            ModelAndView errorView = new ModelAndView("errorPageView");
            errorView.addObject("errorMessage", "User not authenticated or session expired.");
            return errorView;
        }

        List<AiJobRequest> jobs = jobPersistenceService.findJobsByUserId(user.getId());

        // Maps collection id strings to display names for the view; a null cache leaves the map
        // empty.
        Map<String, String> collectionNames = new HashMap<>();
        List<Collection> collectionCache = inscribe.getCollectionCache();
        if (collectionCache != null) {
            for (Collection c : collectionCache) {
                collectionNames.put(c.getCollectionIdString(), c.getCollectionName());
            }
        }

        mv.addObject("jobList", jobs);
        mv.addObject("lunaCollectionId", lunaCollectionId);
        mv.addObject("collectionNameMap", collectionNames);

        return mv;
    }

    /**
     * Empty when there is no helper, no user, no stored job, or a stored job with a null or
     * different user id.
     */
    private Optional<AiJobRequest> ownedGroup(String groupId, HttpServletRequest httpRequest) {
        User user = controllerHelper == null ? null : controllerHelper.getUser(httpRequest);
        if (user == null) {
            return Optional.empty();
        }
        return jobPersistenceService.getJob(groupId)
                .filter(job -> job.getUserId() != null && job.getUserId().equals(user.getId()));
    }

    /**
     * Collects the URL collection, the default collection and each id's resolved collection into
     * an ordered set without duplicates, then needs the edit:media permission on every one.
     * Example: ids ["12"], default "A", URL "B" means both A and B are checked. Any id without a
     * resolvable collection, or an empty set, gives false.
     */
    private boolean canEditMedia(List<String> mediaIds, String defaultCollectionId, String urlCollectionId) {
        Subject subject = SecurityUtils.getSubject();
        if (subject == null) {
            return false;
        }
        Set<String> collectionIds = new LinkedHashSet<>();
        if (hasText(urlCollectionId)) {
            collectionIds.add(urlCollectionId);
        }
        if (hasText(defaultCollectionId)) {
            collectionIds.add(defaultCollectionId);
        }
        for (String id : mediaIds) {
            // The record default is null here because only the collection matters for the
            // permission check.
            ResolvedSelection selection = resolveSelection(id, null, defaultCollectionId);
            if (!hasText(selection.collectionId)) {
                return false;
            }
            collectionIds.add(selection.collectionId);
        }
        for (String collectionId : collectionIds) {
            if (!subject.isPermitted("edit:media:" + collectionId)) {
                return false;
            }
        }
        return !collectionIds.isEmpty();
    }

    /**
     * An id that parses as a long is a bare media id and takes both defaults; anything else,
     * including null or a number too large for a long such as "99999999999999999999", is split by
     * the InscribeMedia helpers into record, media and collection.
     */
    private ResolvedSelection resolveSelection(String rawId, String defaultRecordId, String defaultCollectionId) {
        ResolvedSelection selection = new ResolvedSelection();
        try {
            Long.parseLong(rawId);
            selection.mediaId = rawId;
            selection.recordId = defaultRecordId;
            selection.collectionId = defaultCollectionId;
        } catch (Exception e) {
            selection.recordId = InscribeMedia.getRecordId(rawId, true);
            selection.mediaId = InscribeMedia.getMediaId(rawId, true);
            selection.collectionId = InscribeMedia.getCollectionIdString(rawId);
        }
        return selection;
    }

    private Map<String, Object> errorBody(String error) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("status", "failed");
        map.put("error", error);
        return map;
    }

    private boolean hasText(String value) {
        // Whitespace-only strings count as blank.
        return value != null && !value.trim().isEmpty();
    }

    /**
     * True when any non-null per-media option has a summary source equal to "visual_first" after
     * trimming, ignoring case; a null request or map gives false.
     */
    private static boolean requestsVisualFirst(AiGenerationRequest request) {
        if (request == null || request.getBookOptionsByMediaId() == null) {
            return false;
        }
        for (BookRequestOptions options : request.getBookOptionsByMediaId().values()) {
            if (options != null
                    && "visual_first".equalsIgnoreCase(StringUtils.trimToEmpty(options.getSummarySource()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Aligns the two page-limit fields and normalizes the mode. Example: bookMaxPages 40 with
     * maxPages null sets both to 40, while 40 with 50 throws. A mode of " Deep " becomes "deep",
     * and null or any other value becomes "quick". A null request is left as it is.
     */
    public static void normalizeAndValidateBookRequest(AiGenerationRequest request) {
        if (request == null) {
            return;
        }
        Integer canonical = request.getBookMaxPages();
        Integer legacy = request.getMaxPages();
        if (canonical != null && legacy != null && !canonical.equals(legacy)) {
            throw new IllegalArgumentException("bookMaxPages and maxPages cannot differ");
        }
        Integer normalizedPages = canonical != null ? canonical : legacy;
        if (normalizedPages != null) {
            request.setBookMaxPages(normalizedPages);
            request.setMaxPages(normalizedPages);
        }
        String normalizedMode = StringUtils.lowerCase(StringUtils.trimToEmpty(request.getBookMode()));
        if (!"deep".equals(normalizedMode)) {
            normalizedMode = "quick";
        }
        request.setBookMode(normalizedMode);
    }

    /**
     * Mutable holder filled by resolveSelection; any field may be null when the defaults or the
     * id-parsing helpers give nothing.
     */
    private static class ResolvedSelection {
        private String mediaId;
        private String recordId;
        private String collectionId;
    }
}
