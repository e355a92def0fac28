/*
 * Keeps per-page transcription text for one media item in a repository and mirrors chosen pages to
 * LUNA as transcription annotations on each page's canvas. Writes first pass assertValidPageIndex,
 * which resolves the media type through inscribe. Publishing first goes through
 * requirePublishedParent and requireLinkedLunaMediaId, then exports the annotation, and only
 * afterwards records the row's status, publishedAt and canvasUri. A non-null publishedAt marks a
 * page that has a public annotation, even when its status has dropped back to "saved" after an
 * edit. The bulk publish and unpublish methods compare a PublicationSnapshot with a fresh re-read
 * of the row, so a page that changed during the remote call fails on its own.
 */
package com.selmevia.orion.editor.domain.service;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.dto.AiPageTranscriptionResult;
import com.selmevia.inscribe.dto.BookPageTranscriptionDto;
import com.selmevia.insight.core.domain.Annotation;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.InscribeMediaSearchResult;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.jobs.persistence.BookPageTranscription;
import com.selmevia.orion.editor.domain.jobs.persistence.BookPageTranscriptionRepository;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.publisher.distribution.exporter.AnnotationExporter;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service for managing multi-page book transcriptions.
 *
 * Stores draft/saved text in the transcription repository and publishes to LUNA as
 * transcription annotations against the page's canvas URI.
 *
 * Annotation lifecycle:
 *   - saveDraft: write text to the repository only (LUNA never sees it)
 *   - publish: create/update the LUNA annotation, then store the text with status=published
 *   - unpublish: delete the LUNA annotation and revert status to saved
 *   - getPageTranscriptions: combine page metadata with the stored transcriptions
 */
@Service
public class BookTranscriptionService implements BookTranscriptionServiceApi {

    private static final Logger logger = LoggerFactory.getLogger(BookTranscriptionService.class);
    /**
     * Formats stored timestamps as UTC instants ending in "Z" for every timestamp field set on the
     * DTOs.
     */
    private static final DateTimeFormatter ISO_FMT = DateTimeFormatter.ISO_INSTANT;
    /**
     * Message carried by OrphanMediaException when the media has no linked LUNA record, so the UI
     * can tell the user what to do.
     */
    private static final String ORPHAN_PUBLISH_MESSAGE =
            "Link media to a record before publishing.";

    /**
     * Lookups use collection id, media id and page index and return an Optional, so the code
     * treats those three values as naming at most one row.
     */
    @Autowired
    private BookPageTranscriptionRepository repository;

    /**
     * Source of page windows, labels, canvas ids and the parent item's publication readiness.
     */
    @Autowired
    private BookPageMetadataService pageMetadataService;

    /**
     * Client for the remote annotation calls; every export or remove below is preceded by a
     * login() that must return true.
     */
    @Autowired
    private AnnotationExporter annotationExporter;

    /**
     * Used for access checks, for media XML that drives type classification, and for the media
     * search that yields the linked LUNA id.
     */
    @Autowired
    @Resource(name = "inscribe")
    private Editor inscribe;

    /**
     * Base URL for LUNA IIIF canvas URIs, used when no manifest canvas id is available.
     * Override via the {@code lunaIiifBaseUrl} property.
     */
    @Value("${lunaIiifBaseUrl:https://www.example.com/luna/servlet/iiif/}")
    private String lunaIiifBaseUrl = "https://www.example.com/luna/servlet/iiif/";

    /**
     * Prefix for marking unreviewed AI output, returned to clients with each transcription page.
     * Configured via {@code ai.book.transcription.unreviewedPrefix}.
     */
    @Value("${ai.book.transcription.unreviewedPrefix:[AI-Generated]}")
    private String aiWarningPrefix = "[AI-Generated]";

    // ---- helpers ----

    /**
     * Validates that {@code pageIndex} is safe to persist for the given media.
     *
     * <ul>
     *   <li>Negative indices are always rejected.</li>
     *   <li>IMAGE media accept only page index 0.</li>
     *   <li>{@link MediaTypeClassifier.TranscribableType#OTHER} media are rejected.</li>
     * </ul>
     *
     * @throws InvalidPageIndexException if the index is invalid for the resolved media type
     */
    private void assertValidPageIndex(String collectionId, String mediaId, int pageIndex) {
        // The cheap sign check runs before the remote media lookup, so a negative index is
        // rejected without a network call.
        if (pageIndex < 0) {
            throw new InvalidPageIndexException(
                    "Page index must not be negative for media " + mediaId + ": " + pageIndex);
        }

        MediaVo mediaVo;
        // Any failure here, including an access failure inside getMediaXml, is turned into an
        // InvalidPageIndexException, so a write is never attempted for media whose type is
        // unknown.
        try {
            mediaVo = inscribe.getMediaXml(new LunaCollectionId(collectionId), mediaId, true);
        } catch (Exception ex) {
            // If we cannot resolve the media type, fail safe - reject the write.
            throw new InvalidPageIndexException(
                    "Could not resolve media type for " + mediaId + " to validate page index.");
        }

        MediaTypeClassifier.TranscribableType type = MediaTypeClassifier.classify(mediaVo);

        // OTHER media are rejected whatever the index, so even page 0 cannot be stored for them.
        if (type == MediaTypeClassifier.TranscribableType.OTHER) {
            throw new InvalidPageIndexException(
                    "Media " + mediaId + " does not support transcriptions.");
        }

        // For example, image media with pageIndex 1 is rejected. Other transcribable types accept
        // any non-negative index, and no page-count bound is applied here.
        if (type == MediaTypeClassifier.TranscribableType.IMAGE && pageIndex != 0) {
            throw new InvalidPageIndexException(
                    "Image media " + mediaId + " only supports page index 0, got " + pageIndex + ".");
        }
    }

    // ---- public API ----

    @Override
    public void assertMediaAccess(String collectionId, String mediaId) {
        // Delegate to inscribe - throws on unauthorized access
        inscribe.requireMediaAccess(new LunaCollectionId(collectionId), mediaId);
    }

    /**
     * Checks access, loads one window of page metadata, then fetches the stored rows for the same
     * index range in a single query and joins them by page index. Pages without a row come back
     * with status "empty". Stats always cover every row of the media, not just the window, and the
     * publishability flags come from a live media lookup, so a lookup failure makes this read
     * throw.
     */
    @Override
    public TranscriptionPage getPageTranscriptions(String collectionId, String mediaId,
                                                    int offset, int limit) {
        inscribe.requireMediaAccess(new LunaCollectionId(collectionId), mediaId);

        BookPageMetadataService.PageMetadataResult meta =
                pageMetadataService.getPageMetadata(collectionId, mediaId, offset, limit);

        // A null result or a null page list is treated as an empty window rather than an error.
        List<BookPageMetadataService.BookPageMetadata> metadataPages =
                meta != null && meta.pages != null ? meta.pages : Collections.emptyList();
        // An empty window still carries totals, stats, paging flags and the metadata service's
        // reason, so the client can show counts and explain why no pages were returned.
        if (metadataPages.isEmpty()) {
            TranscriptionPage empty = new TranscriptionPage();
            empty.pages = Collections.emptyList();
            empty.totalPages = meta != null ? meta.totalPages : 0;
            empty.stats = buildStats(collectionId, mediaId, empty.totalPages);
            empty.hasNext = meta != null && meta.hasNext;
            empty.hasPrev = meta != null && meta.hasPrev;
            empty.reason = meta != null ? meta.reason : null;
            empty.aiWarningPrefix = aiWarningPrefix;
            applyPublishability(empty, collectionId, mediaId);
            return empty;
        }

        // The Between query is inclusive: offset 20 with 10 metadata pages gives endIndex 29. This
        // assumes the window's page indices run contiguously from offset.
        int endIndex = offset + metadataPages.size() - 1;
        List<BookPageTranscription> saved = repository
                .findByCollectionIdAndMediaIdAndPageIndexBetweenOrderByPageIndex(
                        collectionId, mediaId, offset, endIndex);

        // Keyed by page index for the join below; if two rows shared an index, the later one in
        // the query order would win.
        Map<Integer, BookPageTranscription> savedByIndex = new LinkedHashMap<>();
        for (BookPageTranscription tx : saved) {
            savedByIndex.put(tx.getPageIndex(), tx);
        }

        List<BookPageTranscriptionDto> dtos = new ArrayList<>(metadataPages.size());
        // Iteration follows the metadata order, so the DTO list matches the page order the
        // metadata service returned.
        for (BookPageMetadataService.BookPageMetadata page : metadataPages) {
            BookPageTranscription tx = savedByIndex.get(page.pageIndex);
            dtos.add(toDto(page, tx));
        }

        TranscriptionPage result = new TranscriptionPage();
        result.pages = dtos;
        // meta cannot be null here, because a non-empty metadataPages list could only have come
        // from meta.pages.
        result.totalPages = meta.totalPages;
        result.stats = buildStats(collectionId, mediaId, meta.totalPages);
        result.hasNext = meta.hasNext;
        result.hasPrev = meta.hasPrev;
        result.reason = meta.reason;
        result.aiWarningPrefix = aiWarningPrefix;
        applyPublishability(result, collectionId, mediaId);
        return result;
    }

