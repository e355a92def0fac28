/*
 * Declares media-details operations for a collection. They build JSON for one media item or an
 * array of media ids, each optionally with transcriptions and details, and reduce media JSON to a
 * simplified NDJSON form. They also merge saved transcriptions, resolve media ids from a request,
 * stream bulk NDJSON reads and patches to a servlet response, and save a single record from JSON
 * for a user.
 */
package com.selmevia.orion.editor.domain.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface MediaDetailsService {
    JsonArray buildMediaDetailsJsonArray(HttpServletRequest httpServletRequest, LunaCollectionId collectionId,
                                         String[] mediaIdsArray, boolean includeTranscriptions, boolean includeDetails);

    /**
     * Unlike the array builder, this declares throws Exception, so callers must handle checked
     * failures.
     */
    JsonObject buildFullMediaJson(HttpServletRequest request, LunaCollectionId collectionId, String mediaId,
                                  boolean includeTranscriptions, boolean includeDetails) throws Exception;

    JsonObject toSimplifiedNdjson(JsonObject media);

    JsonObject enrichWithSavedTranscriptions(LunaCollectionId collectionId, String mediaId, JsonObject media);

    List<String> resolveMediaIds(HttpServletRequest request);

    void streamBulkNdjson(HttpServletRequest request, HttpServletResponse response,
                          LunaCollectionId collectionId, List<String> mediaIds,
                          boolean includeTranscriptions, boolean includeDetails) throws IOException;

    JsonObject saveOneMediaRecordFromJson(LunaCollectionId collectionId, User user, JsonObject mediaJson);

    void streamBulkPatchNdjson(HttpServletRequest request, HttpServletResponse response,
                               LunaCollectionId collectionId, User user, JsonObject defaultsJson)
            throws IOException;
}
