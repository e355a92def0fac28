package com.selmevia.publisher.common.dao;

import com.selmevia.publisher.common.domain.PublisherMedia;

/** The media of a publishing index. */
public interface MediaDAO extends GenericDAO<PublisherMedia, Long> {

	/** Removes every media of the collection (MediaCollection.getId()). */
	void deleteByCollectionId(String collectionId);
}