    /**
     * Delegates to buildStats; totalPages is passed through as given and only echoed back under
     * "totalPages".
     */
    @Override
    public Map<String, Long> getStats(String collectionId, String mediaId, int totalPages) {
        return buildStats(collectionId, mediaId, totalPages);
    }

    /**
     * Transactional because the readiness assessment may rewrite rows when the parent item is
     * unpublished. The returned "reconciled" value is the number of rows changed that way.
     */
    @Override
    @Transactional
    public Map<String, Object> getPublicationReadiness(String collectionId, String mediaId) {
        inscribe.requireMediaAccess(new LunaCollectionId(collectionId), mediaId);
        ReadinessAssessment assessment = assessPublicationReadiness(collectionId, mediaId);
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        // The enum name is lowercased for clients, for example PUBLISHED becomes "published" and
        // UNKNOWN becomes "unknown".
        result.put("state", StringUtils.lowerCase(assessment.readiness.state.name()));
        result.put("reconciled", assessment.reconciled);
        result.put("message", assessment.readiness.message);
        return result;
    }

    /**
     * Upserts one page as a human edit. A published page drops to "saved" and keeps its
     * publishedAt, so stats count it as an unpublished change while the old annotation stays
     * public. A "saved" page stays "saved". Anything else, including a new row with a null status,
     * becomes "draft". The write never touches LUNA.
     */
    @Override
    @Transactional
    public BookPageTranscriptionDto saveDraft(String collectionId, String mediaId,
                                               int pageIndex, String transcription, Integer userId) {
        // Guard against negative or invalid page indices before any upsert
        assertValidPageIndex(collectionId, mediaId, pageIndex);
        Optional<BookPageTranscription> existing = repository
                .findByCollectionIdAndMediaIdAndPageIndex(collectionId, mediaId, pageIndex);

        // Only a newly created row gets the "manual" source and the creator id; an existing row
        // keeps its original creator.
        BookPageTranscription tx = existing.orElseGet(() -> {
            BookPageTranscription n = new BookPageTranscription();
            n.setCollectionId(collectionId);
            n.setMediaId(mediaId);
            n.setPageIndex(pageIndex);
            n.setSource("manual");
            n.setCreatedBy(userId);
            return n;
        });

        if ("published".equals(tx.getStatus())) {
            tx.setStatus("saved");
        } else if (!"saved".equals(tx.getStatus())) {
            tx.setStatus("draft");
        }
        tx.setTranscription(transcription);
        // An existing "ai" or "ocr" source is kept even after a manual edit; the reviewedAt stamp
        // below is what marks the text as human-reviewed.
        tx.setSource(normalizeSource(tx.getSource()));
        // Stamping reviewedAt protects this page from later AI runs: isReplaceableGeneratedDraft
        // needs a null reviewedAt, and wasSavedSince skips rows reviewed at or after a job's
        // start. It also keeps the page out of the unreviewed-AI warning in publishAll.
        tx.setReviewedAt(Timestamp.from(java.time.Instant.now()));

        // The entity returned by save is the one converted, so the DTO reflects the persisted row.
        tx = repository.save(tx);
        return toDtoFromEntity(tx);
    }

