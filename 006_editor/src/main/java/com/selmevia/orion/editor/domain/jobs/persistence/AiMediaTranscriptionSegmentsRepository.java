/*
 * Spring Data JPA repository for AiMediaTranscriptionSegments rows with Long ids. Its finder
 * expects at most one row per collection and media id pair.
 */
package com.selmevia.orion.editor.domain.jobs.persistence;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AiMediaTranscriptionSegmentsRepository
        extends JpaRepository<AiMediaTranscriptionSegments, Long> {

    Optional<AiMediaTranscriptionSegments> findByCollectionIdAndMediaId(
            String collectionId,
            String mediaId
    );
}
