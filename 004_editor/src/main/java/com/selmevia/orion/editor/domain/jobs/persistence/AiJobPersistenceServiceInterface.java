/*
 * Contract for storing AI job requests and their status, looked up by group job id or by user;
 * AiJobPersistenceService implements it.
 */
package com.selmevia.orion.editor.domain.jobs.persistence;

import com.selmevia.inscribe.dto.AiGenerationRequest;
import com.selmevia.insight.core.domain.User;

import java.util.List;
import java.util.Optional;

public interface AiJobPersistenceServiceInterface {

    void updateStatus(String groupJobId, String status);

    String saveJobRequest(String groupJobId, AiGenerationRequest request, User user);

    Optional<AiJobRequest> getJob(String groupJobId);

    List<AiJobRequest> findJobsByUserId(int userId);

}