    /**
     * Saves each entry as an independent draft. A failing entry adds "Page N: message" to errors
     * and the loop continues. For example, three entries where one has an invalid index give saved
     * 2, failed 1.
     */
    @Override
    @Transactional
    public Map<String, Object> saveAll(String collectionId, String mediaId,
                                        List<Map<String, Object>> pages, Integer userId) {
        int saved = 0;
        List<String> errors = new ArrayList<>();
        for (Map<String, Object> page : pages) {
            try {
                // Casting to Number accepts any numeric JSON type; intValue truncates, so 2.7
                // becomes page 2. A missing or non-numeric pageIndex throws here and is recorded
                // as that entry's error.
                int pageIndex = ((Number) page.get("pageIndex")).intValue();
                String transcription = (String) page.get("transcription");
                saveDraft(collectionId, mediaId, pageIndex, transcription, userId);
                saved++;
            } catch (Exception ex) {
                errors.add("Page " + page.get("pageIndex") + ": " + ex.getMessage());
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("saved", saved);
        result.put("failed", errors.size());
        result.put("errors", errors);
        return result;
    }

    /**
     * Shortcut that labels the generated text as "ai" and applies no job-start guard.
     */
    @Override
    @Transactional
    public Map<String, Object> saveAiTranscriptions(String collectionId, String mediaId,
                                                     List<AiPageTranscriptionResult> pages,
                                                     boolean overwrite, Integer userId) {
        return saveAiTranscriptions(collectionId, mediaId, pages, "ai", overwrite, userId);
    }

    /**
     * Passes a null jobStartedAt, so wasSavedSince never protects rows on this path and only the
     * overwrite flag decides.
     */
    @Override
    @Transactional
    public Map<String, Object> saveAiTranscriptions(String collectionId, String mediaId,
                                                    List<AiPageTranscriptionResult> pages,
                                                    String source,
                                                    boolean overwrite, Integer userId) {
        return saveAiTranscriptions(collectionId, mediaId, pages, source, overwrite, null, userId);
    }

    /**
     * Writes machine-generated text as unreviewed drafts, page by page, skipping rows a person has
     * claimed. The result map holds the same list objects that the loop fills, so later additions
     * to errors and skippedPages appear in it without being put again.
     */
    @Override
    @Transactional
    public Map<String, Object> saveAiTranscriptions(String collectionId, String mediaId,
                                                    List<AiPageTranscriptionResult> pages,
                                                    String source,
                                                    boolean overwrite, Timestamp jobStartedAt,
                                                    Integer userId) {
        Map<String, Object> result = new LinkedHashMap<>();
        List<String> errors = new ArrayList<>();
        List<Integer> skippedPages = new ArrayList<>();

        result.put("written", 0);
        result.put("skipped", 0);
        result.put("skippedPages", skippedPages);
        result.put("errors", errors);

        // The early return still carries all four keys with zero counts and empty lists.
        if (pages == null || pages.isEmpty()) {
            return result;
        }

        // Only a value equal to "ocr" ignoring case and surrounding spaces becomes "ocr"; anything
        // else, null included, becomes "ai".
        String normalizedSource = normalizeGeneratedSource(source);
        // Labels are resolved once before the loop. With a null readiness this fetches up to
        // 10,000 pages of metadata, and a failure gives an empty map, so labels fall back to index
        // plus one.
        Map<Integer, String> canonicalLabels = canonicalPageLabels(collectionId, mediaId, null);
        int written = 0;
        int skipped = 0;

        for (AiPageTranscriptionResult page : pages) {
            try {
                // An invalid page is reported in errors and counted neither as written nor as
                // skipped.
                assertValidPageIndex(collectionId, mediaId, page.getPageIndex());
            } catch (InvalidPageIndexException ex) {
                errors.add("Page " + page.getPageIndex() + ": " + ex.getMessage());
                continue;
            }

            Optional<BookPageTranscription> existing = repository
                    .findByCollectionIdAndMediaIdAndPageIndex(
                            collectionId, mediaId, page.getPageIndex());

            BookPageTranscription tx;
            if (existing.isPresent()) {
                tx = existing.get();
                // A row reviewed at or after jobStartedAt is kept even when overwrite is true. For
                // example, with a job started at 10:00 and a manual save at 10:05, the page is
                // skipped. Without overwrite, only untouched AI or OCR drafts are replaced.
                if (wasSavedSince(tx, jobStartedAt) || (!overwrite && !isReplaceableGeneratedDraft(tx))) {
                    skipped++;
                    skippedPages.add(page.getPageIndex());
                    continue;
                }
            } else {
                tx = new BookPageTranscription();
                tx.setCollectionId(collectionId);
                tx.setMediaId(mediaId);
                tx.setPageIndex(page.getPageIndex());
                tx.setCreatedBy(userId);
            }

            // Overwritten rows become unreviewed drafts. publishedAt is left unchanged, so a
            // previously published page now counts as having unpublished changes.
            tx.setSource(normalizedSource);
            tx.setStatus("draft");
            tx.setReviewedAt(null);
            tx.setTranscription(page.getText());
            // The stored label comes from the canonical labels, defaulting to index plus one, for
            // example "4" for page index 3.
            tx.setPageLabel(canonicalLabel(canonicalLabels, page.getPageIndex()));
            repository.save(tx);
            written++;
        }

        result.put("written", written);
        result.put("skipped", skipped);
        return result;
    }

    /**
     * Publishes one page. Because LunaPublicationException does not roll back the transaction,
     * marker reconciliation done inside requirePublishedParent is committed even when that
     * exception aborts the publish. Each step can throw before the row is touched: index check,
     * blank text, parent readiness, media linkage, login, export.
     */
    @Override
    @Transactional(noRollbackFor = LunaPublicationException.class)
    public BookPageTranscriptionDto publish(String collectionId, String mediaId,
                                             int pageIndex, String transcription, Integer userId) {
        assertValidPageIndex(collectionId, mediaId, pageIndex);
        if (StringUtils.isBlank(transcription)) {
            throw new IllegalStateException("Transcription text is required before publishing.");
        }

        // The readiness snapshot's page list is reused both for the canvas id and for the stored
        // label, so both come from the same metadata fetch.
        BookPageMetadataService.PublicationReadiness readiness =
                requirePublishedParent(collectionId, mediaId);

        // Guard: refuse to publish media that is not linked to a record.
        String lunaMediaId = requireLinkedLunaMediaId(collectionId, mediaId);

        // Attempt LUNA export before saving the row so a push failure leaves no partial state
        Optional<BookPageTranscription> existing = repository
                .findByCollectionIdAndMediaIdAndPageIndex(collectionId, mediaId, pageIndex);
        String publishedCanvasUri;
        try {
            Annotation annot = buildTranscriptionAnnotation(
                    collectionId, mediaId, lunaMediaId, pageIndex, transcription, readiness.pages);
            // The canvas URI actually sent is captured so it can be stored and reused when
            // removing the annotation later.
            publishedCanvasUri = annot.getCanvasUri();
            if (!annotationExporter.login()) {
                throw new IllegalStateException("Could not login to Luna; transcription was not published.");
            }
            // A null export result counts as failure; only a non-null return lets the row be
            // saved.
            if (annotationExporter.export(annot, resolveEditorPrincipal()) == null) {
                throw new IllegalStateException("Luna did not return the published transcription annotation.");
            }
        } catch (IllegalStateException e) {
            throw e;
        } catch (MediaLookupException e) {
            throw e;
        } catch (Exception e) {
            logger.error("Failed to push transcription to Luna for {}/{} page {}: {}",
                    collectionId, mediaId, pageIndex, e.getMessage(), e);
            throw new IllegalStateException("Failed to publish transcription to Luna.", e);
        }

        // Save the row only after the LUNA annotation was successfully created
        BookPageTranscription tx = existing.orElseGet(() -> {
            BookPageTranscription n = new BookPageTranscription();
            n.setCollectionId(collectionId);
            n.setMediaId(mediaId);
            n.setPageIndex(pageIndex);
            n.setSource("manual");
            n.setCreatedBy(userId);
            return n;
        });
        tx.setTranscription(transcription);
        // As in saveDraft, an "ai" or "ocr" origin is preserved; the reviewedAt stamp below marks
        // the text as reviewed.
        tx.setSource(normalizeSource(tx.getSource()));
        tx.setPageLabel(canonicalLabel(canonicalPageLabels(collectionId, mediaId, readiness), pageIndex));
        tx.setStatus("published");
        tx.setCanvasUri(publishedCanvasUri);
        // publishedAt and reviewedAt are both set to now, so a published page no longer counts as
        // unreviewed AI.
        tx.setPublishedAt(Timestamp.from(java.time.Instant.now()));
        tx.setReviewedAt(Timestamp.from(java.time.Instant.now()));

        tx = repository.save(tx);
        return toDtoFromEntity(tx);
    }

    /**
     * Publishes every candidate page separately, collecting per-page errors instead of stopping.
     * The AI warning prefix is added only to the exported text, never to the stored transcription.
     * After each export the row is re-read and compared with its snapshot; a page that changed
     * meanwhile is reported as failed so it can be retried.
     */
    @Override
    public Map<String, Object> publishAll(String collectionId, String mediaId,
                                          boolean prependAiWarning, String aiWarningPrefix) {
        // The check uses the prefix passed in by the caller, which shadows the configured field of
        // the same name.
        if (prependAiWarning && StringUtils.isBlank(aiWarningPrefix)) {
            throw new IllegalArgumentException("AI warning prefix is required when AI warnings are enabled.");
        }
        BookPageMetadataService.PublicationReadiness readiness =
                requirePublishedParent(collectionId, mediaId);
        String lunaMediaId = requireLinkedLunaMediaId(collectionId, mediaId);
        // Labels are used only for the error entries, so failures are reported with the same label
        // the UI shows.
        Map<Integer, String> canonicalLabels = canonicalPageLabels(collectionId, mediaId, readiness);
        List<BookPageTranscription> rows =
                repository.findByCollectionIdAndMediaIdOrderByPageIndex(collectionId, mediaId);
        List<BookPageTranscription> candidates = new ArrayList<>();
        for (BookPageTranscription tx : rows) {
            // For example, status "saved" with publishedAt set (edited after publishing) is a
            // candidate, while status "published" with publishedAt set is not. Rows with blank
            // text are never candidates.
            if (isPublishCandidate(tx)) candidates.add(tx);
        }

        // The errors list inside result is the same instance filled below, so no second put is
        // needed.
        Map<String, Object> result = newBulkResult(candidates.size());
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> errors = (List<Map<String, Object>>) result.get("errors");
        int succeeded = 0;
        int warned = 0;

        for (BookPageTranscription tx : candidates) {
            // Taken before the remote call so later edits to the row can be detected after it.
            PublicationSnapshot snapshot = PublicationSnapshot.of(tx);
            // Only pages whose normalized source is "ai" and that were never reviewed get the
            // prefix; OCR text and reviewed AI text are exported as stored.
            boolean warningApplied = prependAiWarning && isUnreviewedAi(tx);
            // With prefix "[AI-Generated]" and text "Dear Sir", the exported text is
            // "[AI-Generated]", a blank line, then "Dear Sir".
            String publicText = warningApplied
                    ? aiWarningPrefix + "\n\n" + tx.getTranscription()
                    : tx.getTranscription();
            try {
                String publishedCanvasUri = exportPublishedAnnotation(collectionId, mediaId, lunaMediaId,
                        tx.getPageIndex(), publicText, readiness.pages);
                BookPageTranscription latest =
                        reread(collectionId, mediaId, tx.getPageIndex());
                // Compares transcription, source, reviewedAt, status and publishedAt; any
                // difference fails this page only.
                if (!snapshot.matchesPublishState(latest)) {
                    throw new IllegalStateException(
                            "Transcription changed while it was being published; retry this page.");
                }
                latest.setCanvasUri(publishedCanvasUri);
                // savePublicationState flushes and restores the in-memory fields if the write
                // fails, so a failed page leaves the entity as it was.
                savePublicationState(latest, "published",
                        Timestamp.from(java.time.Instant.now()));
                succeeded++;
                // warned counts only pages that succeeded with the prefix applied.
                if (warningApplied) warned++;
            } catch (Exception ex) {
                errors.add(bulkError(tx, canonicalLabels, ex));
            }
        }

        result.put("succeeded", succeeded);
        result.put("failed", errors.size());
        result.put("warned", warned);
        return result;
    }

    /**
     * Removes the public annotation of every row that has a publishedAt and returns each one to
     * "saved". Pages fail separately, using the same snapshot-and-reread pattern as publishAll.
     */
    @Override
    public Map<String, Object> unpublishAll(String collectionId, String mediaId) {
        inscribe.requireMediaAccess(new LunaCollectionId(collectionId), mediaId);
        String lunaMediaId = requireLinkedLunaMediaId(collectionId, mediaId);
        Map<Integer, String> canonicalLabels = canonicalPageLabels(collectionId, mediaId, null);
        List<BookPageTranscription> rows =
                repository.findByCollectionIdAndMediaIdOrderByPageIndex(collectionId, mediaId);
        List<BookPageTranscription> candidates = new ArrayList<>();
        for (BookPageTranscription tx : rows) {
            if (tx.getPublishedAt() != null) candidates.add(tx);
        }

        Map<String, Object> result = newBulkResult(candidates.size());
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> errors = (List<Map<String, Object>>) result.get("errors");
        int succeeded = 0;

        for (BookPageTranscription tx : candidates) {
            PublicationSnapshot snapshot = PublicationSnapshot.of(tx);
            try {
                // The stored canvas URI is passed so removal targets the canvas the annotation was
                // published on; a blank value makes the canvas get resolved again from page
                // metadata.
                removePublishedAnnotation(collectionId, mediaId, lunaMediaId,
                        tx.getPageIndex(), tx.getCanvasUri());
                BookPageTranscription latest =
                        reread(collectionId, mediaId, tx.getPageIndex());
                // Only the publication marker is compared, so text edits made during removal do
                // not fail the page.
                if (!snapshot.matchesPublicationMarker(latest)) {
                    throw new IllegalStateException(
                            "Publication state changed while it was being unpublished; retry this page.");
                }
                // Status becomes "saved" and publishedAt is cleared; canvasUri stays on the row.
                savePublicationState(latest, "saved", null);
                succeeded++;
            } catch (Exception ex) {
                errors.add(bulkError(tx, canonicalLabels, ex));
            }
        }

        result.put("succeeded", succeeded);
        result.put("failed", errors.size());
        return result;
    }

    /**
     * Fetches the current row after a remote call; a row deleted in the meantime fails that page
     * with a retry message.
     */
    private BookPageTranscription reread(String collectionId, String mediaId, int pageIndex) {
        Optional<BookPageTranscription> current = repository
                .findByCollectionIdAndMediaIdAndPageIndex(collectionId, mediaId, pageIndex);
        if (!current.isPresent()) {
            throw new IllegalStateException(
                    "Transcription was removed while publication was in progress; retry this page.");
        }
        return current.get();
    }

    /**
     * flush makes database errors surface inside this try rather than at commit. On failure the
     * status and publishedAt are put back, so the entity matches what is stored.
     */
    private void savePublicationState(BookPageTranscription tx, String status, Timestamp publishedAt) {
        String previousStatus = tx.getStatus();
        Timestamp previousPublishedAt = tx.getPublishedAt();
        tx.setStatus(status);
        tx.setPublishedAt(publishedAt);
        try {
            repository.saveAndFlush(tx);
        } catch (RuntimeException ex) {
            tx.setStatus(previousStatus);
            tx.setPublishedAt(previousPublishedAt);
            throw ex;
        }
    }

    /**
     * Immutable copy of the fields that decide whether a row is safe to mark after a remote call.
     */
    private static final class PublicationSnapshot {
        private final String transcription;
        private final String source;
        private final Timestamp reviewedAt;
        private final String status;
        private final Timestamp publishedAt;

        private PublicationSnapshot(BookPageTranscription tx) {
            this.transcription = tx.getTranscription();
            this.source = tx.getSource();
            // Timestamps are cloned because java.sql.Timestamp is mutable, so changes to the
            // entity's object cannot alter the snapshot.
            this.reviewedAt = copyTimestamp(tx.getReviewedAt());
            this.status = tx.getStatus();
            this.publishedAt = copyTimestamp(tx.getPublishedAt());
        }

        private static PublicationSnapshot of(BookPageTranscription tx) {
            return new PublicationSnapshot(tx);
        }

        /**
         * Used by publish: the exported text and its review state must be unchanged, as well as
         * the publication marker.
         */
        private boolean matchesPublishState(BookPageTranscription tx) {
            return valueEquals(this.transcription, tx.getTranscription())
                    && valueEquals(this.source, tx.getSource())
                    && valueEquals(this.reviewedAt, tx.getReviewedAt())
                    && matchesPublicationMarker(tx);
        }

        /**
         * Used by unpublish: only status and publishedAt must be unchanged.
         */
        private boolean matchesPublicationMarker(BookPageTranscription tx) {
            return valueEquals(this.status, tx.getStatus())
                    && valueEquals(this.publishedAt, tx.getPublishedAt());
        }

        private static Timestamp copyTimestamp(Timestamp value) {
            return value == null ? null : (Timestamp) value.clone();
        }

        /**
         * Null-safe equality: two nulls are equal, and null against a value is not.
         */
        private static boolean valueEquals(Object left, Object right) {
            return left == null ? right == null : left.equals(right);
        }
    }

    /**
     * Every key starts at zero so clients see the same keys from both bulk calls; unpublishAll
     * never updates "warned".
     */
    private Map<String, Object> newBulkResult(int attempted) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("attempted", attempted);
        result.put("succeeded", 0);
        result.put("failed", 0);
        result.put("warned", 0);
        result.put("errors", new ArrayList<Map<String, Object>>());
        return result;
    }

    /**
     * Builds one error entry; a blank exception message is replaced by a generic one so the entry
     * always has text.
     */
    private Map<String, Object> bulkError(BookPageTranscription tx,
                                          Map<Integer, String> canonicalLabels,
                                          Exception ex) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("pageIndex", tx.getPageIndex());
        error.put("pageLabel", canonicalLabel(canonicalLabels, tx.getPageIndex()));
        error.put("message", StringUtils.defaultIfBlank(ex.getMessage(),
                "Publication operation failed."));
        return error;
    }

