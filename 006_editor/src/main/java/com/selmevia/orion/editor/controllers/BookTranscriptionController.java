/*
 * Exposes a JSON API, for authenticated users, over the book page transcriptions of one media
 * item, reached by any path ending in media/{mediaId}. Each handler resolves the collection from
 * the request through ControllerHelper. It checks per-collection Shiro permissions for the saving,
 * publishing and deleting endpoints, calls BookTranscriptionServiceApi or BookPageMetadataService,
 * and maps service exceptions to HTTP statuses with an error body. The two GET endpoints skip
 * lacksPermission; getBookPages asks the transcription service to assert media access before it
 * reads page metadata. controllerHelper exists only after setInscribe has run.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.dto.BookPageTranscriptionDto;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.service.BookPageMetadataService;
import com.selmevia.orion.editor.domain.service.BookTranscriptionServiceApi;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.domain.service.InvalidPageIndexException;
import com.selmevia.orion.editor.domain.service.LunaPublicationException;
import com.selmevia.orion.editor.domain.service.OrphanMediaException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequiresAuthentication
@RequestMapping("**/media/{mediaId}")
public class BookTranscriptionController {

    private static final Logger logger = LoggerFactory.getLogger(BookTranscriptionController.class);

    @Autowired
    private BookTranscriptionServiceApi transcriptionService;

    @Autowired
    private BookPageMetadataService pageMetadataService;

    /**
     * Built in setInscribe from the injected Editor. Every handler dereferences it, so it stays
     * null until that setter runs.
     */
    protected ControllerHelper controllerHelper;

    /**
     * Page size used when a request gives no limit; it is 50 unless the property is set.
     */
    @Value("${ai.book.transcription.pageSize:50}")
    private int defaultPageSize;

    /**
     * Overwrites the prefix on each transcription listing result before that result is returned.
     */
    @Value("${ai.book.transcription.unreviewedPrefix:[AI-Generated]}")
    private String aiWarningPrefix;

    @Autowired
    @Resource(name = "inscribe")
    public void setInscribe(Editor inscribe) {
        controllerHelper = new ControllerHelper(inscribe);
    }

    /**
     * No lacksPermission check here, so a 403 comes only from the service throwing
     * UnauthorizedException.
     */
    @GetMapping("/book-transcription")
    public ResponseEntity<?> getTranscriptions(
            @PathVariable String mediaId,
            HttpServletRequest request,
            @RequestParam(defaultValue = "0") int offset,
            @RequestParam(required = false) Integer limit) {

        // Resolved outside the try, so a failure here does not become the 500 error body below.
        String collectionId = controllerHelper.getCollectionId(request).toString();
        // An explicit limit wins: limit=10 gives a page size of 10 starting at offset, and no
        // limit gives defaultPageSize.
        int pageSize = limit != null ? limit : defaultPageSize;

        try {
            BookTranscriptionServiceApi.TranscriptionPage result =
                    transcriptionService.getPageTranscriptions(collectionId, mediaId, offset, pageSize);
            // LinkedHashMap keeps the keys in the order they are put.
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("pages", result.pages);
            response.put("totalPages", result.totalPages);
            response.put("stats", result.stats);
            response.put("hasNext", result.hasNext);
            response.put("hasPrev", result.hasPrev);
            response.put("orphanMedia", result.orphanMedia);
            response.put("publishable", result.publishable);
            response.put("reason", result.reason);
            // Always include the configured AI warning prefix.
            result.aiWarningPrefix = aiWarningPrefix;
            response.put("aiWarningPrefix", result.aiWarningPrefix);
            return ResponseEntity.ok(response);
        } catch (UnauthorizedException e) {
            // An authorization failure becomes a bare 403 with no body, unlike forbidden(), which
            // sends an empty object.
            return ResponseEntity.status(403).build();
        } catch (Exception e) {
            logger.error("Failed to get transcriptions for media {} in {}: {}", mediaId, collectionId, e.getMessage(), e);
            return ResponseEntity.internalServerError().body(errorBody(e.getMessage()));
        }
    }

