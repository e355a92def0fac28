package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.SharedMediaCollection;

import java.util.List;

/** The stored media collections. */
public interface MediaCollectionDao {

	List<MediaCollection> getPublicMediaCollections();

	void saveMediaCollection(MediaCollection mediaCollection);

	/** The shared collection harvested from the given IIIF address, or null. */
	SharedMediaCollection getSharedCollection(String uri);
}