    /**
     * Returns the readiness only when the parent item is PUBLISHED. UNPUBLISHED maps to code
     * "LUNA_PARENT_UNPUBLISHED"; every other state, UNKNOWN included, maps to
     * "LUNA_PUBLICATION_UNVERIFIABLE". The exception also carries how many rows were reconciled.
     */
    private BookPageMetadataService.PublicationReadiness requirePublishedParent(
            String collectionId, String mediaId) {
        ReadinessAssessment assessment = assessPublicationReadiness(collectionId, mediaId);
        if (assessment.readiness.state == BookPageMetadataService.PublicationState.PUBLISHED) {
            return assessment.readiness;
        }
        String code = assessment.readiness.state == BookPageMetadataService.PublicationState.UNPUBLISHED
                ? "LUNA_PARENT_UNPUBLISHED"
                : "LUNA_PUBLICATION_UNVERIFIABLE";
        throw new LunaPublicationException(assessment.readiness.state,
                assessment.readiness.message, code, assessment.reconciled);
    }

    /**
     * A missing readiness or state is treated as UNKNOWN with a fixed message rather than failing.
     * Stored markers are reconciled only when the parent is confirmed UNPUBLISHED; otherwise the
     * count is 0.
     */
    private ReadinessAssessment assessPublicationReadiness(String collectionId, String mediaId) {
        BookPageMetadataService.PublicationReadiness readiness =
                pageMetadataService.verifyPublicationReadiness(collectionId, mediaId);
        if (readiness == null || readiness.state == null) {
            readiness = new BookPageMetadataService.PublicationReadiness();
            readiness.state = BookPageMetadataService.PublicationState.UNKNOWN;
            readiness.message = "Could not verify that the parent item is published in LUNA.";
        }
        int reconciled = readiness.state
                == BookPageMetadataService.PublicationState.UNPUBLISHED
                ? reconcileUnpublishedPublicationMarkers(collectionId, mediaId, readiness) : 0;
        return new ReadinessAssessment(readiness, reconciled);
    }