    @PutMapping("/book-transcription/{pageIndex}")
    public ResponseEntity<?> savePage(
            @PathVariable String mediaId,
            @PathVariable int pageIndex,
            @RequestBody Map<String, Object> body,
            HttpServletRequest request) {

        // Edit permission.
        if (lacksPermission(request, "edit:media")) {
            return forbidden();
        }

        String collectionId = controllerHelper.getCollectionId(request).toString();
        // A missing transcription key yields null, which goes to the service unchanged.
        String transcription = (String) body.get("transcription");
        User user = controllerHelper.getUser(request);
        // userId is null when no user is resolved from the request, and the service receives that
        // null.
        Integer userId = (user != null) ? user.getId() : null;

        try {
            BookPageTranscriptionDto dto = transcriptionService.saveDraft(
                    collectionId, mediaId, pageIndex, transcription, userId);
            return ResponseEntity.ok(dto);
        } catch (InvalidPageIndexException e) {
            // Only a bad page index counts as a client error; anything else is logged and reported
            // as 500.
            return ResponseEntity.badRequest().body(errorBody(e.getMessage()));
        } catch (Exception e) {
            logger.error("Failed to save page {} for media {}: {}", pageIndex, mediaId, e.getMessage(), e);
            return ResponseEntity.internalServerError().body(errorBody(e.getMessage()));
        }
    }

    @PostMapping("/book-transcription/save-all")
    public ResponseEntity<?> saveAll(
            @PathVariable String mediaId,
            @RequestBody Map<String, Object> body,
            HttpServletRequest request) {

        // Edit permission.
        if (lacksPermission(request, "edit:media")) {
            return forbidden();
        }

        String collectionId = controllerHelper.getCollectionId(request).toString();
        User user = controllerHelper.getUser(request);
        Integer userId = (user != null) ? user.getId() : null;

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> pages = (List<Map<String, Object>>) body.get("pages");
        // Only a missing key is rejected here; an empty list is passed on to the service.
        if (pages == null) {
            return ResponseEntity.badRequest().body(errorBody("pages is required"));
        }

        try {
            Map<String, Object> result = transcriptionService.saveAll(collectionId, mediaId, pages, userId);
            return ResponseEntity.ok(result);
        } catch (Exception e) {
            logger.error("Failed to save-all for media {}: {}", mediaId, e.getMessage(), e);
            return ResponseEntity.internalServerError().body(errorBody(e.getMessage()));
        }
    }

    @PostMapping("/book-transcription/publish-all")
    public ResponseEntity<?> publishAll(
            @PathVariable String mediaId,
            @RequestBody Map<String, Object> body,
            HttpServletRequest request) {

        // Publishing everything needs commit:media only, while publishPage also needs edit:media.
        if (lacksPermission(request, "commit:media")) {
            return forbidden();
        }

        String collectionId = controllerHelper.getCollectionId(request).toString();
        // Optional AI warning prefix toggle and prefix text.
        boolean prependAiWarning = Boolean.TRUE.equals(body.get("prependAiWarning"));
        String prefix = (String) body.get("aiWarningPrefix");
        try {
            return ResponseEntity.ok(transcriptionService.publishAll(collectionId, mediaId, prependAiWarning, prefix));
        } catch (IllegalArgumentException e) {
            // Status mapping: bad arguments give 400, LunaPublicationException goes through
            // publicationFailure, orphan media gives 409, any other illegal state gives 422, and
            // everything else gives 500. The first matching catch wins.
            return ResponseEntity.badRequest().body(errorBody(e.getMessage()));
        } catch (LunaPublicationException e) {
            return publicationFailure(e);
        } catch (OrphanMediaException e) {
            return ResponseEntity.status(409).body(errorBody(e.getMessage()));
        } catch (IllegalStateException e) {
            return ResponseEntity.status(422).body(errorBody(e.getMessage()));
        } catch (Exception e) {
            logger.error("Failed to publish all pages for media {}: {}", mediaId, e.getMessage(), e);
            return ResponseEntity.internalServerError().body(errorBody(e.getMessage()));
        }
    }

