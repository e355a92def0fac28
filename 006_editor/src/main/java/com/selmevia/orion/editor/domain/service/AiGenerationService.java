/*
 * Tracks AI generation jobs against a remote AI server and keeps all job and group state in
 * in-memory concurrent maps keyed by generated group and job ids. For a group, each request is
 * submitted to the async endpoint. The returned job id is recorded with its media id, user and
 * status, and the job is polled on the polling executor until the server sends a terminal payload.
 * Each finished job publishes a job event, and once every poll is done one group event follows.
 * Alt-text groups take two calls: prepareAltTextGroupJob registers placeholder jobs at once, then
 * startAltTextGroupJob builds requests on the build executor and swaps placeholders for real job
 * ids as submissions succeed. The remaining methods offer blocking and streaming generation, a
 * cached capability probe, and lenient parsing that turns many response shapes into result items,
 * status strings or field maps.
 */
package com.selmevia.orion.editor.domain.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.dto.AiMediaItem;
import com.selmevia.inscribe.dto.AiMediaType;
import com.selmevia.inscribe.dto.AiRequestBody;
import com.selmevia.inscribe.dto.AiSummaryResultItem;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.AltTextField;
import com.selmevia.orion.editor.event.AiGroupCompletedEvent;
import com.selmevia.orion.editor.event.AiJobCompletedEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;
import reactor.netty.http.client.HttpClient;

/**
 * Spring creates one instance of this bean by default, so every map below is shared by all groups
 * and threads in the application and lives only as long as the process.
 */
@Service
/**
 * AiGenerationService manages interaction with the Luna-AI service.
 *
 * Responsibilities:
 * - Submit asynchronous AI generation requests for group jobs
 * - Poll for results and resolve job/group statuses
 * - Maintain in-memory maps for job-to-media mapping and failure details
 * - Provide blocking and streaming APIs for immediate generation
 * - Parse AI results into structured DTOs and extract user-facing content
 * - Publish completion events via ApplicationEventPublisher for downstream persistence
 */
public class AiGenerationService {

    /**
     * Prefix of every group id created by createGroupJob; job ids made locally extend the group id
     * with _local_ or _pending_, which keeps them apart from each other.
     */
    public static final String LIBRARY_JOB_PREFIX = "lunaLib_";
    /**
     * Job statuses kept in jobIdToStatusMap: submitted on registration, generated,
     * partially_failed or failed from the result or local failure paths, skipped from the alt-text
     * build, cancelled from cancelGroup, and any value callers pass to the update methods.
     */
    public static final String JOB_STATUS_SUBMITTED = "submitted";
    public static final String JOB_STATUS_GENERATED = "generated";
    public static final String JOB_STATUS_SAVED = "saved";
    public static final String JOB_STATUS_SKIPPED = "skipped";
    public static final String JOB_STATUS_NOT_FOUND = "not_found";
    public static final String JOB_STATUS_TIMEOUT = "timeout";
    public static final String JOB_STATUS_FAILED = "failed";
    public static final String JOB_STATUS_PARTIALLY_FAILED = "partially_failed";
    public static final String JOB_STATUS_PERSISTENCE_FAILED = "persistence_failed";
    public static final String JOB_STATUS_CANCELLED = "cancelled";
    /**
     * Group statuses; deriveGroupStatus picks among finished, partially_finished and failed, and
     * failed is the same string as the job status.
     */
    public static final String GROUP_STATUS_STARTED = "started";
    public static final String GROUP_STATUS_PARTIALLY_FINISHED = "partially_finished";
    public static final String GROUP_STATUS_FINISHED = "finished";
    public static final String GROUP_STATUS_FAILED = "failed";

    private static final Logger logger = LoggerFactory.getLogger(AiGenerationService.class);
    /**
     * Destination used by extractFirstSuccessfulPersistenceFieldMap when the caller passes a blank
     * field name.
     */
    private static final String DEFAULT_PERSISTENCE_FIELD = "Summary";
    /**
     * Field that receives transcription text next to the summary in extractPersistenceFieldMap.
     */
    private static final String DEFAULT_TRANSCRIPTION_FIELD = "Transcription";

    /**
     * Keys tried, in this order and ignoring case, for the main content of a persistence
     * candidate; the first non-blank scalar wins.
     */
    private static final List<String> SUMMARY_CONTENT_KEYS = Arrays.asList("summary", "response", "content", "text");
    /**
     * The content keys plus transcription; extractPersistenceFieldMap handles these explicitly and
     * so never copies them again as extra fields.
     */
    private static final List<String> CANONICAL_CONTENT_KEYS = Arrays.asList("summary", "response", "content", "text", "transcription");
    /**
     * Metadata keys that never count as summary text or user-facing fields. Filled once in the
     * static block and only read after that; extractUserFacingFieldMap and extractSummaryText
     * match them exactly, while extractPersistenceFieldMap matches them ignoring case.
     */
    private static final Set<String> NON_SUMMARY_KEYS = ConcurrentHashMap.newKeySet();
    static {
        NON_SUMMARY_KEYS.add("status");
        NON_SUMMARY_KEYS.add("state");
        NON_SUMMARY_KEYS.add("provider");
        NON_SUMMARY_KEYS.add("usage");
        NON_SUMMARY_KEYS.add("processingMs");
        NON_SUMMARY_KEYS.add("mimeType");
        NON_SUMMARY_KEYS.add("mediaType");
        NON_SUMMARY_KEYS.add("sourceUrl");
        NON_SUMMARY_KEYS.add("error");
        NON_SUMMARY_KEYS.add("mediaId");
        NON_SUMMARY_KEYS.add("media_id");
        NON_SUMMARY_KEYS.add("id");
        NON_SUMMARY_KEYS.add("jobId");
        NON_SUMMARY_KEYS.add("result");
        NON_SUMMARY_KEYS.add("results");
        NON_SUMMARY_KEYS.add("bookMode");
        NON_SUMMARY_KEYS.add("bookSource");
        NON_SUMMARY_KEYS.add("processedPages");
        NON_SUMMARY_KEYS.add("totalPages");
        NON_SUMMARY_KEYS.add("clipped");
        NON_SUMMARY_KEYS.add("clipReason");
        NON_SUMMARY_KEYS.add("resumed");
        NON_SUMMARY_KEYS.add("attempt");
        NON_SUMMARY_KEYS.add("selectedPageIndices");
        NON_SUMMARY_KEYS.add("roleCounts");
        NON_SUMMARY_KEYS.add("generationType");
        NON_SUMMARY_KEYS.add("pageTranscriptions");
        NON_SUMMARY_KEYS.add("failedPages");
        NON_SUMMARY_KEYS.add("summarySource");
        NON_SUMMARY_KEYS.add("failedPageIndices");
        NON_SUMMARY_KEYS.add("transcription");
        NON_SUMMARY_KEYS.add("segments");
        NON_SUMMARY_KEYS.add("summaryStatus");
        NON_SUMMARY_KEYS.add("summaryError");
    }

    // Store groupId → (jobId → result)
    private final Map<String, Map<String, String>> groupResults = new ConcurrentHashMap<>();

    // Store jobId → mediaId for later use in caller
    private final Map<String, String> jobIdToIdMap = new ConcurrentHashMap<>();

    // Store jobId → owning user for persistence attribution
    private final Map<String, User> jobIdToUserMap = new ConcurrentHashMap<>();

    // Store jobId → status
    private final Map<String, String> jobIdToStatusMap = new ConcurrentHashMap<>();

    // Store jobId → failure detail for skipped or failed jobs
    private final Map<String, String> jobIdToFailureDetailMap = new ConcurrentHashMap<>();

    // Store jobId → skipped page indices
    private final Map<String, List<Integer>> jobIdToSkippedPagesMap = new ConcurrentHashMap<>();

    /**
     * Used by every blocking HTTP call here: direct generation, async submission and each poll
     * attempt. These calls run on the caller's thread or on a polling executor thread.
     */
    private final RestTemplate restTemplate = new RestTemplate();

    // Cached BOOK summary capabilities payload.
    private static final long CAPABILITY_CACHE_TTL_MS = 5 * 60 * 1000L;
    private static final int CAPABILITY_CONNECT_TIMEOUT_MS = 2000;
    private static final int CAPABILITY_READ_TIMEOUT_MS = 3000;
    /**
     * Read and written without a lock: concurrent cache misses each fetch, and the last writer's
     * body and time stay. A null body means nothing is cached.
     */
    private volatile String cachedCapabilitiesJson;
    private volatile long cachedCapabilitiesAtMs;

    /**
     * Gives the probe bounded timeouts, so a slow or absent server makes
     * getBookSummaryCapabilitiesJson fail quickly and return null instead of blocking the caller.
     */
    private static RestTemplate buildCapabilityRestTemplate() {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(CAPABILITY_CONNECT_TIMEOUT_MS);
        factory.setReadTimeout(CAPABILITY_READ_TIMEOUT_MS);
        return new RestTemplate(factory);
    }
    // Separate template for the capability probe with short timeouts
    // (2s connect / 3s read); the generic restTemplate has no timeout.
    private RestTemplate capabilityRestTemplate = buildCapabilityRestTemplate();

