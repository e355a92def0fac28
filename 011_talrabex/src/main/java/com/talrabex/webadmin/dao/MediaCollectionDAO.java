/*
 * Declares persistence operations for MediaCollection entities: a paged, ordered listing, and
 * lookup of one collection by its name.
 */
package com.talrabex.webadmin.dao;

import com.talrabex.webadmin.domain.MediaCollection;

import java.util.List;

public interface MediaCollectionDAO extends GenericDAO<MediaCollection, Long> {

    List<MediaCollection> getMediaCollectionList(Integer firstResult, Integer maxResult, 
    		boolean isAscendingOrder);
    
    MediaCollection getMediaCollection(String collectionName);

}