    /**
     * When the parent item is unpublished, no page annotation can be public, so this clears
     * publishedAt, demotes "published" to "saved" and brings labels in line with the canonical
     * ones. Only changed rows are saved. For example, one published row and one row with a stale
     * label give 2.
     */
    private int reconcileUnpublishedPublicationMarkers(
            String collectionId, String mediaId,
            BookPageMetadataService.PublicationReadiness readiness) {
        List<BookPageTranscription> rows =
                repository.findByCollectionIdAndMediaIdOrderByPageIndex(collectionId, mediaId);
        Map<Integer, String> labels = canonicalPageLabels(collectionId, mediaId, readiness);
        List<BookPageTranscription> changed = new ArrayList<>();
        for (BookPageTranscription tx : rows) {
            boolean rowChanged = false;
            if (tx.getPublishedAt() != null) {
                tx.setPublishedAt(null);
                rowChanged = true;
            }
            if ("published".equals(tx.getStatus())) {
                tx.setStatus("saved");
                rowChanged = true;
            }
            String label = canonicalLabel(labels, tx.getPageIndex());
            if (!StringUtils.equals(label, tx.getPageLabel())) {
                tx.setPageLabel(label);
                rowChanged = true;
            }
            if (rowChanged) changed.add(tx);
        }
        if (!changed.isEmpty()) {
            repository.saveAll(changed);
        }
        logger.info("Reconciled LUNA publication markers for collection={} media={} rows={}",
                collectionId, mediaId, changed.size());
        return changed.size();
    }

    /**
     * Prefers the pages already in readiness. Otherwise it loads up to 10,000 pages starting at
     * index 0. A failure logs only the exception class and yields an empty map, which callers
     * handle through canonicalLabel's index-plus-one default.
     */
    private Map<Integer, String> canonicalPageLabels(
            String collectionId, String mediaId,
            BookPageMetadataService.PublicationReadiness readiness) {
        List<BookPageMetadataService.BookPageMetadata> pages = readiness != null && readiness.pages != null
                ? readiness.pages : Collections.<BookPageMetadataService.BookPageMetadata>emptyList();
        if (pages.isEmpty()) {
            try {
                BookPageMetadataService.PageMetadataResult metadata = pageMetadataService == null ? null :
                        pageMetadataService.getPageMetadata(collectionId, mediaId, 0, 10_000);
                pages = metadata != null && metadata.pages != null
                        ? metadata.pages
                        : Collections.<BookPageMetadataService.BookPageMetadata>emptyList();
            } catch (Exception ex) {
                logger.warn("Could not resolve canonical page labels for collection={} media={}: {}",
                        collectionId, mediaId, ex.getClass().getSimpleName());
                pages = Collections.emptyList();
            }
        }
        Map<Integer, String> labels = new LinkedHashMap<>();
        for (BookPageMetadataService.BookPageMetadata page : pages) {
            if (page != null) {
                // A blank label becomes the one-based index, so page index 0 becomes "1".
                labels.put(page.pageIndex, StringUtils.defaultIfBlank(
                        page.label, String.valueOf(page.pageIndex + 1)));
            }
        }
        return labels;
    }

    /**
     * Works with a null map or a missing index: page index 4 with no entry gives "5".
     */
    private String canonicalLabel(Map<Integer, String> labels, int pageIndex) {
        String label = labels == null ? null : labels.get(pageIndex);
        return StringUtils.defaultIfBlank(label, String.valueOf(pageIndex + 1));
    }

    /**
     * Pairs the readiness with the number of rows reconciled while assessing it.
     */
    private static final class ReadinessAssessment {
        private final BookPageMetadataService.PublicationReadiness readiness;
        private final int reconciled;

        private ReadinessAssessment(
                BookPageMetadataService.PublicationReadiness readiness, int reconciled) {
            this.readiness = readiness;
            this.reconciled = reconciled;
        }
    }

    /**
     * Publishable means non-blank text that is not already both marked "published" and carrying a
     * publishedAt.
     */
    private boolean isPublishCandidate(BookPageTranscription tx) {
        return tx != null && StringUtils.isNotBlank(tx.getTranscription())
                && (tx.getPublishedAt() == null || !"published".equals(tx.getStatus()));
    }

    /**
     * The source is normalized first, so " AI " also counts; any reviewedAt stamp clears the flag.
     */
    private boolean isUnreviewedAi(BookPageTranscription tx) {
        return tx != null
                && "ai".equals(normalizeSource(tx.getSource()))
                && tx.getReviewedAt() == null;
    }

    /**
     * True when a person reviewed the row at or after the job start; an equal time counts as
     * after. A null jobStartedAt or a null reviewedAt gives false.
     */
    private boolean wasSavedSince(BookPageTranscription tx, Timestamp jobStartedAt) {
        return jobStartedAt != null && tx.getReviewedAt() != null
                && !tx.getReviewedAt().before(jobStartedAt);
    }

    /**
     * Only never-reviewed, never-published AI or OCR drafts may be silently replaced by a later
     * generation run; buildStats counts every other row as protected.
     */
    private boolean isReplaceableGeneratedDraft(BookPageTranscription tx) {
        String source = normalizeSource(tx.getSource());
        return ("ai".equals(source) || "ocr".equals(source))
                && tx.getReviewedAt() == null
                && tx.getPublishedAt() == null
                && "draft".equals(tx.getStatus());
    }

