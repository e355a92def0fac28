/*
 * Spring Data JPA repository for BookPageTranscription rows with Long ids, each scoped by
 * collection id and media id. The query methods are derived from their names. They list pages in
 * pageIndex order, fetch a single page, count pages in total or by status, and delete every page
 * of one media item.
 */
package com.selmevia.orion.editor.domain.jobs.persistence;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface BookPageTranscriptionRepository extends JpaRepository<BookPageTranscription, Long> {

	List<BookPageTranscription> findByCollectionIdAndMediaIdOrderByPageIndex(String collectionId, String mediaId);

	Optional<BookPageTranscription> findByCollectionIdAndMediaIdAndPageIndex(
			String collectionId,
			String mediaId,
			int pageIndex
	);

	/**
	 * Between includes both ends, so a range of 3 to 5 returns pages 3, 4 and 5 in order.
	 */
	List<BookPageTranscription> findByCollectionIdAndMediaIdAndPageIndexBetweenOrderByPageIndex(
			String collectionId, String mediaId, int startPageIndex, int endPageIndex);

	long countByCollectionIdAndMediaId(String collectionId, String mediaId);

	long countByCollectionIdAndMediaIdAndStatus(String collectionId, String mediaId, String status);

	List<BookPageTranscription> findByCollectionIdAndMediaIdAndStatus(String collectionId, String mediaId, String status);

	void deleteByCollectionIdAndMediaId(String collectionId, String mediaId);
}