    /**
     * One Jackson mapper for all parsing and serialization; a configured ObjectMapper can be
     * shared across threads, which the polling tasks rely on.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Used only by generateAiResultsStreaming. Its base URL is fixed when it is built, so a later
     * setAiServerBaseUrl does not change where streaming requests go.
     */
    private final WebClient webClient;
    /**
     * Not final so setAiServerBaseUrl can replace it; each RestTemplate call builds its URL by
     * appending a path to the current value.
     */
    private String aiServerBaseUrl;
    private final ApplicationEventPublisher eventPublisher;

    /**
     * Runs each job's poll loop and, for plain groups, the group completion. One poll task can
     * hold a thread for up to 24 hours of sleeping.
     */
    private final Executor aiPollingExecutor;
    /**
     * Runs work on the calling thread by default, which is what the no-argument constructor keeps;
     * under Spring the setter below swaps in the executor qualified aiBuildExecutor.
     */
    private Executor aiBuildExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    // Per-group placeholder jobId (per mediaId, kept across the build phase) and
    // per-group completion guard.
    private final Map<String, Map<String, String>> altTextPlaceholders = new ConcurrentHashMap<>();
    /**
     * Entries in this map and in altTextPlaceholders exist only from prepareAltTextGroupJob until
     * completeGroup. runMultipleAsyncJobs treats the presence of a placeholder map as the sign of
     * an alt-text group.
     */
    private final Map<String, AtomicBoolean> altTextCompletionGuards = new ConcurrentHashMap<>();

    /**
     * Setter injection leaves the inline default in place when the class is built without Spring.
     */
    @Autowired
    public void setAiBuildExecutor(@Qualifier("aiBuildExecutor") Executor aiBuildExecutor) {
        this.aiBuildExecutor = aiBuildExecutor;
    }

    /** Identity of one Alt Text selection. */
    public static class AltTextSelection {
        public final String mediaId;
        public final String recordId;
        public final String collectionId;

        public AltTextSelection(String mediaId, String recordId, String collectionId) {
            this.mediaId = mediaId;
            this.recordId = recordId;
            this.collectionId = collectionId;
        }
    }

    /**
     * When the host property is absent a localhost default is used; the shared constructor appends
     * the library path.
     */
    @Autowired
    public AiGenerationService(ApplicationEventPublisher eventPublisher,
                                  @Qualifier("aiPollingExecutor") Executor aiPollingExecutor,
                                  @Value("${lunaAi.hostAddress:https://localhost}") String hostAddress) {
        this(eventPublisher, aiPollingExecutor, hostAddress, true);
    }

    /**
     * Constructor without Spring context: uses a no-op event publisher, an inline
     * executor and the default host, and does not log initialization.
     */
    public AiGenerationService() {
        this(new ApplicationEventPublisher() {
            @Override
            public void publishEvent(Object event) {
                // No-op.
            }
        }, new Executor() {
            @Override
            public void execute(Runnable command) {
                // A null command is ignored instead of failing.
                if (command != null) {
                    command.run();
                }
            }
        }, "https://localhost", false);
    }

    private AiGenerationService(ApplicationEventPublisher eventPublisher,
                                  Executor aiPollingExecutor,
                                  String hostAddress,
                                  boolean logInit) {
        // Every endpoint URL below is this base plus a suffix such as /generate, /generate/async
        // or /result/ followed by the job id.
        this.aiServerBaseUrl = hostAddress + "/lunaai/library";
        this.eventPublisher = eventPublisher;
        this.aiPollingExecutor = aiPollingExecutor;

        // A default Reactor Netty client; the JSON content type is set once as a default header
        // for all streaming requests.
        HttpClient httpClient = HttpClient.create();
        this.webClient = WebClient.builder()
            .baseUrl(aiServerBaseUrl)
            .clientConnector(new ReactorClientHttpConnector(httpClient))
            .defaultHeader(HttpHeaders.CONTENT_TYPE, "application/json")
            .build();

        if (logInit) {
            logger.info("AiGenerationService initialized. baseUrl={}", aiServerBaseUrl);
        }
    }


    // --------------------------------------------------
// Public methods
// --------------------------------------------------

    public void updateJobStatus(String jobId, String status) {
        jobIdToStatusMap.put(jobId, status);
        if (!JOB_STATUS_PERSISTENCE_FAILED.equals(status)) {
            jobIdToFailureDetailMap.remove(jobId);
        }
    }

    /**
     * The status update runs first and may clear the old detail; the new detail is then stored, so
     * it survives. A blank detail leaves whatever the status update left.
     */
    public void updateJobStatus(String jobId, String status, String failureDetail) {
        updateJobStatus(jobId, status);
        if (StringUtils.isNotBlank(failureDetail)) {
            jobIdToFailureDetailMap.put(jobId, failureDetail);
        }
    }

    /**
     * Copies the list, so later changes by the caller do not show in getGroupStatus; a null list
     * throws NullPointerException.
     */
    public void recordSkippedPages(String jobId, List<Integer> pageIndices) {
        jobIdToSkippedPagesMap.put(jobId, new ArrayList<>(pageIndices));
    }

    /**
     * Only jobs registered under this group change status; otherwise only a warning is logged and
     * nothing is written.
     */
    public void updateGroupStatus(String groupId, String jobId, String status) {
        Map<String, String> resultMap = groupResults.get(groupId);
        if (resultMap != null && resultMap.containsKey(jobId)) {
            updateJobStatus(jobId, status);
            logger.info("Job {} in group {} marked as {}", jobId, groupId, status);
        } else {
            logger.warn("Group {} not found when marking job {} as {}", groupId, jobId, status);
        }
    }

    /**
     * The detail is stored even when the group lookup failed and no status changed.
     */
    public void updateGroupStatus(String groupId, String jobId, String status, String failureDetail) {
        updateGroupStatus(groupId, jobId, status);
        if (StringUtils.isNotBlank(failureDetail)) {
            jobIdToFailureDetailMap.put(jobId, failureDetail);
        }
    }


    /**
     * Create a new group job.
     * A unique groupId is generated automatically.
     */
    public String createGroupJob(List<AiRequestBody> requests, User user) {
        return createGroupJob(requests, user, Collections.emptyMap());
    }

    public String createGroupJob(List<AiRequestBody> requests, User user, Map<String, String> immediateFailures) {
        return createGroupJob(requests, user, immediateFailures, false);
    }

    /**
     * Returns the group id once runMultipleAsyncJobs returns, while jobs may still be polling;
     * progress is then read through getGroupStatus with this id.
     */
    public String createGroupJob(List<AiRequestBody> requests, User user, Map<String, String> immediateFailures, boolean isSuperAdmin) {
        String groupId = LIBRARY_JOB_PREFIX + UUID.randomUUID().toString();

        // Trigger async jobs
        runMultipleAsyncJobs(groupId, requests, user, immediateFailures, isSuperAdmin);

        return groupId;
    }

    /**
     * Register an Alt Text group synchronously with one placeholder job per media id
     * (status {@code submitted}). Call {@link #startAltTextGroupJob} afterwards to
     * build and submit the requests.
     */
    public void prepareAltTextGroupJob(String groupId, List<AltTextSelection> selections, User user,
                                       Map<String, String> immediateFailures) {
        // Concurrent because polling threads write results while getGroupStatus and completion
        // read them.
        Map<String, String> jobResults = new ConcurrentHashMap<>();
        Map<String, String> placeholders = new LinkedHashMap<>();
        // A repeated media id gets a second placeholder that replaces the first in the placeholder
        // map; the first key stays in the results with status submitted.
        for (AltTextSelection selection : selections) {
            // Placeholder ids carry the group id and _pending_, which keeps them apart from the
            // _local_ ids of immediate failures.
            String key = groupId + "_pending_" + UUID.randomUUID().toString();
            placeholders.put(selection.mediaId, key);
            jobIdToIdMap.put(key, selection.mediaId);
            if (user != null) {
                jobIdToUserMap.put(key, user);
            }
            // submitted marks a placeholder as still open; failRemainingAltTextPlaceholders relies
            // on it to choose which placeholders to fail.
            jobIdToStatusMap.put(key, JOB_STATUS_SUBMITTED);
            jobResults.put(key, "");
        }
        // Registering before returning lets getGroupStatus report every placeholder at once,
        // before any request is built.
        groupResults.put(groupId, jobResults);
        altTextPlaceholders.put(groupId, placeholders);
        // A fresh guard per group; completeGroup flips it so only one completion event is
        // published.
        altTextCompletionGuards.put(groupId, new AtomicBoolean());
        // Immediate failures become discrete failed jobs right away.
        seedImmediateFailures(groupId, user, jobResults, immediateFailures);
    }

    /**
     * Build and submit the prepared Alt Text group on the build executor. A failed
     * build turns its placeholder into a failed job; once all submitted jobs finish,
     * a group completion event is published exactly once.
     */
    public void startAltTextGroupJob(String groupId, List<AltTextSelection> selections, User user,
                                     AltTextRequestBuilder builder, AiMediaRequestBuilder mediaBuilder,
                                     boolean overwrite) {
        startAltTextGroupJob(groupId, selections, user, builder, mediaBuilder, overwrite, false);
    }