    private String normalizeGeneratedSource(String source) {
        return "ocr".equalsIgnoreCase(StringUtils.trimToEmpty(source)) ? "ocr" : "ai";
    }

    /**
     * Maps " OCR " to "ocr" and "Ai" to "ai"; null, blank or any other value becomes "manual".
     */
    private String normalizeSource(String source) {
        String normalized = StringUtils.lowerCase(StringUtils.trimToEmpty(source));
        return "ai".equals(normalized) || "ocr".equals(normalized) ? normalized : "manual";
    }

    /**
     * Exports one page for publishAll and returns the canvas URI used. IllegalStateException
     * passes through; any other failure is logged and wrapped.
     */
    private String exportPublishedAnnotation(String collectionId, String mediaId,
                                             String lunaMediaId, int pageIndex, String transcription,
                                             List<BookPageMetadataService.BookPageMetadata> snapshotPages) {
        try {
            Annotation annot = buildTranscriptionAnnotation(
                    collectionId, mediaId, lunaMediaId, pageIndex, transcription, snapshotPages);
            if (!annotationExporter.login()) {
                throw new IllegalStateException("Could not login to Luna; transcription was not published.");
            }
            if (annotationExporter.export(annot, resolveEditorPrincipal()) == null) {
                throw new IllegalStateException("Luna did not return the published transcription annotation.");
            }
            return annot.getCanvasUri();
        } catch (IllegalStateException ex) {
            throw ex;
        } catch (Exception ex) {
            logger.error("Failed to push transcription to Luna for {}/{} page {}: {}",
                    collectionId, mediaId, pageIndex, ex.getMessage(), ex);
            throw new IllegalStateException("Failed to publish transcription to Luna.", ex);
        }
    }

    /**
     * Both flags come from a single lookup and are always opposites.
     */
    private void applyPublishability(TranscriptionPage page, String collectionId, String mediaId) {
        String lunaMediaId = lookupLunaMediaId(collectionId, mediaId);
        boolean publishable = isPublishableLunaMediaId(lunaMediaId);
        page.publishable = publishable;
        page.orphanMedia = !publishable;
    }

    /**
     * Needs a non-blank media id from which InscribeMedia.getRecordId also yields a non-blank
     * record id; otherwise the media counts as an orphan.
     */
    private boolean isPublishableLunaMediaId(String lunaMediaId) {
        return StringUtils.isNotBlank(lunaMediaId)
                && StringUtils.isNotBlank(InscribeMedia.getRecordId(lunaMediaId, true));
    }

    /**
     * Requires an existing row. The remote annotation is removed only when publishedAt is set; the
     * row is then returned to "saved" even if it was never published. A removal failure throws
     * before the row changes.
     */
    @Override
    @Transactional
    public BookPageTranscriptionDto unpublish(String collectionId, String mediaId,
                                               int pageIndex) {
        inscribe.requireMediaAccess(new LunaCollectionId(collectionId), mediaId);

        Optional<BookPageTranscription> existing = repository
                .findByCollectionIdAndMediaIdAndPageIndex(collectionId, mediaId, pageIndex);
        if (!existing.isPresent()) {
            throw new IllegalStateException(
                    "No transcription found for page " + pageIndex);
        }

        BookPageTranscription tx = existing.get();
        if (tx.getPublishedAt() != null) {
            // This overload re-reads the row to pick up its stored canvas URI.
            removePublishedAnnotation(collectionId, mediaId, pageIndex);
        }
        tx.setStatus("saved");
        tx.setPublishedAt(null);

        tx = repository.save(tx);
        return toDtoFromEntity(tx);
    }

    /**
     * Deletes a page's row, removing its public annotation first so a remote failure leaves the
     * row in place. A missing row is not an error: the current page DTO is returned, so repeated
     * calls give the same result.
     */
    @Override
    @Transactional
    public BookPageTranscriptionDto deleteTranscription(String collectionId, String mediaId, int pageIndex) {
        inscribe.requireMediaAccess(new LunaCollectionId(collectionId), mediaId);

        Optional<BookPageTranscription> existing = repository
                .findByCollectionIdAndMediaIdAndPageIndex(collectionId, mediaId, pageIndex);
        if (!existing.isPresent()) {
            return getCurrentPageDto(collectionId, mediaId, pageIndex);
        }

        BookPageTranscription tx = existing.get();
        boolean hasPublicVersion = tx.getPublishedAt() != null;
        if (hasPublicVersion) {
            removePublishedAnnotation(collectionId, mediaId, pageIndex);
        }

        repository.delete(tx);
        // Flushing makes the delete visible to the query in getCurrentPageDto, which then reports
        // the page as "empty".
        repository.flush();
        return getCurrentPageDto(collectionId, mediaId, pageIndex);
    }

    /**
     * Copies every row of the source media onto the destination as new entities and returns the
     * count. Published rows arrive as "saved" with no publishedAt and no canvasUri, so nothing is
     * public on the destination until it is published there.
     */
    @Override
    @Transactional
    public int copyTranscriptions(String sourceCollectionId, String sourceMediaId,
                                  String destinationCollectionId, String destinationMediaId) {
        List<BookPageTranscription> sourceRows = repository
                .findByCollectionIdAndMediaIdOrderByPageIndex(sourceCollectionId, sourceMediaId);
        // An empty source returns 0 before any media lookup, so copying nothing never fails on
        // media resolution.
        if (sourceRows == null || sourceRows.isEmpty()) return 0;

        // Type compatibility: source and destination media must have the same transcribable type.
        MediaVo sourceMediaVo, destMediaVo;
        try {
            sourceMediaVo = inscribe.getMediaXml(new LunaCollectionId(sourceCollectionId), sourceMediaId, true);
            destMediaVo   = inscribe.getMediaXml(new LunaCollectionId(destinationCollectionId), destinationMediaId, true);
        } catch (Exception ex) {
            throw new InvalidPageIndexException(
                    "Could not resolve media type to validate transcription copy from "
                    + sourceMediaId + " to " + destinationMediaId + ".");
        }
        MediaTypeClassifier.TranscribableType sourceType = MediaTypeClassifier.classify(sourceMediaVo);
        MediaTypeClassifier.TranscribableType destType   = MediaTypeClassifier.classify(destMediaVo);
        // For example, an IMAGE source with a non-IMAGE destination is rejected before any row is
        // written.
        if (sourceType != destType) {
            throw new InvalidPageIndexException(
                    "Cannot copy transcriptions from " + sourceType + " media " + sourceMediaId
                    + " to " + destType + " media " + destinationMediaId + " — type mismatch.");
        }

        int copied = 0;
        for (BookPageTranscription source : sourceRows) {
            BookPageTranscription destination = new BookPageTranscription();
            destination.setCollectionId(destinationCollectionId);
            destination.setMediaId(destinationMediaId);
            destination.setPageIndex(source.getPageIndex());
            destination.setPageLabel(source.getPageLabel());
            destination.setTranscription(source.getTranscription());
            destination.setSource(normalizeSource(source.getSource()));
            destination.setCreatedBy(source.getCreatedBy());
            // Only "published" is changed, to "saved"; every other status, null included, is
            // copied as is.
            destination.setStatus("published".equals(source.getStatus()) ? "saved" : source.getStatus());
            destination.setPublishedAt(null);
            destination.setReviewedAt(source.getReviewedAt());
            repository.save(destination);
            copied++;
        }
        return copied;
    }

    @Override
    @Transactional
    public void deleteTranscriptions(String collectionId, String mediaId) {
        // Removes stored rows only; no remote annotations are touched here.
        repository.deleteByCollectionIdAndMediaId(collectionId, mediaId);
    }

