/*
 * Declares persistence operations for MediaGroup entities, adding a paged, ordered listing and
 * lookup by id.
 */
package com.talrabex.webadmin.dao;

import com.talrabex.webadmin.domain.MediaGroup;

import java.util.List;

public interface MediaGroupDAO extends GenericDAO<MediaGroup, Long> {

    List<MediaGroup> getMediaGroupList(Integer firstResult, Integer maxResult, 
    		boolean isAscendingOrder);
    
    MediaGroup getMediaGroup(Integer id);

}
