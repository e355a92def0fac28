package com.selmevia.orion.editor.domain.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.jobs.persistence.AiMediaTranscriptionSegments;
import com.selmevia.orion.editor.domain.jobs.persistence.AiMediaTranscriptionSegmentsRepository;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.persistence.OptimisticLockException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

@Service
public class AiMediaTranscriptionService {

    private static final Logger logger = LoggerFactory.getLogger(AiMediaTranscriptionService.class);
    private static final String TRANSCRIPTION_FIELD = "Transcription";
    private static final String STATE_READY = "ready";
    private static final String STATE_STALE = "stale";
    private static final String STATE_NONE = "none";
    private static final int MEDIA_LOCK_STRIPE_COUNT = 64;

    private AiMediaTranscriptionSegmentsRepository segmentsRepository;
    private Editor inscribe;
    private ObjectMapper objectMapper = new ObjectMapper();
    private PlatformTransactionManager transactionManager;
    private final Object[] mediaLocks = createMediaLocks();

    private static Object[] createMediaLocks() {
        Object[] locks = new Object[MEDIA_LOCK_STRIPE_COUNT];
        for (int index = 0; index < locks.length; index++) {
            locks[index] = new Object();
        }
        return locks;
    }

    @Autowired
    public void setSegmentsRepository(AiMediaTranscriptionSegmentsRepository segmentsRepository) {
        this.segmentsRepository = segmentsRepository;
    }

    @Autowired
    public void setInscribe(Editor inscribe) {
        this.inscribe = inscribe;
    }

    public void setObjectMapper(ObjectMapper objectMapper) {
        if (objectMapper != null) {
            this.objectMapper = objectMapper;
        }
    }