    @Override
    @Transactional
    public BookPageTranscriptionDto revert(String collectionId, String mediaId, int pageIndex) {
        // Revert is the same operation as deleting the page's row, remote annotation included.
        return deleteTranscription(collectionId, mediaId, pageIndex);
    }

    private void removePublishedAnnotation(String collectionId, String mediaId, int pageIndex) {
        // Throws OrphanMediaException when the media is no longer linked, before any remote call.
        String lunaMediaId = requireLinkedLunaMediaId(collectionId, mediaId);
        String storedCanvasUri = repository.findByCollectionIdAndMediaIdAndPageIndex(
                collectionId, mediaId, pageIndex)
                .map(BookPageTranscription::getCanvasUri)
                .orElse(null);
        removePublishedAnnotation(collectionId, mediaId, lunaMediaId, pageIndex, storedCanvasUri);
    }

    /**
     * Removal sends an annotation with empty text for the same media and canvas; a false result
     * from remove counts as failure.
     */
    private void removePublishedAnnotation(String collectionId, String mediaId, String lunaMediaId,
                                           int pageIndex, String storedCanvasUri) {
        try {
            // Checked inside the try so the caller gets the same IllegalStateException form as for
            // the other failures.
            if (StringUtils.isBlank(lunaMediaId)) {
                throw new IllegalStateException("Could not resolve Luna media id; transcription was not removed from Luna.");
            }
            Annotation annot = buildTranscriptionAnnotation(
                    collectionId, mediaId, lunaMediaId, pageIndex, null, null, storedCanvasUri);
            if (!annotationExporter.login()) {
                throw new IllegalStateException("Could not login to Luna; transcription was not removed.");
            }
            if (!annotationExporter.remove(annot, resolveEditorPrincipal())) {
                throw new IllegalStateException("Luna did not remove the transcription annotation.");
            }
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            logger.error("Failed to remove transcription from Luna for {}/{} page {}: {}",
                    collectionId, mediaId, pageIndex, e.getMessage(), e);
            throw new IllegalStateException("Failed to remove transcription from Luna.", e);
        }
    }

    /**
     * Builds the DTO for one page after a delete. It asks the metadata service for a one-page
     * window starting at pageIndex, and if the matching page is found, merges it with the row or
     * with none. Metadata failure or no match falls back to the bare entity, or to an "empty" DTO
     * carrying only the page index.
     */
    private BookPageTranscriptionDto getCurrentPageDto(String collectionId, String mediaId, int pageIndex) {
        Optional<BookPageTranscription> current = repository
                .findByCollectionIdAndMediaIdAndPageIndex(collectionId, mediaId, pageIndex);
        try {
            BookPageMetadataService.PageMetadataResult metadata = pageMetadataService.getPageMetadata(
                    collectionId, mediaId, pageIndex, 1);
            if (metadata != null && metadata.pages != null) {
                for (BookPageMetadataService.BookPageMetadata page : metadata.pages) {
                    if (page != null && page.pageIndex == pageIndex) {
                        return toDto(page, current.orElse(null));
                    }
                }
            }
        } catch (Exception ex) {
            logger.warn("Could not enrich reverted page DTO for {}/{} page {}: {}",
                    collectionId, mediaId, pageIndex, ex.getMessage());
        }
        if (current.isPresent()) {
            return toDtoFromEntity(current.get());
        }
        BookPageTranscriptionDto empty = new BookPageTranscriptionDto();
        empty.setPageIndex(pageIndex);
        empty.setStatus("empty");
        return empty;
    }

    private Annotation buildTranscriptionAnnotation(String collectionId, String mediaId,
                                                      String lunaMediaId, int pageIndex, String text,
                                                      List<BookPageMetadataService.BookPageMetadata> snapshotPages) {
        // Passes no explicit canvas URI, so the canvas is resolved from snapshot pages, fresh
        // metadata or the fallback pattern.
        return buildTranscriptionAnnotation(collectionId, mediaId, lunaMediaId,
                pageIndex, text, snapshotPages, null);
    }

    /**
     * Builds a transcription Annotation for the given page. A null text produces an
     * annotation with empty text, as used for removal.
     */
    private Annotation buildTranscriptionAnnotation(String collectionId, String mediaId,
                                                    String lunaMediaId, int pageIndex, String text,
                                                    List<BookPageMetadataService.BookPageMetadata> snapshotPages,
                                                    String explicitCanvasUri) {
        String canvasUri;
        // A stored canvas URI wins over any resolution, so removal addresses the exact canvas used
        // at publish time.
        if (StringUtils.isNotBlank(explicitCanvasUri)) {
            canvasUri = explicitCanvasUri;
        } else {
            // Ensures exactly one trailing slash is present before the path segments are appended.
            String iiifBase = lunaIiifBaseUrl.endsWith("/") ? lunaIiifBaseUrl : lunaIiifBaseUrl + "/";
            canvasUri = resolveCanvasUri(collectionId, mediaId, pageIndex, iiifBase, lunaMediaId, snapshotPages);
        }
        Annotation annot = new Annotation();
        annot.setMediaId(lunaMediaId);
        annot.setCanvasUri(canvasUri);
        // A null text is sent as an empty string, as used for removal.
        annot.setAnnotation(text != null ? text : "");
        annot.setType(Annotation.Type.TRANSCRIPTION.name());
        annot.setSource("book_transcription");
        return annot;
    }

