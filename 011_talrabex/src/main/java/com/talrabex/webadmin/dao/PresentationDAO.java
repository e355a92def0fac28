/*
 * Declares persistence operations for Presentation entities extending GenericDAO: a paged, ordered
 * listing and lookup by id.
 */
package com.talrabex.webadmin.dao;

import com.talrabex.webadmin.domain.Presentation;

import java.util.List;

public interface PresentationDAO extends GenericDAO<Presentation, Long> {

    List<Presentation> getPresentationList(Integer firstResult, Integer maxResult, 
    		boolean isAscendingOrder);
    
    Presentation getPresentation(Integer id);

}