    public void startAltTextGroupJob(String groupId, List<AltTextSelection> selections, User user,
                                     AltTextRequestBuilder builder, AiMediaRequestBuilder mediaBuilder,
                                     boolean overwrite, boolean isSuperAdmin) {
        // Needs prepareAltTextGroupJob to have registered this group id first. These three objects
        // are shared with the build task, the polling tasks and the completion path.
        Map<String, String> jobResults = groupResults.get(groupId);
        Map<String, String> placeholders = altTextPlaceholders.get(groupId);
        AtomicBoolean completionGuard = altTextCompletionGuards.get(groupId);
        // Filled by runMultipleAsyncJobs with the poll futures it starts; the outer catch reads it
        // to decide whether polls must be awaited before completing.
        List<CompletableFuture<Void>> pollingFutures = new ArrayList<>();
        try {
            // With the default inline executor the whole build, submission included, runs before
            // this method returns; with a pooled executor it runs later on another thread.
            aiBuildExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<AiRequestBody> requests = new ArrayList<>();
                        Map<AiRequestBody, String> selectedMediaIds = new IdentityHashMap<>();
                        for (AltTextSelection selection : selections) {
                            // The placeholder key prepared for this media, or null when this media
                            // id was not prepared.
                            String key = placeholders.get(selection.mediaId);
                            try {
                                AltTextBuildResult build = builder.build(
                                        selection.mediaId, selection.recordId, selection.collectionId,
                                        overwrite, user, isSuperAdmin);
                                // Skipped and unsupported builds are settled on the placeholder
                                // and never reach the server. skipped is not a failed status, so
                                // it counts toward a finished group.
                                if (build.isSkipped()) {
                                    jobIdToStatusMap.put(key, JOB_STATUS_SKIPPED);
                                } else if (build.isUnsupported()) {
                                    // The builder's failure JSON becomes the placeholder's result
                                    // in getGroupStatus.
                                    jobResults.put(key, build.getFailureJson());
                                    jobIdToStatusMap.put(key, JOB_STATUS_FAILED);
                                } else {
                                    AiRequestBody body = build.getBody();
                                    // Every alt-text request is pointed at the fixed alt-text
                                    // field and carries the caller's overwrite flag, whatever the
                                    // builder set.
                                    body.setSummaryFieldName("lunaalttext");
                                    body.setOverwrite(overwrite);
                                    requests.add(body);
                                    // An identity map ties each exact body object to the media id
                                    // it was built for, even if two bodies are equal by value;
                                    // runMultipleAsyncJobs prefers this id over the body's own.
                                    selectedMediaIds.put(body, selection.mediaId);
                                }
                            } catch (Exception ex) {
                                // A failure here fails only this selection's placeholder; the loop
                                // goes on with the rest.
                                logger.warn("Could not build Alt Text request for media {}", selection.mediaId, ex);
                                failAltTextPlaceholder(key, selection.mediaId, jobResults,
                                        "Could not build Alt Text request");
                            }
                        }
                        // Immediate failures were already seeded in prepareAltTextGroupJob, so
                        // none are passed again.
                        runMultipleAsyncJobs(groupId, requests, user, Collections.<String, String>emptyMap(),
                                selectedMediaIds, pollingFutures, isSuperAdmin);
                    } catch (Throwable ex) {
                        // Reached when the loop or submission fails unexpectedly; each placeholder
                        // still marked submitted is failed so the group can still finish.
                        logger.error("Alt Text build failed unexpectedly for group {}", groupId, ex);
                        failRemainingAltTextPlaceholders(placeholders, jobResults,
                                "Could not build Alt Text request");
                        // When no poll was started nothing else will complete the group, so it
                        // completes here; otherwise completion waits for the started polls. The
                        // guard stops a second event if completion was already scheduled.
                        if (pollingFutures.isEmpty()) {
                            completeGroup(groupId, jobResults, completionGuard);
                        } else {
                            scheduleAltTextCompletion(groupId, jobResults, completionGuard, pollingFutures);
                        }
                        // Errors are rethrown after this cleanup; other exceptions end here.
                        if (ex instanceof Error) {
                            throw (Error) ex;
                        }
                    }
                }
            });
        } catch (RejectedExecutionException ex) {
            // The executor refused the task, so nothing was built or submitted: each open
            // placeholder is failed and the group completes on this thread.
            logger.error("Alt Text build executor rejected group {}", groupId, ex);
            failRemainingAltTextPlaceholders(placeholders, jobResults, "Could not schedule Alt Text request");
            completeGroup(groupId, jobResults, completionGuard);
        }
    }


    /**
     * Submit multiple AI jobs asynchronously and poll their results.
     * An optional user is provided for attribution during persistence.
     */
    @Async("aiTaskExecutor")
    public void runMultipleAsyncJobs(String groupId, List<AiRequestBody> requests, User user,
                                     Map<String, String> immediateFailures) {
        runMultipleAsyncJobs(groupId, requests, user, immediateFailures, false);
    }

    @Async("aiTaskExecutor")
    public void runMultipleAsyncJobs(String groupId, List<AiRequestBody> requests, User user,
                                     Map<String, String> immediateFailures, boolean isSuperAdmin) {
        // Uses an empty identity map, so each request's own media id applies, and a fresh futures
        // list that only this call sees.
        runMultipleAsyncJobs(groupId, requests, user, immediateFailures, Collections.<AiRequestBody, String>emptyMap(),
                new ArrayList<CompletableFuture<Void>>(), isSuperAdmin);
    }

    private void runMultipleAsyncJobs(String groupId, List<AiRequestBody> requests, User user,
                                      Map<String, String> immediateFailures,
                                      Map<AiRequestBody, String> selectedMediaIds,
                                      List<CompletableFuture<Void>> futures,
                                      boolean isSuperAdmin) {
        // A null list counts as empty, so the group still completes, with status failed unless it
        // holds only non-failed seeded jobs.
        List<AiRequestBody> safeRequests = requests == null ? Collections.<AiRequestBody>emptyList() : requests;

        // Assign a jobId for each mediaId from backend
        Map<String, String> jobResults = groupResults.get(groupId);
        // Alt-text groups reuse the map made by prepareAltTextGroupJob; a new group id gets a new
        // concurrent map here.
        if (jobResults == null) {
            jobResults = new ConcurrentHashMap<>();
            groupResults.put(groupId, jobResults);
        }
        // Effectively final copy for the anonymous polling and completion runnables.
        final Map<String, String> groupJobResults = jobResults;
        // Non-null only for alt-text groups; it enables per-request error handling and guarded
        // completion below.
        Map<String, String> placeholders = altTextPlaceholders.get(groupId);
        AtomicBoolean completionGuard = altTextCompletionGuards.get(groupId);

        seedImmediateFailures(groupId, user, jobResults, immediateFailures);

        for (final AiRequestBody req : safeRequests) {
            // Null entries are skipped without creating any job.
            if (req == null) {
                continue;
            }
            // The identity map takes priority, so an alt-text result maps back to the selection
            // that produced it; plain requests use the body's own media id.
            final String mediaId = selectedMediaIds.containsKey(req)
                    ? selectedMediaIds.get(req) : req.getMediaId();
            String submittedJobId = null;
            try {
                // Request details are copied into finals here so the polling task and its events
                // can use them.
                final String summaryFieldName = req.getSummaryFieldName();
                final String collectionId = req.getLunaCollectionId();
                final Boolean overwrite = req.getOverwrite();
                // True when any generation type, trimmed and ignoring case, is page_transcription
                // or page_ocr.
                final Boolean pageTranscriptionRequest = containsIgnoreCase(
                        req.getGenerationType(), "page_transcription")
                        || containsIgnoreCase(req.getGenerationType(), "page_ocr");
                final String pageGenerationType = resolvePageGenerationType(req.getGenerationType());

                // Blocking HTTP call on this thread; null means the submission failed, including a
                // reply without a jobId.
                submittedJobId = submitAsyncJob(req);

                if (submittedJobId == null) {
                    // Holding the results map's monitor makes adding the failure and removing the
                    // placeholder one step for getGroupStatus, which iterates under the same lock.
                    synchronized (jobResults) {
                        registerFailedJob(groupId, user, mediaId, jobResults,
                                buildFailureResultJson(mediaId, "Failed to submit async job"));
                        removePlaceholder(mediaId, placeholders, jobResults);
                    }
                    continue;
                }

                final String jobId = submittedJobId;
                synchronized (jobResults) {
                    // Id, user and status are written before the job enters the results, and the
                    // placeholder goes in the same locked step, so getGroupStatus never shows both
                    // the job and its placeholder or neither.
                    jobIdToIdMap.put(jobId, mediaId);
                    if (user != null) {
                        jobIdToUserMap.put(jobId, user);
                    }
                    jobIdToStatusMap.put(jobId, JOB_STATUS_SUBMITTED);
                    jobResults.put(jobId, "");
                    removePlaceholder(mediaId, placeholders, jobResults);
                }

                // Each job gets its own poll task on the polling executor; completion waits on its
                // future.
                CompletableFuture<Void> future = CompletableFuture.runAsync(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Poll every 5 seconds, up to 24 hours.
                            String result = pollAsyncResult(jobId, 17280, 5);
                            // If cancelGroup ran during polling, the result is dropped and no
                            // event is published, so the cancelled status stays.
                            if (JOB_STATUS_CANCELLED.equals(jobIdToStatusMap.get(jobId))) return; // cancelGroup stopped it
                            // The raw payload is stored unchanged; getGroupStatus returns it under
                            // results.
                            groupJobResults.put(jobId, result);

                            // Status comes from parsing the payload; a timeout payload from
                            // pollAsyncResult, for example, ends as failed, whether the status
                            // field is read or the payload fails to bind.
                            String status = deriveJobStatusFromResult(result);
                            jobIdToStatusMap.put(jobId, status);

                            // With Spring's default synchronous event multicaster, listeners run
                            // on this polling thread before the future completes, so group
                            // completion follows them.
                            eventPublisher.publishEvent(
                                    new AiJobCompletedEvent(AiGenerationService.this, groupId, jobId,
                                            mediaId, result, user, new LunaCollectionId(collectionId),
                                            status, summaryFieldName, overwrite, pageTranscriptionRequest,
                                            pageGenerationType, isSuperAdmin)
                            );
                        } catch (Exception ex) {
                            // Any exception from polling, status derivation or a listener of the
                            // first event lands here; the stored result becomes failure JSON and a
                            // failed event is published.
                            String errorMessage = buildFailureResultJson(mediaId, ex.getMessage());
                            groupJobResults.put(jobId, errorMessage);
                            jobIdToStatusMap.put(jobId, JOB_STATUS_FAILED);

                            // 이벤트 발행
                            eventPublisher.publishEvent(
                                    new AiJobCompletedEvent(AiGenerationService.this, groupId, jobId,
                                            mediaId, errorMessage, user, new LunaCollectionId(collectionId),
                                            JOB_STATUS_FAILED, summaryFieldName, overwrite, pageTranscriptionRequest,
                                            pageGenerationType, isSuperAdmin)
                            );
                        }
                    }
                }, aiPollingExecutor);

                futures.add(future);
            } catch (RuntimeException ex) {
                // Plain groups rethrow, which stops submission of the remaining requests; alt-text
                // groups limit the failure to this media and carry on.
                if (placeholders == null) {
                    // Not an Alt Text group; propagate to the caller.
                    throw ex;
                }
                logger.warn("Could not submit Alt Text request for media {}", mediaId, ex);
                // A job already registered is failed in place; otherwise the media's placeholder
                // is failed.
                if (submittedJobId != null && jobResults.containsKey(submittedJobId)) {
                    jobIdToStatusMap.put(submittedJobId, JOB_STATUS_FAILED);
                    jobResults.put(submittedJobId, buildFailureResultJson(mediaId, "Failed to submit async job"));
                } else {
                    failAltTextPlaceholder(placeholders.get(mediaId), mediaId, jobResults,
                            "Failed to submit async job");
                }
            }
        }

        final Runnable completion = new Runnable() {
            @Override
            public void run() {
                completeGroup(groupId, groupJobResults, completionGuard);
            }
        };

        // With no futures, allOf is already complete and completion follows at once.
        CompletableFuture<Void> all = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
        if (placeholders == null) {
            // Plain groups complete on the polling executor once every poll is done, with a null
            // guard; poll tasks catch their own exceptions, so allOf completes normally.
            all.thenRunAsync(completion, aiPollingExecutor);
        } else {
            scheduleAltTextCompletion(groupId, groupJobResults, completionGuard, futures);
        }
    }

    /**
     * Wait for the group's polling futures and then complete the group on the build
     * executor, or inline when scheduling fails. The completion guard prevents a
     * duplicate completion event.
     */
    private void scheduleAltTextCompletion(String groupId, Map<String, String> jobResults,
                                           AtomicBoolean completionGuard,
                                           List<CompletableFuture<Void>> futures) {
        // whenComplete fires whether the polls succeed or fail, so the group always gets a
        // completion attempt.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .whenComplete((ignored, failure) -> {
                    try {
                        // Completion goes to the build executor; if that throws, it runs inline on
                        // the thread that finished the last poll.
                        aiBuildExecutor.execute(() -> completeGroup(groupId, jobResults, completionGuard));
                    } catch (Exception ex) {
                        logger.warn("Could not schedule Alt Text completion for group {}; completing inline",
                                groupId, ex);
                        completeGroup(groupId, jobResults, completionGuard);
                    }
                });
    }

    /**
     * Null keys and keys no longer in the group's results are ignored, so a placeholder already
     * swapped for a real job is not added back.
     */
    private void failAltTextPlaceholder(String key, String mediaId, Map<String, String> jobResults, String message) {
        if (key != null && jobResults.containsKey(key)) {
            jobIdToStatusMap.put(key, JOB_STATUS_FAILED);
            jobResults.put(key, buildFailureResultJson(mediaId, message));
        }
    }

    /**
     * Placeholders already swapped for real jobs were removed from this map and are not visited;
     * of the rest, only those still submitted are failed, leaving skipped and failed ones as they
     * are.
     */
    private void failRemainingAltTextPlaceholders(Map<String, String> placeholders,
                                                  Map<String, String> jobResults, String message) {
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            if (JOB_STATUS_SUBMITTED.equals(jobIdToStatusMap.get(entry.getValue()))) {
                failAltTextPlaceholder(entry.getValue(), entry.getKey(), jobResults, message);
            }
        }
    }

    /**
     * The guard lets only the first caller per group publish; later callers return at once. A null
     * guard, as plain groups use, never stops the call.
     */
    private void completeGroup(String groupId, Map<String, String> jobResults, AtomicBoolean guard) {
        if (guard != null && !guard.compareAndSet(false, true)) {
            return;
        }
        try {
            // Status covers every job id in the results map, local failures and open placeholders
            // included; for example, three jobs with one failed give partially_finished.
            String status = deriveGroupStatus(jobResults.keySet());
            logger.info("All jobs completed for group {} with status {}", groupId, status);
            eventPublisher.publishEvent(new AiGroupCompletedEvent(this, groupId, status));
        } finally {
            // Alt-text bookkeeping is removed even if publishing throws; results and status maps
            // stay, so getGroupStatus still answers for the group.
            altTextPlaceholders.remove(groupId);
            altTextCompletionGuards.remove(groupId);
        }
    }

    /**
     * Does nothing for plain groups. Removing the key from the results, id, user and status maps
     * erases the placeholder, so only the real job is reported and counted.
     */
    private void removePlaceholder(String mediaId, Map<String, String> placeholders,
                                   Map<String, String> jobResults) {
        if (placeholders == null) {
            return;
        }
        String key = placeholders.remove(mediaId);
        if (key != null) {
            jobResults.remove(key);
            jobIdToIdMap.remove(key);
            jobIdToUserMap.remove(key);
            jobIdToStatusMap.remove(key);
        }
    }

    /**
     * Retrieve the aggregated status of a group.
     * Combines jobId → mediaId, result and status into a structured map.
     */
    public Map<String, Object> getGroupStatus(String groupId) {
        Map<String, Object> mergedResultMap = new LinkedHashMap<>();

        Map<String, String> resultMap = groupResults.get(groupId);
        // An unknown group gives a one-entry map with status not_found instead of an empty map.
        if (resultMap == null) {
            Map<String, Object> notFound = new LinkedHashMap<>();
            notFound.put("status", JOB_STATUS_NOT_FOUND);
            return notFound;
        }

        // Locked so a placeholder swap in runMultipleAsyncJobs is seen whole; unlocked writes from
        // polling threads may appear during iteration, which a concurrent map allows.
        synchronized (resultMap) {
            // Iterate over all jobIds in the group
            for (Map.Entry<String, String> entry : resultMap.entrySet()) {
                String jobId = entry.getKey();
                String jobResult = entry.getValue();
                String mediaId = jobIdToIdMap.get(jobId);
                String status = jobIdToStatusMap.get(jobId);

                // Entries lacking a media id or a status are left out of the report.
                if(mediaId != null && status != null){
                    Map<String, Object> result = new LinkedHashMap<>();
                    result.put("mediaId", mediaId);
                    result.put("results", jobResult == null ? "" : jobResult);
                    result.put("status", status);
                    String failureDetail = jobIdToFailureDetailMap.get(jobId);
                    if (StringUtils.isNotBlank(failureDetail)) {
                        result.put("failureDetail", failureDetail);
                    }
                    List<Integer> skippedPages = jobIdToSkippedPagesMap.get(jobId);
                    if (skippedPages != null && !skippedPages.isEmpty()) {
                        result.put("skippedPages", skippedPages);
                    }

                    // Keyed by job id in the results map's iteration order, which for a concurrent
                    // map is not insertion order.
                    mergedResultMap.put(jobId, result);
                }
            }
        }

        return mergedResultMap;
    }

    /**
     * Cancels a generation request by marking every pending job of the group as
     * cancelled. Returns false when the group is unknown or its status is empty.
     */
    public boolean cancelGroup(String groupId) {
        // An unknown group yields a one-entry map with status not_found, so it is rejected by the
        // registration check below. False also comes for a known group with no reportable jobs.
        Map<String, Object> groupStatus = getGroupStatus(groupId);
        if (groupStatus == null || groupStatus.isEmpty() || !groupResults.containsKey(groupId)) {
            return false;
        }

        for (Map.Entry<String, Object> entry : groupStatus.entrySet()) {
            String jobId = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Map) {
                Object status = ((Map<?, ?>) value).get("status");
                // Jobs in saved, skipped, failed, partially_failed, persistence_failed or
                // cancelled keep their status; any other status, such as submitted or generated,
                // becomes cancelled.
                if (status == null || isPendingStatus(status.toString())) {
                    updateJobStatus(jobId, JOB_STATUS_CANCELLED);
                    updateGroupStatus(groupId, jobId, JOB_STATUS_CANCELLED);
                }
            }
        }

        // True even when no job was pending.
        return true;
    }

    /**
     * Blocking JSON request: sends request to AI server and returns generated summary.
     */
    public String generateAiResultsBlocking(AiRequestBody body) {
        // Blocks for the whole generation. Any failure, including a 4xx or 5xx reply that
        // RestTemplate throws on, comes back as failure JSON instead of an exception.
        try {
            String url = aiServerBaseUrl + "/generate";

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            HttpEntity<AiRequestBody> entity = new HttpEntity<>(body, headers);

            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);

            logger.info("Received AI JSON result ({} chars)",
                    response.getBody() != null ? response.getBody().length() : 0);

            // Returned unparsed; null for an empty reply.
            return response.getBody();
        } catch (Exception e) {
            logger.error("Failed to call AI service: {}", e.getMessage(), e);
            return buildFailureResultJson(body != null ? body.getMediaId() : null, e.getMessage());
        }
    }
    /**
     * Async streaming POST: sends request and streams response chunks as they arrive.
     */
    public Disposable generateAiResultsStreaming(AiRequestBody body, Consumer<String> onChunk) {
        logger.info("Starting async streaming via WebClient...");

        // Nothing is sent until subscribe below. Chunks go to onChunk as they arrive, unparsed,
        // and the stream errors if no chunk arrives within ten minutes of the previous one or of
        // the start.
        Flux<String> stream = webClient.post()
                .uri("/generate/stream")
                .accept(MediaType.TEXT_EVENT_STREAM)
                .body(BodyInserters.fromValue(body))
                .retrieve()
                .bodyToFlux(String.class)
                .timeout(Duration.ofMinutes(10))
                .doOnNext(chunk -> onChunk.accept(chunk))   // Stream chunks to caller
                .doOnError(err -> {
                    // The consumer gets one failure JSON chunk for the error before the stream
                    // ends.
                    logger.error("Streaming error: {}", err.getMessage());
                    onChunk.accept(buildFailureResultJson(body != null ? body.getMediaId() : null, err.getMessage()));
                })
                .doOnComplete(() -> logger.info("Streaming completed"));

        // Return Disposable so caller can cancel if needed
        return stream.subscribe();
    }

    // --- Async jobs support ---

    public String submitAsyncJob(AiRequestBody body) {
        // Returns the jobId text from the reply, or null when it is missing or JSON null, when the
        // call throws, or when the body does not parse.
        try {
            String url = aiServerBaseUrl + "/generate/async";
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            HttpEntity<AiRequestBody> entity = new HttpEntity<>(body, headers);

            // Logs the request summary built by buildLunaAiDispatchAudit, not the full body.
            logger.info("Dispatching Luna-AI request: {}",
                    buildLunaAiDispatchAudit(url, body));

            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);
            JsonNode node = mapper.readTree(response.getBody());
            return node.path("jobId").asText(null);
        } catch (Exception e) {
            logger.error("Failed to submit async job: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Makes up to maxAttempts attempts with a fixed sleep between them; 17280 attempts at 5
     * seconds is 86,400 seconds, 24 hours. Returns the first terminal body, failure JSON for a
     * null job id or an interrupt, or a timeout object at the end.
     */
    public String pollAsyncResult(String jobId, int maxAttempts, int delaySeconds) {
        logger.info("Polling async result, jobId={}", jobId == null ? "null" : jobId);
        if (jobId == null) {
            return buildFailureResultJson(null, "jobId is null");
        }
        String url = aiServerBaseUrl + "/result/" + jobId;
        for (int i = 1; i <= maxAttempts; i++) {
            try {
                ResponseEntity<String> response = restTemplate.getForEntity(url, String.class);
                logger.info("Poll attempt {}: status={}", i, response.getStatusCode());
                // Only 200 replies are inspected; other non-error codes use up an attempt and are
                // retried.
                if (response.getStatusCode() == HttpStatus.OK) {
                    String body = response.getBody();
                    // A body with only status processing is retried; one with any result field, or
                    // with a status such as done, is returned.
                    if (isTerminalAsyncResultPayload(body)) {
                        return body;
                    }
                    logger.info("Poll attempt {}: job {} still in progress", i, jobId);
                }
                // Every attempt, answered or failed, waits before the next one and counts toward
                // maxAttempts. RestTemplate's default error handler throws on 4xx and 5xx replies,
                // so those are logged below and also wait.
            } catch (Exception e) {
                logger.error("Polling error for job {}: {}", jobId, e.getMessage());
            }
            try {
                TimeUnit.SECONDS.sleep(delaySeconds);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the executor can see it, and stops polling at
                // once instead of sleeping again.
                Thread.currentThread().interrupt();
                return buildFailureResultJson(null, "Polling interrupted for job " + jobId);
            }
        }
        // After the last attempt the payload carries status timeout, which isFailedStatus counts
        // as failed.
        return "{\"status\":\"timeout\",\"jobId\":\"" + jobId + "\"}";
    }

    /**
     * Returns the Luna-AI BOOK summary capability payload, or {@code null}
     * when the probe fails or returns an empty body.
     *
     * <p>Results are cached for {@link #CAPABILITY_CACHE_TTL_MS} (5 minutes).
     * Use {@link #invalidateBookSummaryCapabilities} to force a fresh fetch.
     */
    public String getBookSummaryCapabilitiesJson() {
        // A cached body is served for five minutes from its fetch time; a failed or empty probe is
        // not cached, so the next call probes again.
        long now = System.currentTimeMillis();
        String cached = cachedCapabilitiesJson;
        if (cached != null && (now - cachedCapabilitiesAtMs) < CAPABILITY_CACHE_TTL_MS) {
            return cached;
        }
        String url = aiServerBaseUrl + "/book-summary-capabilities";
        try {
            // Short-timeout template, so an unreachable server costs at most the connect and read
            // timeouts per call.
            ResponseEntity<String> response = capabilityRestTemplate.getForEntity(url, String.class);
            String body = response == null ? null : response.getBody();
            if (body == null || body.trim().isEmpty()) {
                logger.warn("BOOK summary capability probe returned an empty body from {}", url);
                return null;
            }
            cachedCapabilitiesJson = body;
            cachedCapabilitiesAtMs = now;
            return body;
        } catch (Exception ex) {
            logger.warn("BOOK summary capability probe failed for {}: {}. Assuming legacy Text-first only.",
                    url, ex.toString());
            return null;
        }
    }

    /** Forces the next probe to re-fetch. */
    public void invalidateBookSummaryCapabilities() {
        // A null body alone forces the next miss; the timestamp is reset as well.
        cachedCapabilitiesJson = null;
        cachedCapabilitiesAtMs = 0L;
    }

    /**
     * Returns the Visual-first page cap for the given BOOK mode from the
     * cached capability payload, or {@code -1} when the capabilities are
     * unavailable, unparsable or the mode-specific limit is not declared.
     */
    public int getBookVisionPageCap(String bookMode) {
        String json = getBookSummaryCapabilitiesJson();
        if (json == null) {
            return -1;
        }
        try {
            JsonNode limits = mapper.readTree(json).path("limits");
            // Any mode other than deep, null included, reads the quick limit.
            String key = "deep".equalsIgnoreCase(bookMode)
                    ? "visualFirstDeepPages"
                    : "visualFirstQuickPages";
            // A missing limit gives -1; for example, limits holding visualFirstDeepPages 40 give
            // 40 for deep and -1 for quick.
            return limits.path(key).asInt(-1);
        } catch (Exception ex) {
            logger.warn("BOOK summary capability limits could not be parsed: {}", ex.toString());
            return -1;
        }
    }

    /**
     * Whether the capability payload advertises BOOK Vision support via its
     * {@code bookVisionSupported} field; {@code false} when the payload is
     * unavailable or unparsable.
     */
    public boolean isBookVisionSupported() {
        String json = getBookSummaryCapabilitiesJson();
        if (json == null) {
            return false;
        }
        try {
            JsonNode node = mapper.readTree(json);
            // A missing or null field gives false.
            return node.path("bookVisionSupported").asBoolean(false);
        } catch (Exception ex) {
            logger.warn("BOOK summary capability payload could not be parsed: {}", ex.toString());
            return false;
        }
    }

    /**
     * Blank means keep polling. Any content or error key makes the payload terminal whatever its
     * status says; otherwise a missing status or one outside the in-progress list is terminal, so
     * status queued is retried and status done is returned.
     */
    public boolean isTerminalAsyncResultPayload(String rawJson) {
        if (StringUtils.isBlank(rawJson)) {
            return false;
        }
        try {
            JsonNode root = mapper.readTree(rawJson);
            if (containsResultPayload(root)) {
                return true;
            }
            String status = readFirstText(root, Arrays.asList("status", "state"));
            if (StringUtils.isBlank(status)) {
                return true;
            }
            String normalized = status.trim().toLowerCase();
            return !"submitted".equals(normalized)
                    && !"queued".equals(normalized)
                    && !"pending".equals(normalized)
                    && !"processing".equals(normalized)
                    && !"running".equals(normalized)
                    && !"started".equals(normalized)
                    && !"in_progress".equals(normalized)
                    && !"in-progress".equals(normalized);
        } catch (Exception ex) {
            // Bodies that do not parse, such as plain text or an HTML page, count as final, so
            // polling stops and the parsers decide what they mean.
            return true;
        }
    }

    /**
     * Never returns null: blank input gives an empty list, non-JSON prose one success item, and
     * any other parse or binding failure one failed item holding the exception message.
     */
    public List<AiSummaryResultItem> parseSummaryResultItems(String rawJson, String mediaIdFallback) {
        if (StringUtils.isBlank(rawJson)) {
            return Collections.emptyList();
        }
        try {
            JsonNode root = mapper.readTree(rawJson);
            List<AiSummaryResultItem> parsed = new ArrayList<>();
            collectResultItems(root, mediaIdFallback, parsed);
            return parsed;
        } catch (Exception ex) {
            // Text that does not start like JSON, a quoted string or HTML is kept whole as the
            // summary.
            if (looksLikePlainTextSummary(rawJson)) {
                AiSummaryResultItem item = new AiSummaryResultItem();
                item.setMediaId(mediaIdFallback);
                item.setStatus("success");
                item.setSummary(rawJson.trim());
                return Collections.singletonList(item);
            }
            AiSummaryResultItem item = new AiSummaryResultItem();
            item.setMediaId(mediaIdFallback);
            item.setStatus("failed");
            item.setError(ex.getMessage());
            return Collections.singletonList(item);
        }
    }

    /**
     * The first non-blank summary from an item whose status is not failure-like; partial items
     * count, and null means none qualified.
     */
    public String extractFirstSuccessfulSummary(String rawJson, String mediaIdFallback) {
        List<AiSummaryResultItem> items = parseSummaryResultItems(rawJson, mediaIdFallback);
        for (AiSummaryResultItem item : items) {
            if (item == null) {
                continue;
            }
            if (isFailedStatus(item.getStatus())) {
                continue;
            }
            if (StringUtils.isNotBlank(item.getSummary())) {
                return item.getSummary();
            }
        }
        return null;
    }

    /**
     * Candidates come nested-first: the contents of results and result precede the object holding
     * them. The first candidate without a failed status or error that has non-metadata fields
     * supplies the map, with each value as text.
     */
    public Map<String, String> extractFirstSuccessfulFieldMap(String rawJson, String mediaIdFallback) {
        if (StringUtils.isBlank(rawJson)) {
            return Collections.emptyMap();
        }
        try {
            JsonNode root = mapper.readTree(rawJson);
            List<JsonNode> candidates = new ArrayList<>();
            collectResultPayloadObjects(root, candidates);
            for (JsonNode candidate : candidates) {
                if (candidate == null || !candidate.isObject()) {
                    continue;
                }
                String status = readFirstText(candidate, Collections.singletonList("status"));
                String error = readFirstText(candidate, Collections.singletonList("error"));
                if (isFailedStatus(status) || StringUtils.isNotBlank(error)) {
                    continue;
                }
                Map<String, String> extracted = extractUserFacingFieldMap(candidate);
                if (!extracted.isEmpty()) {
                    return extracted;
                }
            }
        } catch (Exception ex) {
            // A parse failure is logged and gives an empty map; plain text is not accepted here.
            logger.warn("Failed to extract AI field map: {}", ex.getMessage());
        }
        return Collections.emptyMap();
    }

    /**
     * Alt-text destinations always get an empty map. For example, a payload whose results array
     * holds one object with summary S, sent to destination Abstract, yields Abstract mapped to S.
     */
    public Map<String, String> extractFirstSuccessfulPersistenceFieldMap(String rawJson,
                                                                         String mediaIdFallback,
                                                                         String destinationFieldName) {
        if (StringUtils.isBlank(rawJson)) {
            return Collections.emptyMap();
        }
        // A blank destination falls back to Summary.
        String resolvedDestination = StringUtils.isBlank(destinationFieldName)
                ? DEFAULT_PERSISTENCE_FIELD
                : destinationFieldName;
        if (AltTextField.isAltTextField(resolvedDestination)) {
            return Collections.emptyMap();
        }
        try {
            JsonNode root = mapper.readTree(rawJson);
            List<JsonNode> candidates = new ArrayList<>();
            collectPersistencePayloadNodes(root, candidates);
            for (JsonNode candidate : candidates) {
                if (candidate == null || candidate.isNull()) {
                    continue;
                }
                // A bare string, top-level or nested, becomes the whole destination value.
                if (candidate.isTextual()) {
                    String text = candidate.asText();
                    if (StringUtils.isNotBlank(text)) {
                        Map<String, String> plainText = new LinkedHashMap<>();
                        plainText.put(resolvedDestination, text.trim());
                        return plainText;
                    }
                    continue;
                }
                if (!candidate.isObject()) {
                    continue;
                }
                // status and state are both checked here; extractFirstSuccessfulFieldMap checks
                // only status.
                String status = readFirstText(candidate, Arrays.asList("status", "state"));
                String error = readFirstText(candidate, Collections.singletonList("error"));
                if (isFailedStatus(status) || StringUtils.isNotBlank(error)) {
                    continue;
                }
                Map<String, String> extracted = extractPersistenceFieldMap(candidate, resolvedDestination);
                if (!extracted.isEmpty()) {
                    return extracted;
                }
            }
        } catch (Exception ex) {
            // A non-JSON body that reads like prose is stored whole under the destination field.
            if (looksLikePlainTextSummary(rawJson)) {
                Map<String, String> plainText = new LinkedHashMap<>();
                plainText.put(resolvedDestination, rawJson.trim());
                return plainText;
            }
            logger.warn("Failed to extract AI persistence field map: {}", ex.getMessage());
        }
        return Collections.emptyMap();
    }

    /**
     * No failed and no partial item gives generated, all failed gives failed, anything between
     * gives partially_failed. For example, one success and one error give partially_failed, one
     * partial item alone gives partially_failed, and an empty or blank payload gives failed.
     */
    public String deriveJobStatusFromResult(String rawJson) {
        List<AiSummaryResultItem> items = parseSummaryResultItems(rawJson, null);
        if (items.isEmpty()) {
            return JOB_STATUS_FAILED;
        }
        int failed = 0;
        boolean partial = false;
        for (AiSummaryResultItem item : items) {
            if (item == null) {
                failed++;
                continue;
            }
            if (isFailedStatus(item.getStatus()) || StringUtils.isNotBlank(item.getError())) {
                failed++;
                continue;
            }
            if ("partial".equalsIgnoreCase(item.getStatus())) {
                partial = true;
            }
        }

        if (failed == 0 && !partial) {
            return JOB_STATUS_GENERATED;
        }
        if (failed == items.size()) {
            return JOB_STATUS_FAILED;
        }
        return JOB_STATUS_PARTIALLY_FAILED;
    }

    /**
     * Matches ignoring case; blank is not failed. partially_failed also counts, so such a job
     * pushes its group toward failed or partially_finished.
     */
    public boolean isFailedStatus(String status) {
        if (StringUtils.isBlank(status)) {
            return false;
        }
        String normalized = status.toLowerCase();
        return JOB_STATUS_FAILED.equals(normalized)
                || JOB_STATUS_TIMEOUT.equals(normalized)
                || JOB_STATUS_NOT_FOUND.equals(normalized)
                || JOB_STATUS_PARTIALLY_FAILED.equals(normalized)
                || JOB_STATUS_PERSISTENCE_FAILED.equals(normalized)
                || "error".equals(normalized);
    }

    /**
     * Exact, case-sensitive comparison; null counts as pending.
     */
    private boolean isPendingStatus(String status) {
        if (status == null) {
            return true;
        }
        return !JOB_STATUS_SAVED.equals(status)
                && !JOB_STATUS_SKIPPED.equals(status)
                && !JOB_STATUS_FAILED.equals(status)
                && !JOB_STATUS_PARTIALLY_FAILED.equals(status)
                && !JOB_STATUS_PERSISTENCE_FAILED.equals(status)
                && !JOB_STATUS_CANCELLED.equals(status);
    }

    /**
     * An object carries a result when it has any content or error key; a non-empty array or
     * non-blank string also counts, whatever the status field says.
     */
    private boolean containsResultPayload(JsonNode node) {
        if (node == null || node.isNull()) {
            return false;
        }
        if (node.isArray()) {
            return node.size() > 0;
        }
        if (!node.isObject()) {
            return node.isTextual() && StringUtils.isNotBlank(node.asText());
        }
        return node.has("results")
                || node.has("result")
                || node.has("summary")
                || node.has("transcription")
                || node.has("error")
                || node.has("response")
                || node.has("content")
                || node.has("text");
    }

    /**
     * Each value is trimmed before comparing; the target is not.
     */
    private boolean containsIgnoreCase(List<String> values, String target) {
        if (values == null || StringUtils.isBlank(target)) {
            return false;
        }
        for (String value : values) {
            if (StringUtils.equalsIgnoreCase(StringUtils.trimToEmpty(value), target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * page_ocr wins when both are listed; null when neither is.
     */
    private String resolvePageGenerationType(List<String> values) {
        if (containsIgnoreCase(values, "page_ocr")) {
            return "page_ocr";
        }
        if (containsIgnoreCase(values, "page_transcription")) {
            return "page_transcription";
        }
        return null;
    }

    /**
     * Rejects anything starting like JSON or a quoted string and the usual starts of an HTML page,
     * so an HTML error page is not taken for a summary.
     */
    private boolean looksLikePlainTextSummary(String rawJson) {
        if (StringUtils.isBlank(rawJson)) {
            return false;
        }
        String trimmed = rawJson.trim();
        if (trimmed.startsWith("{") || trimmed.startsWith("[") || trimmed.startsWith("\"")) {
            return false;
        }
        String lower = trimmed.toLowerCase();
        return !(lower.startsWith("<!doctype") || lower.startsWith("<html") || lower.startsWith("<body"));
    }

    /**
     * Always a one-element JSON array, the shape the parser reads back as one failed item; a null
     * or empty message becomes a generic one.
     */
    public String buildFailureResultJson(String mediaId, String errorMessage) {
        AiSummaryResultItem item = new AiSummaryResultItem();
        item.setMediaId(mediaId);
        item.setStatus("failed");
        item.setMediaType(AiMediaType.UNSUPPORTED);
        item.setError(StringUtils.defaultIfEmpty(errorMessage, "AI generation failed"));
        try {
            return mapper.writeValueAsString(Collections.singletonList(item));
        } catch (Exception ex) {
            return "[{\"mediaId\":\"" + mediaId + "\",\"status\":\"failed\",\"error\":\"" +
                    StringUtils.defaultIfEmpty(errorMessage, "AI generation failed") + "\"}]";
        }
    }

    /**
     * Later submissions, blocking calls and probes use the new base; a running poll keeps the URL
     * it built at its start, and streaming keeps the WebClient's base.
     */
    public void setAiServerBaseUrl(String aiServerBaseUrl) {
        this.aiServerBaseUrl = aiServerBaseUrl;
    }

    public String getAiServerBaseUrl() {
        return aiServerBaseUrl;
    }

    /**
     * Builds a loggable map of identifiers, page indices and, per media item, package counts
     * instead of content.
     */
    private Map<String, Object> buildLunaAiDispatchAudit(String url, AiRequestBody body) {
        Map<String, Object> audit = new LinkedHashMap<>();
        audit.put("url", url);
        audit.put("method", "POST");
        if (body == null) {
            audit.put("payload", "null");
            return audit;
        }
        audit.put("generationType", body.getGenerationType());
        audit.put("mediaId", body.getMediaId());
        audit.put("lunaCollectionId", body.getLunaCollectionId());
        audit.put("pageIndices", body.getPageIndices());
        audit.put("mediaPresent", body.getMedia() != null && !body.getMedia().isEmpty());
        List<Map<String, Object>> mediaAudit = new ArrayList<>();
        if (body.getMedia() != null) {
            for (AiMediaItem item : body.getMedia()) {
                if (item == null) {
                    continue;
                }
                Map<String, Object> itemAudit = new LinkedHashMap<>();
                itemAudit.put("id", item.getId());
                itemAudit.put("mediaType", item.getMediaType());
                itemAudit.put("generationType", item.getGenerationType());
                itemAudit.put("pageIndices", item.getPageIndices());
                itemAudit.put("bookPackagePresent", item.getBookPackage() != null);
                if (item.getBookPackage() != null) {
                    itemAudit.put("bookPackageId", item.getBookPackage().getPackageId());
                    itemAudit.put("bookPackageTotalPages", item.getBookPackage().getTotalPages());
                    // Zero when the package has no page list.
                    itemAudit.put("bookPackagePageCount", item.getBookPackage().getPages() == null ? 0 : item.getBookPackage().getPages().size());
                }
                mediaAudit.add(itemAudit);
            }
        }
        audit.put("media", mediaAudit);
        return audit;
    }

    /**
     * Each entry maps a media id to ready failure JSON; a blank value gets a generic message in
     * registerFailedJob.
     */
    private void seedImmediateFailures(String groupId, User user,
                                       Map<String, String> jobResults,
                                       Map<String, String> immediateFailures) {
        if (immediateFailures == null || immediateFailures.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> entry : immediateFailures.entrySet()) {
            registerFailedJob(groupId, user, entry.getKey(), jobResults, entry.getValue());
        }
    }

    private void registerFailedJob(String groupId, User user, String mediaId,
                                   Map<String, String> jobResults, String errorJson) {
        // Local ids carry _local_ and are never polled; the job is failed from the start and
        // counts in the group status.
        String jobId = groupId + "_local_" + UUID.randomUUID().toString();
        String resultJson = StringUtils.isBlank(errorJson)
                ? buildFailureResultJson(mediaId, "Failed before downstream submission") : errorJson;
        jobIdToIdMap.put(jobId, mediaId);
        if (user != null) {
            jobIdToUserMap.put(jobId, user);
        }
        jobIdToStatusMap.put(jobId, JOB_STATUS_FAILED);
        jobResults.put(jobId, resultJson);
    }

    /**
     * Counts jobs whose status isFailedStatus accepts: four jobs with one failed give
     * partially_finished, all four failed give failed, an empty group gives failed. Skipped,
     * generated, saved, cancelled and open submitted jobs count as not failed.
     */
    private String deriveGroupStatus(Set<String> jobIds) {
        if (jobIds == null || jobIds.isEmpty()) {
            return GROUP_STATUS_FAILED;
        }
        int total = 0;
        int failed = 0;
        for (String jobId : jobIds) {
            total++;
            if (isFailedStatus(jobIdToStatusMap.get(jobId))) {
                failed++;
            }
        }
        if (failed == 0) {
            return GROUP_STATUS_FINISHED;
        }
        if (failed >= total) {
            return GROUP_STATUS_FAILED;
        }
        return GROUP_STATUS_PARTIALLY_FINISHED;
    }

    /**
     * Arrays recurse per element; an object's results and result are expanded first, and the
     * object itself becomes an item when it has direct fields or nothing nested. For example, an
     * object with results a and b and no direct fields yields items for a and b only.
     */
    private void collectResultItems(JsonNode node, String mediaIdFallback, List<AiSummaryResultItem> out) {
        if (node == null || node.isNull()) {
            return;
        }
        if (node.isArray()) {
            for (JsonNode itemNode : node) {
                collectResultItems(itemNode, mediaIdFallback, out);
            }
            return;
        }
        if (node.isObject()) {
            JsonNode resultsNode = node.get("results");
            if (resultsNode != null) {
                collectResultItems(resultsNode, mediaIdFallback, out);
            }
            JsonNode resultNode = node.get("result");
            if (resultNode != null) {
                collectResultItems(resultNode, mediaIdFallback, out);
            }

            boolean hasDirectFields = node.has("summary") || node.has("error") || node.has("mediaId")
                    || node.has("media_id") || node.has("id");
            // An object that only wraps results or result adds no item of its own.
            if (hasDirectFields || (resultsNode == null && resultNode == null)) {
                AiSummaryResultItem item = convertNodeToResultItem(node, mediaIdFallback);
                if (item != null) {
                    out.add(item);
                }
            }
            return;
        }
        if (node.isTextual()) {
            String text = node.asText();
            if (StringUtils.isNotBlank(text) && (text.trim().startsWith("{") || text.trim().startsWith("["))) {
                try {
                    collectResultItems(mapper.readTree(text), mediaIdFallback, out);
                    return;
                } catch (Exception ignored) {
                }
            }
            AiSummaryResultItem item = new AiSummaryResultItem();
            item.setMediaId(mediaIdFallback);
            item.setStatus("success");
            item.setSummary(text);
            out.add(item);
        }
    }

    /**
     * Collects every object nested-first, unwrapping results, result and JSON held in strings;
     * plain strings and other scalars are dropped.
     */
    private void collectResultPayloadObjects(JsonNode node, List<JsonNode> out) {
        if (node == null || node.isNull()) {
            return;
        }
        if (node.isArray()) {
            for (JsonNode item : node) {
                collectResultPayloadObjects(item, out);
            }
            return;
        }
        if (node.isTextual()) {
            String text = node.asText();
            if (StringUtils.isBlank(text)) {
                return;
            }
            String trimmed = text.trim();
            if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
                try {
                    collectResultPayloadObjects(mapper.readTree(trimmed), out);
                } catch (Exception ignored) {
                }
            }
            return;
        }
        if (!node.isObject()) {
            return;
        }
        JsonNode resultsNode = node.get("results");
        if (resultsNode != null) {
            collectResultPayloadObjects(resultsNode, out);
        }
        JsonNode resultNode = node.get("result");
        if (resultNode != null) {
            collectResultPayloadObjects(resultNode, out);
        }
        out.add(node);
    }

    /**
     * Same walk as collectResultPayloadObjects, but plain strings stay as candidates, so a bare
     * text result can be persisted.
     */
    private void collectPersistencePayloadNodes(JsonNode node, List<JsonNode> out) {
        if (node == null || node.isNull()) {
            return;
        }
        if (node.isArray()) {
            for (JsonNode item : node) {
                collectPersistencePayloadNodes(item, out);
            }
            return;
        }
        if (node.isTextual()) {
            String text = node.asText();
            if (StringUtils.isBlank(text)) {
                return;
            }
            String trimmed = text.trim();
            if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
                try {
                    collectPersistencePayloadNodes(mapper.readTree(trimmed), out);
                    return;
                } catch (Exception ignored) {
                }
            }
            out.add(node);
            return;
        }
        if (!node.isObject()) {
            return;
        }
        collectPersistencePayloadNodes(node.get("results"), out);
        collectPersistencePayloadNodes(node.get("result"), out);
        out.add(node);
    }

    private Map<String, String> extractPersistenceFieldMap(JsonNode node, String destinationFieldName) {
        if (node == null || !node.isObject()) {
            return Collections.emptyMap();
        }
        String summaryContent = readFirstTextIgnoreCase(node, SUMMARY_CONTENT_KEYS);
        String summaryStatus = readFirstTextIgnoreCase(node, Collections.singletonList("summaryStatus"));
        // When a summaryStatus key exists, any value other than succeeded drops the summary.
        if (node.has("summaryStatus") && !"succeeded".equalsIgnoreCase(summaryStatus)) {
            summaryContent = null;
        }
        String transcriptionContent = readSucceededTranscriptionText(node);
        Map<String, String> extracted = new LinkedHashMap<>();

        if (StringUtils.isNotBlank(summaryContent)) {
            extracted.put(destinationFieldName, summaryContent);
        }
        // Transcription goes to its own field unless a summary already fills that field; with
        // destination Transcription and both present, only the summary is kept there.
        if (StringUtils.isNotBlank(transcriptionContent)
                && (StringUtils.isBlank(summaryContent)
                || !StringUtils.equalsIgnoreCase(destinationFieldName, DEFAULT_TRANSCRIPTION_FIELD))) {
            extracted.put(DEFAULT_TRANSCRIPTION_FIELD, transcriptionContent);
        }

        // Other fields are copied as extra destination fields, scalars as text and objects or
        // arrays as JSON, except alt-text, content and metadata keys and the destination key when
        // a summary already fills it.
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> entry = fields.next();
            String key = entry.getKey();
            JsonNode value = entry.getValue();
            if (AltTextField.isAltTextField(key)
                    || containsIgnoreCase(CANONICAL_CONTENT_KEYS, key)
                    || containsIgnoreCase(NON_SUMMARY_KEYS, key)) {
                // Alt Text, canonical content and metadata keys are never
                // persisted as extra fields.
                continue;
            }
            if (StringUtils.isNotBlank(summaryContent)
                    && StringUtils.equalsIgnoreCase(key, destinationFieldName)) {
                continue;
            }
            if (value == null || value.isNull()) {
                continue;
            }
            String textValue = value.isValueNode() ? value.asText() : value.toString();
            if (StringUtils.isNotBlank(textValue)) {
                extracted.put(key, textValue);
            }
        }
        return extracted;
    }

    /**
     * The first key matching transcription, ignoring case, is used; a scalar is taken as is, while
     * an object must have status succeeded and then gives its text field.
     */
    private String readSucceededTranscriptionText(JsonNode node) {
        JsonNode transcription = null;
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            if (StringUtils.equalsIgnoreCase("transcription", field.getKey())) {
                transcription = field.getValue();
                break;
            }
        }
        if (transcription == null || transcription.isNull()) {
            return null;
        }
        if (transcription.isValueNode()) {
            return transcription.asText();
        }
        if (!transcription.isObject()
                || !"succeeded".equalsIgnoreCase(readFirstText(transcription, Collections.singletonList("status")))) {
            return null;
        }
        return readFirstText(transcription, Collections.singletonList("text"));
    }

    /**
     * Exact comparison ignoring case, without trimming.
     */
    private boolean containsIgnoreCase(Iterable<String> values, String target) {
        if (values == null || StringUtils.isBlank(target)) {
            return false;
        }
        for (String value : values) {
            if (StringUtils.equalsIgnoreCase(value, target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies every non-null, non-blank field except exact metadata keys; scalars become text,
     * nested values JSON.
     */
    private Map<String, String> extractUserFacingFieldMap(JsonNode node) {
        if (node == null || !node.isObject()) {
            return Collections.emptyMap();
        }
        Map<String, String> extracted = new LinkedHashMap<>();
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> entry = fields.next();
            String key = entry.getKey();
            JsonNode value = entry.getValue();
            if (NON_SUMMARY_KEYS.contains(key) || value == null || value.isNull()) {
                continue;
            }
            String textValue = null;
            if (value.isValueNode()) {
                textValue = value.asText();
            } else {
                textValue = value.toString();
            }
            if (StringUtils.isBlank(textValue)) {
                continue;
            }
            extracted.put(key, textValue);
        }
        return extracted;
    }

    /**
     * Starts from Jackson's binding of the object and fills gaps: media id from mediaId, media_id
     * or id, else the fallback; media type from its text; summary from extractSummaryText; then a
     * status if none was given.
     */
    private AiSummaryResultItem convertNodeToResultItem(JsonNode node, String mediaIdFallback) {
        if (node == null || !node.isObject()) {
            return null;
        }

        AiSummaryResultItem item = mapper.convertValue(node, AiSummaryResultItem.class);
        if (item == null) {
            item = new AiSummaryResultItem();
        }

        if (StringUtils.isBlank(item.getMediaId())) {
            String mediaId = readFirstText(node, Arrays.asList("mediaId", "media_id", "id"));
            item.setMediaId(StringUtils.defaultIfEmpty(mediaId, mediaIdFallback));
        }

        if (item.getMediaType() == null) {
            String mediaTypeText = readFirstText(node, Collections.singletonList("mediaType"));
            if (StringUtils.isNotBlank(mediaTypeText)) {
                item.setMediaType(AiMediaType.fromValue(mediaTypeText));
            }
        }

        if (StringUtils.isBlank(item.getSummary())) {
            item.setSummary(extractSummaryText(node));
        }

        if (StringUtils.isBlank(item.getError())) {
            item.setError(readFirstText(node, Collections.singletonList("error")));
        }

        // Status is only inferred when the payload gave none: failed with an error or without a
        // summary, success otherwise.
        if (StringUtils.isBlank(item.getStatus())) {
            if (StringUtils.isNotBlank(item.getError())) {
                item.setStatus("failed");
            } else if (StringUtils.isNotBlank(item.getSummary())) {
                item.setStatus("success");
            } else {
                item.setStatus("failed");
            }
        }

        return item;
    }

    /**
     * Case-sensitive; the first listed key with a non-blank scalar wins, and objects and arrays
     * are skipped.
     */
    private String readFirstText(JsonNode node, List<String> keys) {
        if (node == null || keys == null) {
            return null;
        }
        for (String key : keys) {
            JsonNode value = node.get(key);
            if (value == null || value.isNull()) {
                continue;
            }
            if (value.isValueNode()) {
                String text = value.asText();
                if (StringUtils.isNotBlank(text)) {
                    return text;
                }
            }
        }
        return null;
    }

    /**
     * Key order sets priority: all fields are scanned for the first key before the next is tried,
     * so summary beats response whatever their order in the object.
     */
    private String readFirstTextIgnoreCase(JsonNode node, List<String> keys) {
        if (node == null || !node.isObject() || keys == null) {
            return null;
        }
        for (String key : keys) {
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                JsonNode value = field.getValue();
                if (StringUtils.equalsIgnoreCase(key, field.getKey())) {
                    if (value == null || value.isNull()) {
                        continue;
                    }
                    if (value.isValueNode()) {
                        String text = value.asText();
                        if (StringUtils.isNotBlank(text)) {
                            return text;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Tries the explicit content keys first, then the first non-metadata scalar in field order,
     * descending depth-first into nested objects and arrays; null when nothing non-blank is found.
     */
    private String extractSummaryText(JsonNode node) {
        if (node == null || node.isNull()) {
            return null;
        }
        if (node.isTextual()) {
            return node.asText();
        }

        String explicitSummary = readFirstTextIgnoreCase(node, Arrays.asList("summary", "response", "content", "text", "transcription"));
        if (StringUtils.isNotBlank(explicitSummary)) {
            return explicitSummary;
        }

        if (node.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> entry = fields.next();
                String key = entry.getKey();
                JsonNode value = entry.getValue();
                // Metadata keys are compared case-sensitively here.
                if (NON_SUMMARY_KEYS.contains(key)) {
                    continue;
                }
                if (value == null || value.isNull()) {
                    continue;
                }
                if (value.isValueNode()) {
                    String text = value.asText();
                    if (StringUtils.isNotBlank(text)) {
                        return text;
                    }
                } else {
                    String nested = extractSummaryText(value);
                    if (StringUtils.isNotBlank(nested)) {
                        return nested;
                    }
                }
            }
        }

        if (node.isArray()) {
            for (JsonNode item : node) {
                String nested = extractSummaryText(item);
                if (StringUtils.isNotBlank(nested)) {
                    return nested;
                }
            }
        }

        return null;
    }
}