    @PostMapping("/book-transcription/publication-readiness")
    public ResponseEntity<?> publicationReadiness(
            @PathVariable String mediaId,
            HttpServletRequest request) {

        // Guarded by commit:media, the same permission publishAll requires.
        if (lacksPermission(request, "commit:media")) {
            return forbidden();
        }

        String collectionId = controllerHelper.getCollectionId(request).toString();
        try {
            return ResponseEntity.ok(transcriptionService.getPublicationReadiness(collectionId, mediaId));
        } catch (UnauthorizedException e) {
            return forbidden();
        } catch (Exception e) {
            logger.error("Failed to check publication readiness for media {} in {}: {}",
                    mediaId, collectionId, e.getMessage(), e);
            // Any failure other than authorization is reported as 502 rather than 500.
            return ResponseEntity.status(502).body(errorBody(e.getMessage()));
        }
    }

    @DeleteMapping("/book-transcription/publish-all")
    public ResponseEntity<?> unpublishAll(
            @PathVariable String mediaId,
            HttpServletRequest request) {

        // Same path as publishAll but DELETE. Here an IllegalStateException gives 400, where the
        // publish endpoints report it as 422.
        if (lacksPermission(request, "commit:media")) {
            return forbidden();
        }

        String collectionId = controllerHelper.getCollectionId(request).toString();
        try {
            return ResponseEntity.ok(transcriptionService.unpublishAll(collectionId, mediaId));
        } catch (UnauthorizedException e) {
            return ResponseEntity.status(403).build();
        } catch (OrphanMediaException e) {
            return ResponseEntity.status(409).body(errorBody(e.getMessage()));
        } catch (IllegalStateException e) {
            return ResponseEntity.badRequest().body(errorBody(e.getMessage()));
        } catch (Exception e) {
            logger.error("Failed to unpublish all pages for media {}: {}", mediaId, e.getMessage(), e);
            return ResponseEntity.internalServerError().body(errorBody(e.getMessage()));
        }
    }

    @PostMapping("/book-transcription/{pageIndex}/publish")
    public ResponseEntity<?> publishPage(
            @PathVariable String mediaId,
            @PathVariable int pageIndex,
            @RequestBody Map<String, Object> body,
            HttpServletRequest request) {

        // Both permissions are required; lacksPermission fails on the first one the subject lacks.
        if (lacksPermission(request, "commit:media", "edit:media")) {
            return forbidden();
        }

        String collectionId = controllerHelper.getCollectionId(request).toString();
        String transcription = (String) body.get("transcription");
        User user = controllerHelper.getUser(request);
        Integer userId = (user != null) ? user.getId() : null;

        try {
            BookPageTranscriptionDto dto = transcriptionService.publish(
                    collectionId, mediaId, pageIndex, transcription, userId);
            return ResponseEntity.ok(dto);
        } catch (InvalidPageIndexException e) {
            return ResponseEntity.badRequest().body(errorBody(e.getMessage()));
        } catch (LunaPublicationException e) {
            return publicationFailure(e);
        } catch (OrphanMediaException e) {
            return ResponseEntity.status(409).body(errorBody(e.getMessage()));
        } catch (IllegalStateException e) {
            return ResponseEntity.status(422).body(errorBody(e.getMessage()));
        } catch (Exception e) {
            logger.error("Failed to publish page {} for media {}: {}", pageIndex, mediaId, e.getMessage(), e);
            return ResponseEntity.internalServerError().body(errorBody(e.getMessage()));
        }
    }

    @DeleteMapping("/book-transcription/{pageIndex}/publish")
    public ResponseEntity<?> unpublishPage(
            @PathVariable String mediaId,
            @PathVariable int pageIndex,
            HttpServletRequest request) {

        // Unlike publishPage, this takes no body and needs commit:media only.
        if (lacksPermission(request, "commit:media")) {
            return forbidden();
        }

        String collectionId = controllerHelper.getCollectionId(request).toString();
        try {
            BookPageTranscriptionDto dto = transcriptionService.unpublish(collectionId, mediaId, pageIndex);
            return ResponseEntity.ok(dto);
        } catch (UnauthorizedException e) {
            return ResponseEntity.status(403).build();
        } catch (OrphanMediaException e) {
            return ResponseEntity.status(409).body(errorBody(e.getMessage()));
        } catch (IllegalStateException e) {
            return ResponseEntity.badRequest().body(errorBody(e.getMessage()));
        } catch (Exception e) {
            logger.error("Failed to unpublish page {} for media {}: {}", pageIndex, mediaId, e.getMessage(), e);
            return ResponseEntity.internalServerError().body(errorBody(e.getMessage()));
        }
    }

