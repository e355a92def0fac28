/*
 * Records AI generation jobs as AiJobRequest rows and changes their status through
 * AiJobRequestRepository. saveJobRequest and updateStatus each run in a new transaction that
 * commits or rolls back apart from any caller's transaction, so a saved row or a status change
 * stays even if the caller later fails. updateStatus and getJob find rows by groupJobId, so a row
 * must first be written by saveJobRequest. The read methods pass straight through to the
 * repository.
 */
package com.selmevia.orion.editor.domain.jobs.persistence;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmevia.inscribe.dto.AiGenerationRequest;
import com.selmevia.insight.core.domain.User;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Service
public class AiJobPersistenceService implements AiJobPersistenceServiceInterface {

    private static final Logger logger = LoggerFactory.getLogger(AiJobPersistenceService.class);

    @Autowired
    private AiJobRequestRepository repo;

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public String saveJobRequest(String groupJobId, AiGenerationRequest request, User user) {
        ObjectMapper objectMapper = new ObjectMapper();

        try {
            AiJobRequest entity = new AiJobRequest();
            entity.setGroupJobId(groupJobId);
            entity.setCollectionId(request.getLunaCollectionId());
            entity.setRecordId(request.getRecordId());
            // List fields are stored as comma-joined strings, e.g. media ids ["m1","m2"] become
            // "m1,m2"; a null list makes String.join throw, which lands in the catch below.
            entity.setMediaIds(String.join(",", request.getMediaIds()));
            entity.setUserId(user.getId());
            entity.setGenerationType(String.join(",", request.getGenerationType()));
            entity.setPromptTypes(String.join(",", request.getPromptTypes()));
            entity.setCustomPrompt(request.getCustomPrompt());
            entity.setSummaryField(request.getSummaryFieldName());
            // The whole request is also kept as JSON, so fields not copied into columns above can
            // still be read back.
            entity.setRequestJson(objectMapper.writeValueAsString(request));
            // Every new row starts as "Started"; later values come only from updateStatus.
            entity.setStatus("Started");
            
            repo.save(entity);
            
            logger.info("[saveJobRequest]Saved AI job request groupId={} for user={}", groupJobId, user.getId());

            return groupJobId;
        } catch (Exception e) {
        	logger.error("Error saving AI job: {}", e.getMessage(), e);
            throw new RuntimeException("Failed to save AI job", e);
        }
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void updateStatus(String groupJobId, String status) {
        logger.debug("=== [updateStatus] BEGIN: groupJobId='{}', status='{}' ===", groupJobId, status);

        try {
            var opt = repo.findByGroupJobId(groupJobId);
            logger.debug("[updateStatus] Repository returned {}", opt.isPresent() ? "PRESENT" : "EMPTY");

            // A missing job is only logged; the caller gets no exception and nothing is written.
            if (opt.isPresent()) {
                var job = opt.get();
                logger.debug("[updateStatus] Found: id={}, oldStatus='{}'", job.getId(), job.getStatus());

                job.setStatus(status);
                // Flushing here makes database errors surface inside the try, so they are logged
                // below before the transaction ends.
                repo.saveAndFlush(job);

                logger.debug("[updateStatus] Saved job ID={} newStatus='{}'", job.getId(), job.getStatus());
            } else {
                logger.warn("[updateStatus] No job found for groupJobId={}", groupJobId);
            }
        } catch (Exception e) {
            logger.error("❌ [updateStatus] Exception during update: {}", e.getMessage(), e);
            // The exception is rethrown unchanged; an unchecked one rolls this transaction back.
            throw e;
        } finally {
            // Optional: verify if any transaction marked rollback-only
            try {
                boolean active = TransactionSynchronizationManager.isActualTransactionActive();
                // currentTransactionStatus throws when no transaction is bound to the thread; the
                // inner catch turns that into a warning so this check never replaces the method's
                // own outcome.
                boolean ro = TransactionAspectSupport.currentTransactionStatus().isRollbackOnly();
                logger.debug("[updateStatus] Transaction active? {} rollbackOnly? {}", active, ro);
            } catch (Exception checkEx) {
                logger.warn("[updateStatus] Could not inspect transaction: {}", checkEx.getMessage());
            }

            logger.debug("=== [updateStatus] END ===");
        }
    }

    @Override
    public List<AiJobRequest> findJobsByUserId(int userId) {
        // The int is boxed to Integer for the derived query; the newest jobs come first.
        return repo.findByUserIdOrderByCreatedAtDesc(userId);
    }
    
    @Override
    public Optional<AiJobRequest> getJob(String groupJobId) {
        return repo.findByGroupJobId(groupJobId);
    }
}
