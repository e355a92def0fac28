/*
 * Declares listing, paged listing, lookup by string id, saving and deleting of MediaCollection
 * objects, with no checked exceptions in any signature.
 */
package com.talrabex.webadmin.service;

import com.talrabex.webadmin.domain.MediaCollection;

import java.util.List;

public interface MediaCollectionService {
	public List<MediaCollection> listMediaCollections();
	public List<MediaCollection> listMediaCollections(Integer offset, Integer resultSize);
	public MediaCollection getMediaCollection(String lcid);
	public void editMediaCollection(MediaCollection mc);
	public void deleteMediaCollection(MediaCollection mc);
}