    /**
     * Resolves the IIIF canvas URI for a page. Prefers the canvasId from the given snapshot
     * pages, then from freshly loaded page metadata, and falls back to a URI constructed
     * from the Luna media id.
     */
    private String resolveCanvasUri(String collectionId, String mediaId, int pageIndex,
                                    String iiifBase, String lunaMediaId,
                                    List<BookPageMetadataService.BookPageMetadata> snapshotPages) {
        // Looks in the snapshot pages first, then in a one-page metadata fetch, and only then
        // builds a URI from the media id; a failed fetch is logged and falls through.
        if (snapshotPages != null) {
            for (BookPageMetadataService.BookPageMetadata page : snapshotPages) {
                if (page != null && page.pageIndex == pageIndex && StringUtils.isNotBlank(page.canvasId)) {
                    return page.canvasId;
                }
            }
        }
        try {
            if (pageMetadataService != null) {
                BookPageMetadataService.PageMetadataResult meta =
                        pageMetadataService.getPageMetadata(collectionId, mediaId, pageIndex, 1);
                if (meta != null && meta.pages != null) {
                    for (BookPageMetadataService.BookPageMetadata page : meta.pages) {
                        if (page != null && page.pageIndex == pageIndex
                                && StringUtils.isNotBlank(page.canvasId)) {
                            return page.canvasId;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.warn("Could not resolve manifest canvas id for {}/{} page {}: {}",
                    collectionId, mediaId, pageIndex, ex.getMessage());
        }
        // With media id "X" and page index 2, the result is the base plus "m/X/canvas/c1/page2";
        // the index is used zero-based here.
        return iiifBase + "m/" + lunaMediaId + "/canvas/c1/page" + pageIndex;
    }

    /** Resolves the current LUNA editor's username from the shiro security subject. */
    protected String resolveEditorPrincipal() {
        // Any failure, such as no security subject bound to the thread, gives null rather than an
        // error.
        try {
            Object principal = SecurityUtils.getSubject().getPrincipal();
            return principal != null ? principal.toString() : null;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the linked media id or throws OrphanMediaException; a failed lookup throws
     * MediaLookupException instead.
     */
    private String requireLinkedLunaMediaId(String collectionId, String mediaId) {
        String lunaMediaId = lookupLunaMediaId(collectionId, mediaId);
        if (!isPublishableLunaMediaId(lunaMediaId)) {
            throw new OrphanMediaException(ORPHAN_PUBLISH_MESSAGE);
        }
        return lunaMediaId;
    }

    /**
     * Returns the full Luna media id, or null when no search result matches.
     *
     * @throws MediaLookupException if the lookup itself fails
     */
    protected String lookupLunaMediaId(String collectionId, String mediaId) {
        try {
            LunaCollectionId lunaCollectionId = new LunaCollectionId(collectionId);
            // Query by the short display id.
            String query = SearchDAO.INTERNAL._MEDIAID.toString() + ":" + mediaId;
            // The search runs as the current user when one is available, otherwise as a user with
            // an empty username.
            User user = new User();
            user.setUsername("");
            // Search as the current editor when a Shiro subject is available.
            try {
                Object principal = org.apache.shiro.SecurityUtils.getSubject().getPrincipal();
                if (principal != null) user.setUsername(principal.toString());
            } catch (Exception ignored) { /* use empty user if no Shiro context */ }
            InscribeMediaSearchResult result = inscribe.findMedia(
                    lunaCollectionId, query, null, null, null, user);
            // Only the first hit is used; zero hits, an empty list or a blank id all end in the
            // warning and a null result.
            if (result != null && result.getTotalResults() > 0) {
                List<InscribeMedia> list = result.getMediaList();
                if (list != null && !list.isEmpty()) {
                    String fullId = list.get(0).getId();
                    if (StringUtils.isNotBlank(fullId)) {
                        return fullId;
                    }
                }
            }
            logger.warn("No Solr result for mediaId={} in collection={}; cannot build Luna canvas URI",
                    mediaId, collectionId);
            return null;
        } catch (MediaLookupException e) {
            throw e;
        } catch (Exception e) {
            logger.error("Could not look up Luna media id for {}/{}: {}",
                    collectionId, mediaId, e.getMessage(), e);
            throw new MediaLookupException("Could not look up Luna media linkage.", e);
        }
    }

    /**
     * Counts rows by state in one pass. Any row with publishedAt counts as published, and also as
     * an unpublished change when its status is not "published". Otherwise "draft" and "saved" are
     * counted separately. For example, an untouched AI draft, a manual "saved" row, and a
     * published row edited back to "saved" give draft 1, saved 1, published 1, unpublishedChanges
     * 1, publishable 3, unreviewedAi 1, protected 2.
     */
    private Map<String, Long> buildStats(String collectionId, String mediaId, int totalPages) {
        long draftCount = 0;
        long savedCount = 0;
        long publishedCount = 0;
        long unpublishedChangesCount = 0;
        long publishableCount = 0;
        long unreviewedAiPublishableCount = 0;
        long protectedPageCount = 0;

        List<BookPageTranscription> rows = repository
                .findByCollectionIdAndMediaIdOrderByPageIndex(collectionId, mediaId);

        for (BookPageTranscription tx : rows) {
            // Protected means a later generation run without overwrite would skip the row.
            if (!isReplaceableGeneratedDraft(tx)) protectedPageCount++;
            if (tx.getPublishedAt() != null) {
                publishedCount++;
                if (!"published".equals(tx.getStatus())) unpublishedChangesCount++;
            } else if ("draft".equals(tx.getStatus())) {
                draftCount++;
            } else if ("saved".equals(tx.getStatus())) {
                savedCount++;
            }

            if (isPublishCandidate(tx)) {
                publishableCount++;
                if (isUnreviewedAi(tx)) unreviewedAiPublishableCount++;
            }
        }

        Map<String, Long> stats = new LinkedHashMap<>();
        stats.put("totalPages", (long) totalPages);
        stats.put("draftCount", draftCount);
        stats.put("savedCount", savedCount);
        stats.put("publishedCount", publishedCount);
        stats.put("unpublishedChangesCount", unpublishedChangesCount);
        stats.put("publishableCount", publishableCount);
        stats.put("unreviewedAiPublishableCount", unreviewedAiPublishableCount);
        stats.put("protectedPageCount", protectedPageCount);
        return stats;
    }

    /**
     * Image fields and the label come from page metadata, not from the stored pageLabel; a null
     * row gives status "empty" with no id or text.
     */
    private BookPageTranscriptionDto toDto(BookPageMetadataService.BookPageMetadata meta,
                                            BookPageTranscription tx) {
        BookPageTranscriptionDto dto = new BookPageTranscriptionDto();
        dto.setPageIndex(meta.pageIndex);
        dto.setPageLabel(meta.label);
        dto.setWidth(meta.width);
        dto.setHeight(meta.height);
        dto.setIiifImageServiceUrl(meta.iiifImageServiceUrl);
        dto.setFallbackImageUrl(meta.fallbackImageUrl);

        if (tx != null) {
            dto.setId(tx.getId());
            dto.setTranscription(tx.getTranscription());
            dto.setSource(normalizeSource(tx.getSource()));
            dto.setStatus(tx.getStatus());
            if (tx.getUpdatedAt() != null) {
                dto.setUpdatedAt(ISO_FMT.format(
                        tx.getUpdatedAt().toInstant().atOffset(ZoneOffset.UTC)));
            }
            if (tx.getPublishedAt() != null) {
                dto.setPublishedAt(ISO_FMT.format(
                        tx.getPublishedAt().toInstant().atOffset(ZoneOffset.UTC)));
            }
            if (tx.getReviewedAt() != null) {
                dto.setReviewedAt(ISO_FMT.format(
                        tx.getReviewedAt().toInstant().atOffset(ZoneOffset.UTC)));
            }
        } else {
            dto.setStatus("empty");
        }
        return dto;
    }

    /**
     * Built from the row alone, so image dimensions and image URLs are absent and the label is the
     * stored one.
     */
    private BookPageTranscriptionDto toDtoFromEntity(BookPageTranscription tx) {
        BookPageTranscriptionDto dto = new BookPageTranscriptionDto();
        dto.setId(tx.getId());
        dto.setPageIndex(tx.getPageIndex());
        dto.setPageLabel(tx.getPageLabel());
        dto.setTranscription(tx.getTranscription());
        dto.setSource(normalizeSource(tx.getSource()));
        dto.setStatus(tx.getStatus());
        if (tx.getUpdatedAt() != null) {
            dto.setUpdatedAt(ISO_FMT.format(
                    tx.getUpdatedAt().toInstant().atOffset(ZoneOffset.UTC)));
        }
        if (tx.getPublishedAt() != null) {
            dto.setPublishedAt(ISO_FMT.format(
                    tx.getPublishedAt().toInstant().atOffset(ZoneOffset.UTC)));
        }
        if (tx.getReviewedAt() != null) {
            dto.setReviewedAt(ISO_FMT.format(
                    tx.getReviewedAt().toInstant().atOffset(ZoneOffset.UTC)));
        }
        return dto;
    }

    /**
     * Returns rows with non-blank text whose status is anything but "draft", so "saved" and
     * "published" pages are included and drafts are left out.
     */
    @Override
    public java.util.List<BookPageTranscriptionDto> getSavedTranscriptions(
            String collectionId, String mediaId) {
        java.util.List<BookPageTranscription> rows = repository
                .findByCollectionIdAndMediaIdOrderByPageIndex(collectionId, mediaId);
        java.util.List<BookPageTranscriptionDto> result = new java.util.ArrayList<>();
        for (BookPageTranscription tx : rows) {
            if (!StringUtils.isBlank(tx.getTranscription()) && !"draft".equals(tx.getStatus())) {
                result.add(toDtoFromEntity(tx));
            }
        }
        return result;
    }
}