    @Autowired(required = false)
    public void setTransactionManager(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    public String persistTranscription(LunaCollectionId collectionId, String mediaId, String text, String segmentsJson,
                                       String sourceJobId, User user, boolean isSuperAdmin,
                                       Map<String, String> additionalFields) {
        String collectionIdString = collectionId == null ? null : collectionId.toString();
        String safeMediaId = mediaId == null ? "" : mediaId;
        String safeText = text == null ? "" : text;
        String normalizedText = normalize(safeText);
        String transcriptHash = sha256(normalizedText);
        String safeSegmentsJson = segmentsJson == null || segmentsJson.trim().isEmpty() ? "[]" : segmentsJson;

        synchronized (mediaLock(collectionIdString, safeMediaId)) {
            String failureDetail = null;

            try {
                upsertSegmentsWithRetry(collectionIdString, safeMediaId, safeSegmentsJson, transcriptHash, sourceJobId);
            } catch (Exception ex) {
                failureDetail = "segments";
                logger.error("AI transcription segment persistence failed for collection {} media {}: {}",
                    collectionIdString, safeMediaId, ex.getMessage(), ex);
            }

            try {
                MediaVo mediaRecord = getDraftFirstMedia(collectionId, safeMediaId, user, isSuperAdmin);
                if (mediaRecord == null) {
                    throw new IllegalStateException("Media record not found: " + safeMediaId);
                }

                mediaRecord.updateField(TRANSCRIPTION_FIELD, safeText);
                addAdditionalFields(mediaRecord, additionalFields);
                inscribe.saveMedia(collectionId, mediaRecord, user, "AI content added", false);

                if (failureDetail == null && !isReadBackHashEqual(collectionId, safeMediaId, transcriptHash, user, isSuperAdmin)) {
                    failureDetail = "transcript";
                }
            } catch (Exception ex) {
                if (failureDetail == null) {
                    failureDetail = "transcript";
                }
                logger.error("AI transcription media persistence failed for collection {} media {}: {}",
                    collectionIdString, safeMediaId, ex.getMessage(), ex);
            }

            return failureDetail;
        }
    }

    // Striped locks serialize writes for the same collection/media pair.
    private Object mediaLock(String collectionId, String mediaId) {
        String key = String.valueOf(collectionId) + '\u0000' + String.valueOf(mediaId);
        return mediaLocks[Math.floorMod(key.hashCode(), mediaLocks.length)];
    }

    public Map<String, Object> readSegments(String collectionId, String mediaId, String currentTranscription) {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("mediaId", mediaId);
        response.put("segments", Collections.emptyList());
        response.put("updatedAt", null);

        if (segmentsRepository == null) {
            response.put("state", STATE_NONE);
            return response;
        }

        Optional<AiMediaTranscriptionSegments> row;
        try {
            row = segmentsRepository.findByCollectionIdAndMediaId(collectionId, mediaId);
        } catch (Exception ex) {
            logger.warn("Could not read AI transcription segments for collection {} media {}: {}",
                collectionId, mediaId, ex.getMessage());
            response.put("state", STATE_NONE);
            return response;
        }

        if (row == null || !row.isPresent()) {
            response.put("state", STATE_NONE);
            return response;
        }

        AiMediaTranscriptionSegments entity = row.get();
        response.put("updatedAt", entity.getUpdatedAt());

        if (!sha256(normalize(currentTranscription)).equals(entity.getTranscriptSha256())) {
            response.put("state", STATE_STALE);
            return response;
        }

        try {
            Object segments = objectMapper.readValue(entity.getSegmentsJson(), Object.class);
            response.put("state", STATE_READY);
            response.put("segments", segments == null ? Collections.emptyList() : segments);
        } catch (Exception ex) {
            response.put("state", STATE_STALE);
        }

        return response;
    }

    private void upsertSegmentsWithRetry(final String collectionId, final String mediaId, final String segmentsJson,
                                         final String transcriptHash, final String sourceJobId) {
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                executeSegmentTransaction(new Runnable() {
                    @Override
                    public void run() {
                        upsertSegmentsRow(collectionId, mediaId, segmentsJson, transcriptHash, sourceJobId);
                    }
                });
                return;
            } catch (RuntimeException ex) {
                if (attempt == 0 && isOptimisticLockFailure(ex)) continue;
                throw ex;
            }
        }
    }

    private void executeSegmentTransaction(Runnable operation) {
        if (transactionManager == null) {
            operation.run();
            return;
        }

        TransactionTemplate transaction = new TransactionTemplate(transactionManager);
        transaction.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        transaction.execute(new TransactionCallbackWithoutResult() {
            @Override
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                operation.run();
            }
        });
    }

    private void upsertSegmentsRow(String collectionId, String mediaId, String segmentsJson, String transcriptHash,
                                   String sourceJobId) {
        if (segmentsRepository == null) {
            throw new IllegalStateException("AI transcription segments repository is not configured");
        }

        Optional<AiMediaTranscriptionSegments> existing = segmentsRepository.findByCollectionIdAndMediaId(collectionId, mediaId);
        AiMediaTranscriptionSegments entity = existing == null || !existing.isPresent()
            ? new AiMediaTranscriptionSegments()
            : existing.get();

        entity.setCollectionId(collectionId);
        entity.setMediaId(mediaId);
        entity.setSegmentsJson(segmentsJson);
        entity.setTranscriptSha256(transcriptHash);
        entity.setSourceJobId(sourceJobId);
        segmentsRepository.saveAndFlush(entity);
    }

    private boolean isOptimisticLockFailure(Throwable failure) {
        for (Throwable current = failure; current != null; current = current.getCause()) {
            if (current instanceof OptimisticLockException
                || current instanceof OptimisticLockingFailureException) {
                return true;
            }
        }

        return false;
    }

    private MediaVo getDraftFirstMedia(LunaCollectionId collectionId, String mediaId, User user, boolean isSuperAdmin)
        throws Exception {
        MediaVo mediaRecord = inscribe.getMediaXml(collectionId, mediaId, false, user, isSuperAdmin);
        if (mediaRecord == null) {
            mediaRecord = inscribe.getMediaXml(collectionId, mediaId, true, user, isSuperAdmin);
        }
        return mediaRecord;
    }

    private void addAdditionalFields(MediaVo mediaRecord, Map<String, String> additionalFields) throws Exception {
        if (additionalFields == null || additionalFields.isEmpty()) {
            return;
        }

        for (Map.Entry<String, String> entry : additionalFields.entrySet()) {
            if (entry.getKey() != null && !TRANSCRIPTION_FIELD.equalsIgnoreCase(entry.getKey())) {
                mediaRecord.addField(entry.getKey(), entry.getValue());
            }
        }
    }

    private boolean isReadBackHashEqual(LunaCollectionId collectionId, String mediaId, String expectedHash, User user,
                                        boolean isSuperAdmin) throws Exception {
        MediaVo readBack = getDraftFirstMedia(collectionId, mediaId, user, isSuperAdmin);
        if (readBack == null) {
            return false;
        }

        List<String> values = readBack.getFieldValues(TRANSCRIPTION_FIELD);
        String value = values == null || values.isEmpty() ? null : values.get(0);
        return expectedHash.equals(sha256(normalize(value)));
    }

    private String normalize(String text) {
        if (text == null) {
            return "";
        }

        return text.replace("\r\n", "\n").replace('\r', '\n').trim();
    }

    private String sha256(String normalizedText) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(normalizedText.getBytes(StandardCharsets.UTF_8));

            StringBuilder hex = new StringBuilder(64);
            for (byte value : digest) {
                String part = Integer.toHexString(value & 0xFF);
                if (part.length() == 1) {
                    hex.append('0');
                }
                hex.append(part);
            }

            return hex.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-256 is unavailable", ex);
        }
    }
}
