/*
 * Spring Data JPA repository for AiJobRequest rows with Long ids; each query is derived from its
 * method name.
 */
package com.selmevia.orion.editor.domain.jobs.persistence;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AiJobRequestRepository extends JpaRepository<AiJobRequest, Long> {

    /**
     * If several rows share a group id, Spring Data throws rather than picking one.
     */
    Optional<AiJobRequest> findByGroupJobId(String groupJobId);

    List<AiJobRequest> findByUserIdOrderByCreatedAtDesc(Integer userId);

    List<AiJobRequest> findByCollectionIdOrderByCreatedAtDesc(String collectionId);

    Optional<AiJobRequest> findByIdAndCollectionId(Long id, String collectionId);
}
