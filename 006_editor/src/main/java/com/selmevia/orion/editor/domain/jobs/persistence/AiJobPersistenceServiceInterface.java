package com.selmevia.orion.editor.domain.jobs.persistence;

import com.selmevia.inscribe.dto.AiGenerationRequest;
import com.selmevia.insight.core.domain.User;

import java.util.List;
import java.util.Optional;

/**
 * Persistence operations for AI job requests, keyed by group job ID.
 */
public interface AiJobPersistenceServiceInterface {
    /**
     * Updates the status of the job with the given group job ID.
     */
    void updateStatus(String groupJobId, String status);

    /**
     * Saves a new job request.
     */
    String saveJobRequest(String groupJobId, AiGenerationRequest request, User user);

    /**
     * Returns AI job request by group job id.
     */
    Optional<AiJobRequest> getJob(String groupJobId);

    /**
     * Returns every job recorded for the given user id.
     */
    List<AiJobRequest> findJobsByUserId(int userId);

    /**
     * Finds the summary field name associated with the given group job ID.
     * <p>
     * The summary field name is captured at job creation time and
     * persisted with the job.
     *
     * @param groupJobId the identifier of the AI job group
     * @return the summary field name, or {@code null} if not defined or if
     *         no job exists for the given group ID
     */
    String findSummaryFieldByGroupId(String groupJobId);
}
