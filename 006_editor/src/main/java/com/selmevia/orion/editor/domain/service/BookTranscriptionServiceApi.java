/*
 * Declares the service contract for per-page transcriptions of one media item, addressed by
 * collectionId and mediaId. It covers listing one page of results with stats, saving drafts and
 * AI-produced text, publishing and unpublishing single pages or all of them, deleting, copying
 * between media, and reverting. Several operations return a loosely typed Map<String, Object>
 * summary instead of a DTO, so callers depend on the keys an implementation puts there.
 */
package com.selmevia.orion.editor.domain.service;

import com.selmevia.inscribe.dto.AiPageTranscriptionResult;
import com.selmevia.inscribe.dto.BookPageTranscriptionDto;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

public interface BookTranscriptionServiceApi {

    /**
     * Plain mutable holder for one paginated listing with no constructor or validation, so each
     * field keeps its Java default (null, 0 or false) unless the implementation sets it.
     */
    class TranscriptionPage {
        public List<BookPageTranscriptionDto> pages;
        public int totalPages;
        /**
         * Has the same Map<String, Long> shape that getStats returns.
         */
        public Map<String, Long> stats;
        public boolean hasNext;
        public boolean hasPrev;
        public boolean orphanMedia;
        public boolean publishable;
        public String aiWarningPrefix;
        public String reason;
    }

    TranscriptionPage getPageTranscriptions(String collectionId, String mediaId, int page, int limit);
    /**
     * Takes the page count as an argument instead of deriving it from collectionId and mediaId.
     */
    Map<String, Long> getStats(String collectionId, String mediaId, int totalPages);
    Map<String, Object> getPublicationReadiness(String collectionId, String mediaId);
    void assertMediaAccess(String collectionId, String mediaId);

    BookPageTranscriptionDto saveDraft(String collectionId, String mediaId, int pageIndex,
                                       String transcript, Integer uploadUserId);
    Map<String, Object> saveAll(String collectionId, String mediaId, List<Map<String, Object>> pages,
                                Integer uploadUserId);

    /**
     * The three overloads differ only by the extra aiModel and aiRequestedAt arguments, and
     * uploadUserId is a nullable Integer in each.
     */
    Map<String, Object> saveAiTranscriptions(String collectionId, String mediaId,
                                             List<AiPageTranscriptionResult> pages,
                                             boolean publish, Integer uploadUserId);
    Map<String, Object> saveAiTranscriptions(String collectionId, String mediaId,
                                             List<AiPageTranscriptionResult> pages,
                                             String aiModel, boolean publish, Integer uploadUserId);
    Map<String, Object> saveAiTranscriptions(String collectionId, String mediaId,
                                             List<AiPageTranscriptionResult> pages,
                                             String aiModel, boolean publish, Timestamp aiRequestedAt,
                                             Integer uploadUserId);

    /**
     * Takes the transcript text together with the page index, while unpublish needs only the
     * index.
     */
    BookPageTranscriptionDto publish(String collectionId, String mediaId, int pageIndex,
                                     String transcript, Integer uploadUserId);
    BookPageTranscriptionDto unpublish(String collectionId, String mediaId, int pageIndex);
    Map<String, Object> publishAll(String collectionId, String mediaId, boolean onlyNew, String aiModel);
    Map<String, Object> unpublishAll(String collectionId, String mediaId);

    BookPageTranscriptionDto deleteTranscription(String collectionId, String mediaId, int pageIndex);

    /**
     * Returns an int count, not the copied records.
     */
    int copyTranscriptions(String sourceCollectionId, String sourceMediaId,
                           String targetCollectionId, String targetMediaId);
    void deleteTranscriptions(String collectionId, String mediaId);

    BookPageTranscriptionDto revert(String collectionId, String mediaId, int pageIndex);

    List<BookPageTranscriptionDto> getSavedTranscriptions(String collectionId, String mediaId);
}