    /**
     * Delete the transcription for a single page. Requires delete:media.
     */
    @DeleteMapping("/book-transcription/{pageIndex}")
    public ResponseEntity<?> deleteTranscription(
            @PathVariable String mediaId,
            @PathVariable int pageIndex,
            HttpServletRequest request) {

        if (lacksPermission(request, "delete:media")) {
            return forbidden();
        }

        String collectionId = controllerHelper.getCollectionId(request).toString();
        try {
            BookPageTranscriptionDto dto = transcriptionService.deleteTranscription(
                    collectionId, mediaId, pageIndex);
            return ResponseEntity.ok(dto);
        } catch (UnauthorizedException e) {
            // Every failure besides authorization gives 500. Because there is no
            // InvalidPageIndexException catch, a bad page index also ends as 500 here, unlike
            // savePage and publishPage.
            return ResponseEntity.status(403).build();
        } catch (Exception e) {
            logger.error("Failed to delete page transcription {} for media {}: {}",
                    pageIndex, mediaId, e.getMessage(), e);
            return ResponseEntity.internalServerError().body(errorBody(e.getMessage()));
        }
    }

    @GetMapping("/book-pages")
    public ResponseEntity<?> getBookPages(
            @PathVariable String mediaId,
            HttpServletRequest request,
            @RequestParam(defaultValue = "0") int offset,
            @RequestParam(required = false) Integer limit) {

        String collectionId = controllerHelper.getCollectionId(request).toString();
        int pageSize = limit != null ? limit : defaultPageSize;
        try {
            // Access is asserted before metadata is read, so an UnauthorizedException stops the
            // request before pageMetadataService is called.
            transcriptionService.assertMediaAccess(collectionId, mediaId);
            BookPageMetadataService.PageMetadataResult result =
                    pageMetadataService.getPageMetadata(collectionId, mediaId, offset, pageSize);
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("pages", result.pages);
            response.put("totalPages", result.totalPages);
            response.put("hasNext", result.hasNext);
            response.put("hasPrev", result.hasPrev);
            response.put("reason", result.reason);
            return ResponseEntity.ok(response);
        } catch (UnauthorizedException e) {
            // This 403 carries an empty JSON object, while getTranscriptions sends none.
            return forbidden();
        } catch (Exception e) {
            logger.error("Failed to get book pages for media {}: {}", mediaId, e.getMessage(), e);
            return ResponseEntity.internalServerError().body(errorBody(e.getMessage()));
        }
    }

    // --- Helpers ---

    /**
     * Returns true if the caller does NOT have every listed permission.
     * Permissions are checked with the current request's collectionId appended.
     */
    private boolean lacksPermission(HttpServletRequest request, String... permissions) {
        // Uses the string form of the collection id; for example, edit:media in collection c1 is
        // checked as edit:media:c1.
        String collectionId = controllerHelper.getCollectionIdString(request);
        Subject subject = SecurityUtils.getSubject();
        // A missing collection or subject counts as lacking every permission, so the handler
        // replies 403.
        if (collectionId == null || subject == null) return true;
        // Returns on the first missing permission. An empty permission list passes once a
        // collection and subject are present.
        for (String p : permissions) {
            if (!subject.isPermitted(p + ":" + collectionId)) return true;
        }
        return false;
    }

    private ResponseEntity<?> forbidden() {
        // The explicit Object type lets an empty map serve as the body, giving {} rather than no
        // content.
        return ResponseEntity.status(HttpStatus.FORBIDDEN).<Object>body(new LinkedHashMap<>());
    }

    private Map<String, Object> errorBody(String message) {
        // The message may be null, for example from an exception without one, and is stored
        // unchanged.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("error", message);
        return map;
    }

    private ResponseEntity<?> publicationFailure(LunaPublicationException ex) {
        Map<String, Object> body = errorBody(ex.getMessage());
        // Adds the exception's code and reconciled values next to the error message.
        body.put("code", ex.getCode());
        body.put("reconciled", ex.getReconciled());
        // Only the code LUNA_PARENT_UNPUBLISHED maps to 409. Any other code, including null, gives
        // 502.
        int status = "LUNA_PARENT_UNPUBLISHED".equals(ex.getCode()) ? 409 : 502;
        return ResponseEntity.status(status).body(body);
    }

}
