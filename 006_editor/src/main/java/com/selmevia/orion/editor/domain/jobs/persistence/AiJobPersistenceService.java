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

/**
 * Stores AI job requests. Writes run in their own transactions, so they commit or roll back apart
 * from the caller.
 */
@Service
public class AiJobPersistenceService implements AiJobPersistenceServiceInterface {

	private static final Logger logger = LoggerFactory.getLogger(AiJobPersistenceService.class);

	@Autowired
	private AiJobRequestRepository repo;

	/**
	 * Saves AI job request metadata to the database in a new transaction
	 * (REQUIRES_NEW propagation).
	 *
	 * @param groupJobId the group job ID
	 * @param request    the original AiGenerationRequest submitted by the user
	 * @param user       the user who submitted the job (non-null required)
	 * @return the provided groupJobId (unchanged)
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public String saveJobRequest(String groupJobId, AiGenerationRequest request, User user) {

		// A new mapper is created on every call.
		ObjectMapper objectMapper = new ObjectMapper();

		// Every failure, including a null user or request, is rethrown unchecked so the new
		// transaction rolls back.
		try {
			AiJobRequest entity = new AiJobRequest();
			entity.setGroupJobId(groupJobId);
			// Never null. It falls back to "UNKNOWN" when no collection can be found.
			entity.setCollectionId(resolvePersistableCollectionId(request));
			entity.setRecordId(request.getRecordId());
			// Lists are stored comma-joined. ["a","b"] becomes "a,b", and a null list becomes "".
			entity.setMediaIds(safeJoin(request.getMediaIds()));
			entity.setUserId(user.getId());

			entity.setGenerationType(safeJoin(request.getGenerationType()));
			entity.setPromptTypes(safeJoin(request.getPromptTypes()));

			entity.setCustomPrompt(request.getCustomPrompt());

			entity.setSummaryField(request.getSummaryFieldName());

			// The whole request is kept as JSON next to the split columns.
			String payload = objectMapper.writeValueAsString(request);
			entity.setRequestJson(payload);

			entity.setStatus("Started");

			repo.save(entity);
			logger.info("[saveJobRequest]Saved AI job request groupId={} for user={}", groupJobId, user.getId());
			return groupJobId;

		} catch (Exception e) {
			logger.error("Error saving AI job: {}", e.getMessage(), e);
			throw new RuntimeException("Failed to save AI job", e);
		}
	}

	/**
	 * Updates the status of an existing AI job request.
	 *
	 * @param groupJobId the group job ID to identify the job
	 * @param status     the new status to set
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void updateStatus(String groupJobId, String status) {

		logger.debug("=== [updateStatus] BEGIN: groupJobId='{}', status='{}' ===", groupJobId, status);

		try {
			// An unknown groupJobId only logs a warning. The caller gets no exception.
			Optional<AiJobRequest> opt = repo.findByGroupJobId(groupJobId);

			logger.debug("[updateStatus] Repository returned {}", opt.isPresent() ? "PRESENT" : "EMPTY");

			if (opt.isPresent()) {

				AiJobRequest job = opt.get();
				logger.debug("[updateStatus] Found: id={}, oldStatus='{}'", job.getId(), job.getStatus());

				job.setStatus(status);

				// Flushes inside the separate transaction so the new status is written before
				// returning, even if the caller later rolls back.
				repo.saveAndFlush(job);
				logger.debug("[updateStatus] Saved job ID={} newStatus='{}'", job.getId(), job.getStatus());

			} else {
				logger.warn("[updateStatus] No job found for groupJobId={}", groupJobId);
			}
		} catch (Exception e) {
			logger.error("[updateStatus] Exception during update: {}", e.getMessage(), e);
			// Rethrown so the separate transaction rolls back.
			throw e;
		} finally {
			// This inspection only logs. Its failures are swallowed so they cannot hide the
			// original exception.
			try {
				boolean active = TransactionSynchronizationManager.isActualTransactionActive();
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
		// Newest jobs come first.
		return repo.findByUserIdOrderByCreatedAtDesc(userId);
	}

	/**
	 * Retrieve an AI job by its groupJobId.
	 *
	 * @param groupJobId the group job ID to retrieve
	 * @return Optional containing AiJobRequest if found
	 */
	@Override
	public Optional<AiJobRequest> getJob(String groupJobId) {
		return repo.findByGroupJobId(groupJobId);
	}

	/**
	 * Retrieves the summary field name associated with a specific AI job group.
	 *
	 * This method looks up the job by its groupJobId and returns the summaryField
	 * that was set when the job was created.
	 *
	 * @param groupJobId the unique AI job group identifier used to locate the job
	 * @return the summary field name associated with the job, or null if none is defined,
	 *         or if no job matches the provided groupJobId
	 */
	@Override
	public String findSummaryFieldByGroupId(String groupJobId) {
		Optional<AiJobRequest> job = repo.findByGroupJobId(groupJobId);

		return job.isPresent() ? job.get().getSummaryField() : null;
	}

	private String safeJoin(List<String> values) {
		return values == null ? "" : String.join(",", values);
	}

	/**
	 * Uses the direct collection id, then the part of the first media id before "~", then
	 * "UNKNOWN". For example, "ABC~17" gives "ABC", and "~17" gives "UNKNOWN".
	 */
	private String resolvePersistableCollectionId(AiGenerationRequest request) {
		String directCollectionId = trimToNull(request.getLunaCollectionId());
		if (directCollectionId != null) {
			return directCollectionId;
		}

		List<String> mediaIds = request.getMediaIds();
		if (mediaIds != null && !mediaIds.isEmpty()) {
			String firstMediaId = trimToNull(mediaIds.get(0));
			// Only the first media id is looked at, and only when it contains "~".
			if (firstMediaId != null && firstMediaId.contains("~")) {
				String[] parts = firstMediaId.split("~");
				if (parts.length > 0) {
					String inferredCollectionId = trimToNull(parts[0]);
					if (inferredCollectionId != null) {
						return inferredCollectionId;
					}
				}
			}
		}

		return "UNKNOWN";
	}

	/**
	 * Blank or whitespace-only text becomes null.
	 */
	private String trimToNull(String value) {
		if (value == null) {
			return null;
		}
		String trimmed = value.trim();
		return trimmed.isEmpty() ? null : trimmed;
	}

}
