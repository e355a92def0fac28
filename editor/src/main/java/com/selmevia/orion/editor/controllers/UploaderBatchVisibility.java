package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Node;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

/**
 * Which batches and media the user of an uploader ticket may work on: the batches the user
 * created and the media in them. A refusal is a 403 (ResponseStatusException).
 */
final class UploaderBatchVisibility {

    private UploaderBatchVisibility() {
    }

    static ResponseStatusException forbidItem() {
        return new ResponseStatusException(HttpStatus.FORBIDDEN, "Not your batch or media");
    }

    /** The ticket's user id; refused when the request carries no user. */
    static Long requireTicketUserId(Long userId) {
        if (userId == null) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "No user for the ticket");
        }
        return userId;
    }

    /** The batch, when it exists and the user created it. */
    static MediaBatch requireOwnedBatch(MediaBatch batch, Long userId) {
        if (batch == null || userId == null || batch.getUserId() != userId.longValue()) {
            throw forbidItem();
        }
        return batch;
    }

    /** Refused when the media has an owner other than the user. */
    static void requireNotForeignOwned(String owner, Long userId) {
        if (StringUtils.isNotBlank(owner) && !owner.trim().equals(String.valueOf(userId))) {
            throw forbidItem();
        }
    }

    static boolean batchHasMedia(MediaBatch batch, long mediaId) {
        if (batch == null || batch.getBatchElements() == null) {
            return false;
        }
        for (MediaBatchElement element : batch.getBatchElements()) {
            if (element.getMediaId() == mediaId) {
                return true;
            }
        }
        return false;
    }

    /** The batch ids a media document records (its batchId elements). */
    static List<Long> batchIdsOf(Document mediaDoc) {
        List<Long> ids = new ArrayList<Long>();
        for (Node node : mediaDoc.selectNodes("//batchId")) {
            String text = node.getText().trim();
            if (StringUtils.isNumeric(text) && !text.isEmpty()) {
                ids.add(Long.valueOf(text));
            }
        }
        return ids;
    }

    /**
     * Passes when one of the batches is the user's; a media that records no batch (made before
     * batches) passes only when legacy media are allowed.
     */
    static void requireOwnedOrLegacy(boolean allowLegacy, List<Long> batchIds, Function<Long, MediaBatch> batchLookup, Long userId) {
        if (batchIds.isEmpty() && allowLegacy) {
            return;
        }
        for (Long batchId : batchIds) {
            MediaBatch batch = batchLookup.apply(batchId);
            if (batch != null && userId != null && batch.getUserId() == userId.longValue()) {
                return;
            }
        }
        throw forbidItem();
    }
}
