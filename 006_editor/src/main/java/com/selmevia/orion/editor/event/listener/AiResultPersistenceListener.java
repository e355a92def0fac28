/*
 * Persists finished AI job output into media records and moves job and group statuses forward in
 * response to Spring application events. A completed-job event goes down one of several branches.
 * Alt text fields go to the alt text persister, page transcription payloads go to the book
 * transcription service, and succeeded nested transcriptions go to the media transcription
 * service. Any other result is written as fields on the media record through the editor. A
 * successful save publishes a saved event, and a second listener turns that event into a saved or
 * partially_failed status, using a shared concurrent set to remember which jobs were only partly
 * persisted. The JSON helpers at the end flatten result wrappers, pick the entry for the event's
 * media id and read members case-insensitively.
 */
package com.selmevia.orion.editor.event.listener;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.dto.AiPageTranscriptionResult;
import com.selmevia.orion.editor.domain.AltTextField;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.jobs.persistence.AiJobPersistenceServiceInterface;
import com.selmevia.orion.editor.domain.jobs.persistence.AiJobRequest;
import com.selmevia.orion.editor.domain.service.AiGenerationService;
import com.selmevia.orion.editor.domain.service.AiMediaTranscriptionService;
import com.selmevia.orion.editor.domain.service.AltTextPersister;
import com.selmevia.orion.editor.domain.service.BookTranscriptionServiceApi;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.event.AiGroupCompletedEvent;
import com.selmevia.orion.editor.event.AiJobCompletedEvent;
import com.selmevia.orion.editor.event.AiJobSavedEvent;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AiResultPersistenceListener implements AiResultPersistenceListenerInterface {

    private static final Logger logger = LoggerFactory.getLogger(AiResultPersistenceListener.class);
    /**
     * Field name used when neither the event nor the stored job request names one;
     * resolveSummaryFieldName falls back to it last.
     */
    private static final String DEFAULT_SUMMARY_FIELD = "Summary";
    /**
     * Error detail recorded as a generation failure when the result lists explicit media ids and
     * none of them matches the event's media.
     */
    private static final String MEDIA_ID_MISMATCH_DETAIL = "media_id_mismatch";

    /**
     * Loads and saves the media record in the plain-field branch of onAiJobCompleted.
     */
    @Autowired
    protected Editor inscribe;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @Autowired
    private AiJobPersistenceServiceInterface jobPersistenceService;

    @Autowired
    private AiGenerationService aiGenerationService;

    @Autowired
    private BookTranscriptionServiceApi bookTranscriptionService;

    /**
     * Optional: when no such bean exists this stays null. Results carrying a nested transcription
     * object are then handled by the plain-field branch, and their Transcription field is not
     * removed.
     */
    @Autowired(required = false)
    private AiMediaTranscriptionService transcriptionService;

    @Autowired
    private AltTextPersister altTextPersister;

    /**
     * Single Jackson mapper used by every JSON helper below, both to read result trees and to
     * write the selected candidate back to a string.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    // Jobs whose saved result was partial; their saved event keeps the partially_failed status.
    private final Set<String> partiallyPersistedJobs = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * The setters let each collaborator be supplied directly instead of through field injection.
     */
    public void setInscribe(Editor inscribe) {
        this.inscribe = inscribe;
    }

    public void setEventPublisher(ApplicationEventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    public void setJobPersistenceService(AiJobPersistenceServiceInterface jobPersistenceService) {
        this.jobPersistenceService = jobPersistenceService;
    }

    public void setAiGenerationService(AiGenerationService aiGenerationService) {
        this.aiGenerationService = aiGenerationService;
    }

    public void setBookTranscriptionService(BookTranscriptionServiceApi bookTranscriptionService) {
        this.bookTranscriptionService = bookTranscriptionService;
    }

    public void setTranscriptionService(AiMediaTranscriptionService transcriptionService) {
        this.transcriptionService = transcriptionService;
    }

    public void setAltTextPersister(AltTextPersister altTextPersister) {
        this.altTextPersister = altTextPersister;
    }

    /**
     * Branch order matters. The failed-status skip comes first, then alt text, then page
     * transcriptions, then the failure for page requests without pages, and only then the
     * nested-transcription and plain-field branches. A result that matches an earlier branch
     * therefore never reaches a later one.
     */
    @Override
    @Async("aiTaskExecutor")
    @EventListener
    public void onAiJobCompleted(AiJobCompletedEvent event) {
        logger.info("Received completed AI job {} (mediaId={}) status={}",
                event.getJobId(), event.getMediaId(), event.getStatus());

        // A job reported as failed is not persisted, except partially_failed, which still carries
        // some output. Example: status 'failed' returns here, while 'partially_failed' falls
        // through even when isFailedStatus counts it as a failure.
        if (aiGenerationService.isFailedStatus(event.getStatus())
                && !"partially_failed".equalsIgnoreCase(event.getStatus())) {
            logger.info("Skipping persistence for failed job {} (mediaId={})",
                    event.getJobId(), event.getMediaId());
            return;
        }

        // Alt text fields are persisted by the dedicated alt text persister.
        String earlyFieldName = null;
        // Resolving the name may query the job store. A failure here is logged and leaves the name
        // null, and processing continues to the alt text check.
        try {
            earlyFieldName = resolveSummaryFieldName(event);
        } catch (Exception ex) {
            logger.warn("Could not resolve early AI field name for job {} media {}: {}",
                    event.getJobId(), event.getMediaId(), ex.getMessage(), ex);
        }
        if (AltTextField.isAltTextField(earlyFieldName)) {
            // The result is narrowed to this media's entry before the mismatch check. If the check
            // finds only other media's ids, a generation failure is recorded and nothing is
            // written.
            final String selectedResult = selectResultForMedia(event.getResultJson(), event.getMediaId());
            if (hasExplicitMediaIdMismatch(event.getResultJson(), event.getMediaId())) {
                markGenerationFailure(event, MEDIA_ID_MISMATCH_DETAIL);
                return;
            }
            // The persister reports back through this callback. Generation and persistence
            // failures become failed and persistence_failed statuses. A save publishes the saved
            // event, flagged as partial when the selected result or the job status says so.
            altTextPersister.persist(event, selectedResult, new AltTextPersister.Outcome() {
                @Override
                public void generationFailure(String detail) {
                    markGenerationFailure(event, detail);
                }

                @Override
                public void persistenceFailure(String detail) {
                    markPersistenceFailure(event, detail);
                }

                @Override
                public void saved() {
                    publishSavedEvent(event, isPartialResult(selectedResult, event.getStatus()));
                }
            });
            return;
        }

        // Page transcription branch: translate typed results into book app transcriptions.
        List<AiPageTranscriptionResult> pageTranscriptions =
                extractPageTranscriptions(event.getResultJson(),
                        Boolean.TRUE.equals(event.getPageTranscriptionRequest()));
        if (pageTranscriptions != null && !pageTranscriptions.isEmpty()) {
            try {
                LunaCollectionId collectionId = event.getLunaCollectionId();
                String mediaId = event.getMediaId();
                // A null overwrite flag counts as false.
                boolean overwrite = Boolean.TRUE.equals(event.getOverwrite());
                Integer actorId = event.getUser() != null ? event.getUser().getId() : null;
                // The source is 'ocr' for page_ocr generation and 'ai' for any other type. The
                // creation time of the group's job request is passed along, or null when it cannot
                // be looked up.
                Map<String, Object> saveResult = bookTranscriptionService.saveAiTranscriptions(
                        collectionId.toString(), mediaId, pageTranscriptions,
                        "page_ocr".equalsIgnoreCase(event.getPageGenerationType()) ? "ocr" : "ai",
                        overwrite, jobStartedAt(event.getGroupId()), actorId
                );
                // The save result is a map with written, skipped, skippedPages and errors entries.
                // skipped defaults to 0 when it is absent or not an Integer.
                int written = (Integer) saveResult.get("written");
                Object skippedObj = saveResult.get("skipped");
                int skipped = skippedObj instanceof Integer ? (Integer) skippedObj : 0;
                @SuppressWarnings("unchecked")
                List<Integer> skippedPages = (List<Integer>) saveResult.get("skippedPages");
                // Skipped page numbers are recorded on the job before the success test, so they
                // are kept even when the job is then marked failed.
                if (skippedPages != null && !skippedPages.isEmpty()) {
                    aiGenerationService.recordSkippedPages(event.getJobId(), skippedPages);
                }
                @SuppressWarnings("unchecked")
                List<String> saveErrors = (List<String>) saveResult.get("errors");
                // The job fails when nothing was written and either nothing was skipped or errors
                // were reported. Example: written 0, skipped 3, no errors means pages were only
                // skipped, and the job goes on to a saved event. Written 0, skipped 3 with one
                // error marks it failed.
                if (written == 0 && (skipped == 0 || (saveErrors != null && !saveErrors.isEmpty()))) {
                    logger.warn("No AI page transcription(s) of {} were saved for media {} ({} skipped): {}", pageTranscriptions.size(),
                            mediaId, skipped, saveErrors);
                    aiGenerationService.updateJobStatus(event.getJobId(), "failed");
                    aiGenerationService.updateGroupStatus(event.getGroupId(), event.getJobId(), "failed");
                    return;
                }
                logger.info("Saved {} AI page transcription(s) for media {}, skipped {} protected {}",
                        written, mediaId, skipped, skippedPages);
                // Partial rejections are only logged; the job still proceeds to a saved event.
                if (saveErrors != null && !saveErrors.isEmpty()) {
                    logger.warn("{} AI page transcription(s) rejected for media {}: {}",
                            saveErrors.size(), mediaId, saveErrors);
                }
                // Published directly rather than through publishSavedEvent, so this branch never
                // adds the job to the partial set.
                eventPublisher.publishEvent(new AiJobSavedEvent(this, event.getGroupId(), event.getJobId()));
            } catch (Exception ex) {
                logger.error("Page transcription persistence failed for job {} media {}: {}",
                        event.getJobId(), event.getMediaId(), ex.getMessage(), ex);
                aiGenerationService.updateJobStatus(event.getJobId(), "failed");
                aiGenerationService.updateGroupStatus(event.getGroupId(), event.getJobId(), "failed");
            }
            return;
        }

        // If this was a page transcription job but no structured pages came back,
        // mark the job failed.
        if (Boolean.TRUE.equals(event.getPageTranscriptionRequest())) {
            logger.warn("Page transcription job {} media {} returned no pageTranscriptions; marking as failed",
                    event.getJobId(), event.getMediaId());
            aiGenerationService.updateJobStatus(event.getJobId(), "failed");
            aiGenerationService.updateGroupStatus(event.getGroupId(), event.getJobId(), "failed");
            return;
        }

        // Standard persistence branch.
        String fieldName = resolveSummaryFieldName(event);

        // Same narrowing and mismatch check as the alt text branch. A result listing only other
        // media ids becomes '[]' here and is then rejected as a generation failure.
        String selectedResult = selectResultForMedia(event.getResultJson(), event.getMediaId());
        if (hasExplicitMediaIdMismatch(event.getResultJson(), event.getMediaId())) {
            markGenerationFailure(event, MEDIA_ID_MISMATCH_DETAIL);
            return;
        }
        Map<String, String> modelFields = aiGenerationService.extractFirstSuccessfulPersistenceFieldMap(
                selectedResult, event.getMediaId(), fieldName);
        // Searches the already narrowed result for an item for this media whose transcription
        // member is an object. It yields null when there is none or the JSON cannot be parsed.
        NestedTranscription nestedTranscription =
                extractNestedTranscription(selectedResult, event.getMediaId());

        // Nested transcription branch.
        if (nestedTranscription != null && transcriptionService != null) {
            // The Transcription entry is dropped so it is not also sent as a plain field. The
            // remaining fields are handed to the transcription service together with the
            // transcript.
            removeFieldIgnoreCase(modelFields, "Transcription");
            // Only a succeeded transcription is persisted here. Any other status falls through to
            // the field handling below, with the Transcription entry already removed.
            if (nestedTranscription.succeeded) {
                String transcriptionFailureDetail;
                try {
                    // The service returns null on success or a failure detail string. A thrown
                    // exception is treated as the detail 'transcript'.
                    transcriptionFailureDetail = transcriptionService.persistTranscription(
                            event.getLunaCollectionId(),
                            event.getMediaId(),
                            nestedTranscription.text,
                            nestedTranscription.segmentsJson,
                            event.getJobId(),
                            event.getUser(),
                            event.isSuperAdmin(),
                            modelFields);
                } catch (Exception ex) {
                    logger.error("AI transcription persistence failed for job {} media {}: {}",
                            event.getJobId(), event.getMediaId(), ex.getMessage(), ex);
                    transcriptionFailureDetail = "transcript";
                }
                if (transcriptionFailureDetail != null) {
                    markPersistenceFailure(event, transcriptionFailureDetail);
                } else {
                    publishSavedEvent(event, isPartialResult(selectedResult, event.getStatus()));
                }
                return;
            }
        }

        // With nothing to write, the outcome depends on context. With a nested transcription only
        // a partial status is kept. A partial result also keeps partially_failed. Otherwise the
        // job is marked failed.
        boolean hasModelFields = modelFields != null && !modelFields.isEmpty();
        if (!hasModelFields) {
            if (nestedTranscription != null && transcriptionService != null) {
                // Reached when a nested transcription did not succeed and no fields remain. No
                // saved event is published, and no status is written unless the result counts as
                // partial.
                preservePartialStatusIfNeeded(event, selectedResult);
                logger.info("No successful nested transcription or summary to persist for job {} media {}",
                        event.getJobId(), event.getMediaId());
                return;
            }
            if (isPartialResult(selectedResult, event.getStatus())) {
                preservePartialStatusIfNeeded(event, selectedResult);
                return;
            }
            logger.warn("No persistable summary/transcription text found for job {} (mediaId={}); marking as failed",
                    event.getJobId(), event.getMediaId());
            aiGenerationService.updateJobStatus(event.getJobId(), "failed");
            aiGenerationService.updateGroupStatus(event.getGroupId(), event.getJobId(), "failed");
            return;
        }

        try {
            LunaCollectionId collectionId = event.getLunaCollectionId();
            String mediaId = event.getMediaId();

            // The third argument is tried as false first, then true. The media is treated as
            // missing only when both lookups return null.
            MediaVo mediaVo = inscribe.getMediaXml(collectionId, mediaId, false, event.getUser(),
                    event.isSuperAdmin());
            if (mediaVo == null) {
                mediaVo = inscribe.getMediaXml(collectionId, mediaId, true, event.getUser(),
                        event.isSuperAdmin());
            }
            if (mediaVo == null) {
                throw new IllegalStateException("Media record not found: " + mediaId);
            }

            // All model fields are added to the loaded record before a single saveMedia call, so
            // they are written together.
            for (Map.Entry<String, String> entry : modelFields.entrySet()) {
                mediaVo.addField(entry.getKey(), entry.getValue());
            }
            logger.info("Saved {} AI field(s) for media {}", modelFields.size(), mediaId);

            // 'AI content added' is passed as the save message. The saved event goes out only
            // after saveMedia returns without throwing.
            inscribe.saveMedia(collectionId, mediaVo, event.getUser(), "AI content added", false);
            publishSavedEvent(event, isPartialResult(selectedResult, event.getStatus()));
        } catch (Exception ex) {
            logger.error("AI summary persistence failed for job {} media {}: {}", event.getJobId(), event.getMediaId(),
                    ex.getMessage(), ex);
            markPersistenceFailure(event, "summary");
        }
    }

    /**
     * Writes failed with a detail to both job and group. It is used when the output itself is
     * unusable; markPersistenceFailure instead records persistence_failed when storing the output
     * failed.
     */
    private void markGenerationFailure(AiJobCompletedEvent event, String errorDetail) {
        aiGenerationService.updateJobStatus(event.getJobId(), "failed", errorDetail);
        aiGenerationService.updateGroupStatus(event.getGroupId(), event.getJobId(), "failed", errorDetail);
    }

    /**
     * The detail names what could not be stored, such as summary or transcript, or whatever the
     * alt text persister reports.
     */
    private void markPersistenceFailure(AiJobCompletedEvent event, String errorDetail) {
        aiGenerationService.updateJobStatus(event.getJobId(), "persistence_failed", errorDetail);
        aiGenerationService.updateGroupStatus(event.getGroupId(), event.getJobId(), "persistence_failed", errorDetail);
    }

    /**
     * The id must be added before publishing. onAiJobSaved may run on another thread as soon as
     * the event is out, and it reads the set to choose the final status.
     */
    private void publishSavedEvent(AiJobCompletedEvent event, boolean preservePartialStatus) {
        if (preservePartialStatus) {
            partiallyPersistedJobs.add(event.getJobId());
        }
        eventPublisher.publishEvent(new AiJobSavedEvent(this, event.getGroupId(), event.getJobId()));
    }

    /**
     * Writes partially_failed to job and group when the result counts as partial, and does nothing
     * otherwise.
     */
    private void preservePartialStatusIfNeeded(AiJobCompletedEvent event, String selectedResult) {
        if (isPartialResult(selectedResult, event.getStatus())) {
            aiGenerationService.updateJobStatus(event.getJobId(), "partially_failed");
            aiGenerationService.updateGroupStatus(event.getGroupId(), event.getJobId(), "partially_failed");
        }
    }

    /**
     * The result's own status wins when exactly one leaf is found and it has a non-blank status or
     * state member. The job status is used only when no such status is known. Example: a leaf
     * status 'succeeded' with job status partially_failed gives false. Two leaves, or unparsable
     * JSON, with job status partially_failed gives true.
     */
    private boolean isPartialResult(String selectedResult, String jobStatus) {
        String resultStatus = null;
        try {
            JsonNode root = objectMapper.readTree(selectedResult);
            List<JsonNode> candidates = new ArrayList<>();
            collectResultLeaves(root, candidates);
            if (candidates.size() == 1) {
                resultStatus = readTextIgnoreCase(candidates.get(0), "status", "state");
            }
        } catch (Exception ignored) {
            // Fall back to the job status below.
        }
        boolean statusKnown = StringUtils.isNotBlank(resultStatus);
        return "partial".equalsIgnoreCase(resultStatus)
                || "partially_failed".equalsIgnoreCase(resultStatus)
                || (!statusKnown && "partially_failed".equalsIgnoreCase(jobStatus));
    }

    @Override
    @Async("aiTaskExecutor")
    @Transactional
    @EventListener
    public void onAiJobSaved(AiJobSavedEvent event) {
        if (partiallyPersistedJobs.remove(event.getJobId())) {
            aiGenerationService.updateJobStatus(event.getJobId(), "partially_failed");
            aiGenerationService.updateGroupStatus(event.getGroupId(), event.getJobId(), "partially_failed");
            return;
        }
        aiGenerationService.updateJobStatus(event.getJobId(), "saved");
        aiGenerationService.updateGroupStatus(event.getGroupId(), event.getJobId(), "saved");
    }

    @Override
    @Async("aiTaskExecutor")
    @EventListener
    public void onAiGroupCompleted(AiGroupCompletedEvent event) {
        logger.info("Group {} completed with status {}", event.getGroupJobId(), event.getStatus());
        try {
            jobPersistenceService.updateStatus(event.getGroupJobId(), event.getStatus());
        } catch (Exception e) {
            logger.error("Failed to update group status for {}: {}", event.getGroupJobId(), e.getMessage(), e);
        }
    }

    @PostConstruct
    public void init() {
        logger.info("AiResultPersistenceListener initialized");
    }

    /**
     * Creation time of the job request stored under the group id. It is null when the service is
     * absent or no request is found.
     */
    private java.sql.Timestamp jobStartedAt(String groupId) {
        if (jobPersistenceService == null) {
            return null;
        }
        return jobPersistenceService.getJob(groupId)
                .map(AiJobRequest::getCreatedAt)
                .orElse(null);
    }

    /**
     * Precedence: the event's own non-blank name, then the non-blank name stored for the group,
     * then Summary.
     */
    private String resolveSummaryFieldName(AiJobCompletedEvent event) {
        if (StringUtils.isNotBlank(event.getSummaryFieldName())) {
            return event.getSummaryFieldName();
        }
        String fromJob = jobPersistenceService != null
                ? jobPersistenceService.findSummaryFieldByGroupId(event.getGroupId())
                : null;
        if (StringUtils.isNotBlank(fromJob)) {
            return fromJob;
        }
        return DEFAULT_SUMMARY_FIELD;
    }

    /**
     * Holds what extractNestedTranscription found: whether the transcription status was succeeded,
     * its text ('' when absent), and its segments array as JSON ('[]' when absent or not an
     * array).
     */
    private static final class NestedTranscription {
        private final boolean succeeded;
        private final String text;
        private final String segmentsJson;

        private NestedTranscription(boolean succeeded, String text, String segmentsJson) {
            this.succeeded = succeeded;
            this.text = text;
            this.segmentsJson = segmentsJson;
        }
    }

    /**
     * Picks the item for this media the same way selectResultForMedia does: the first id match, or
     * the only item when it carries no id. A transcription member that is not an object yields
     * null.
     */
    private NestedTranscription extractNestedTranscription(String resultJson, String mediaId) {
        if (StringUtils.isBlank(resultJson)) {
            return null;
        }
        try {
            JsonNode root = objectMapper.readTree(resultJson);
            List<JsonNode> candidates = new ArrayList<>();
            collectNestedTranscriptionItems(root, candidates);
            JsonNode item = null;
            for (JsonNode candidate : candidates) {
                // The first of mediaId, media_id and id that holds a scalar value is compared, so
                // a generic id is used only when neither media key is present.
                String candidateMediaId = readTextIgnoreCase(candidate, "mediaId", "media_id", "id");
                if (matchesMediaId(mediaId, candidateMediaId)) {
                    item = candidate;
                    break;
                }
            }
            if (item == null && candidates.size() == 1
                    && StringUtils.isBlank(readTextIgnoreCase(candidates.get(0), "mediaId", "media_id", "id"))) {
                // Single-item responses may omit the media id.
                item = candidates.get(0);
            }
            if (item == null) {
                return null;
            }
            JsonNode transcription = getFieldIgnoreCase(item, "transcription");
            if (transcription == null || !transcription.isObject()) {
                return null;
            }
            String status = readTextIgnoreCase(transcription, "status");
            String text = readTextIgnoreCase(transcription, "text");
            JsonNode segments = getFieldIgnoreCase(transcription, "segments");
            return new NestedTranscription(
                    "succeeded".equalsIgnoreCase(status),
                    text == null ? "" : text,
                    segments != null && segments.isArray() ? segments.toString() : "[]"
            );
        } catch (Exception ex) {
            logger.warn("Could not parse nested transcription from AI result: {}", ex.getMessage());
            return null;
        }
    }

    /**
     * Returns the JSON of this media's leaf, or of a single unlabelled leaf. On no leaves or a
     * parse failure it returns the input unchanged, and it returns '[]' when leaves exist but none
     * belongs to this media. Example: ids 'a~12' and 'a~13' with mediaId '13' select the second
     * leaf; ids '12' and '14' give '[]'.
     */
    private String selectResultForMedia(String resultJson, String mediaId) {
        if (StringUtils.isBlank(resultJson)) {
            return resultJson;
        }
        try {
            JsonNode root = objectMapper.readTree(resultJson);
            List<JsonNode> candidates = new ArrayList<>();
            collectResultLeaves(root, candidates);
            for (JsonNode candidate : candidates) {
                String candidateMediaId = readTextIgnoreCase(candidate, "mediaId", "media_id", "id");
                if (matchesMediaId(mediaId, candidateMediaId)) {
                    return objectMapper.writeValueAsString(candidate);
                }
            }
            if (candidates.size() == 1
                    && StringUtils.isBlank(readTextIgnoreCase(candidates.get(0), "mediaId", "media_id", "id"))) {
                return objectMapper.writeValueAsString(candidates.get(0));
            }
            // Multiple media-specific results did not include ours; never persist another media's text.
            return candidates.isEmpty() ? resultJson : "[]";
        } catch (Exception ignored) {
            return resultJson;
        }
    }

    /**
     * True only when at least one leaf names a media id and none of the named ids matches. Leaves
     * without ids are ignored, and blank or unparsable input yields false. A blank expected
     * mediaId never matches, so any explicit id then counts as a mismatch.
     */
    private boolean hasExplicitMediaIdMismatch(String resultJson, String mediaId) {
        if (StringUtils.isBlank(resultJson)) {
            return false;
        }
        try {
            JsonNode root = objectMapper.readTree(resultJson);
            List<JsonNode> candidates = new ArrayList<>();
            collectResultLeaves(root, candidates);
            if (candidates.isEmpty()) {
                return false;
            }

            boolean sawExplicitMediaId = false;
            for (JsonNode candidate : candidates) {
                String candidateMediaId = readTextIgnoreCase(candidate, "mediaId", "media_id", "id");
                if (StringUtils.isBlank(candidateMediaId)) {
                    continue;
                }
                sawExplicitMediaId = true;
                if (matchesMediaId(mediaId, candidateMediaId)) {
                    return false;
                }
            }
            return sawExplicitMediaId;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Flattens arrays and results/result wrappers into leaf objects; an object with neither member
     * is a leaf. The wrapper keys are matched case-insensitively. Example:
     * {results:[{id:1},{result:{id:2}}]} yields the objects with id 1 and id 2, while a wrapper
     * object itself is never collected.
     */
    private void collectResultLeaves(JsonNode node, List<JsonNode> out) {
        if (node == null || node.isNull() || out == null) {
            return;
        }
        if (node.isArray()) {
            for (JsonNode child : node) {
                collectResultLeaves(child, out);
            }
            return;
        }
        if (!node.isObject()) {
            return;
        }
        JsonNode results = getFieldIgnoreCase(node, "results");
        JsonNode singleResult = getFieldIgnoreCase(node, "result");
        if (results == null && singleResult == null) {
            out.add(node);
            return;
        }
        collectResultLeaves(results, out);
        collectResultLeaves(singleResult, out);
    }

    /**
     * Unlike collectResultLeaves, an object with a transcription object is collected and its
     * children are still searched. results and result are read here with exact case through get.
     */
    private void collectNestedTranscriptionItems(JsonNode node, List<JsonNode> out) {
        if (node == null || node.isNull() || out == null) {
            return;
        }
        if (node.isArray()) {
            for (JsonNode child : node) {
                collectNestedTranscriptionItems(child, out);
            }
            return;
        }
        if (!node.isObject()) {
            return;
        }
        JsonNode transcription = getFieldIgnoreCase(node, "transcription");
        if (transcription != null && transcription.isObject()) {
            out.add(node);
        }
        collectNestedTranscriptionItems(node.get("results"), out);
        collectNestedTranscriptionItems(node.get("result"), out);
    }

    /**
     * Scans the object's members in order, so the first key that matches ignoring case wins when
     * several keys differ only in case.
     */
    private JsonNode getFieldIgnoreCase(JsonNode node, String name) {
        if (node == null || !node.isObject()) {
            return null;
        }
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            if (StringUtils.equalsIgnoreCase(name, field.getKey())) {
                return field.getValue();
            }
        }
        return null;
    }

    /**
     * Blank ids never match, not even each other, so a missing id cannot select an entry.
     */
    private boolean matchesMediaId(String expected, String actual) {
        if (StringUtils.isBlank(expected)) {
            return false;
        }
        if (StringUtils.isBlank(actual)) {
            return false;
        }
        if (StringUtils.equals(expected, actual)) {
            return true;
        }
        // Candidate ids may carry a prefix separated by '~'.
        return StringUtils.equals(expected, StringUtils.substringAfterLast(actual, "~"));
    }

    /**
     * Tries the names in order and returns the first scalar value as text, so numbers and booleans
     * come back in string form. Objects, arrays and JSON null are skipped.
     */
    private String readTextIgnoreCase(JsonNode node, String... names) {
        if (node == null || !node.isObject()) {
            return null;
        }
        if (names == null) {
            return null;
        }
        for (String name : names) {
            JsonNode value = getFieldIgnoreCase(node, name);
            if (value != null && !value.isNull() && value.isValueNode()) {
                return value.asText();
            }
        }
        return null;
    }

    /**
     * Removes every key equal to the name ignoring case. Removal goes through the iterator, which
     * avoids a ConcurrentModificationException during the loop.
     */
    private void removeFieldIgnoreCase(Map<String, String> map, String name) {
        if (map == null) {
            return;
        }
        Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            if (StringUtils.equalsIgnoreCase(name, it.next().getKey())) {
                it.remove();
            }
        }
    }

    /**
     * Walks the raw AI result JSON and extracts structured page transcriptions.
     * Looks for a node carrying a "pageTranscriptions" array anywhere; handles
     * object literals, results wrappers, arrays and JSON embedded in strings.
     */
    private List<AiPageTranscriptionResult> extractPageTranscriptions(String resultJson,
            boolean pageTranscriptionRequest) {
        // The flat single-page fallback runs only for page transcription requests, and only when
        // the walk found nothing. An empty outcome is reported as null rather than an empty list.
        if (StringUtils.isBlank(resultJson)) {
            return null;
        }
        try {
            JsonNode root = objectMapper.readTree(resultJson);
            List<AiPageTranscriptionResult> out = new ArrayList<>();
            collectPageTranscriptions(root, out);
            if (out.isEmpty() && pageTranscriptionRequest) {
                AiPageTranscriptionResult fallback = extractFlatSinglePageResult(root);
                if (fallback != null) {
                    out.add(fallback);
                }
            }
            return out.isEmpty() ? null : out;
        } catch (Exception ex) {
            logger.warn("Could not parse pageTranscriptions from AI result: {}", ex.getMessage());
            return null;
        }
    }

    /**
     * Accepts a single object, or a one-element array holding one, with exactly one member whose
     * value is non-blank text; that text becomes page 0. Example: {"text":"..."} qualifies, but an
     * object with two members or a numeric value does not.
     */
    private AiPageTranscriptionResult extractFlatSinglePageResult(JsonNode root) {
        JsonNode node = root;
        if (node.isArray()) {
            if (node.size() != 1) {
                return null;
            }
            node = node.get(0);
        }
        if (node == null || !node.isObject() || node.size() != 1) {
            return null;
        }
        JsonNode value = node.fields().next().getValue();
        if (!value.isTextual() || StringUtils.isBlank(value.asText())) {
            return null;
        }
        AiPageTranscriptionResult page = new AiPageTranscriptionResult();
        page.setPageIndex(0);
        page.setText(value.asText());
        return page;
    }

    private void collectPageTranscriptions(JsonNode node, List<AiPageTranscriptionResult> out) {
        if (node == null || node.isNull() || out == null) {
            return;
        }
        // A string that looks like a JSON object or array is parsed and walked, so a payload
        // serialized into a string field is still found. Other strings are ignored, and a parse
        // failure is only logged.
        if (node.isTextual()) {
            String raw = node.asText();
            if (StringUtils.isBlank(raw)) {
                return;
            }
            String trimmed = raw.trim();
            if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
                try {
                    collectPageTranscriptions(objectMapper.readTree(trimmed), out);
                } catch (Exception ex) {
                    logger.warn("Could not parse nested pageTranscriptions payload: {}", ex.getMessage());
                }
            }
            return;
        }
        if (node.isArray()) {
            for (JsonNode child : node) {
                collectPageTranscriptions(child, out);
            }
            return;
        }
        if (!node.isObject()) {
            return;
        }
        // path returns a missing node rather than null, so the isArray test also covers absence,
        // and the key match is case-sensitive. The object's results and result members are walked
        // too, so pages found at several levels are combined.
        JsonNode pages = node.path("pageTranscriptions");
        if (pages.isArray()) {
            for (JsonNode entry : pages) {
                AiPageTranscriptionResult result = toPageTranscriptionResult(entry);
                if (result != null) {
                    out.add(result);
                }
            }
        }
        collectPageTranscriptions(node.get("results"), out);
        collectPageTranscriptions(node.get("result"), out);
    }

    private AiPageTranscriptionResult toPageTranscriptionResult(JsonNode entry) {
        if (entry == null || !entry.isObject()) {
            return null;
        }
        // Entries without a non-negative pageIndex are dropped, since asInt(-1) gives -1 for a
        // missing field. The label defaults to null and the text to ''.
        int pageIndex = entry.path("pageIndex").asInt(-1);
        if (pageIndex < 0) {
            return null;
        }
        AiPageTranscriptionResult result = new AiPageTranscriptionResult();
        result.setPageIndex(pageIndex);
        result.setLabel(entry.path("label").asText(null));
        result.setText(entry.path("text").asText(""));
        return result;
    }
}
