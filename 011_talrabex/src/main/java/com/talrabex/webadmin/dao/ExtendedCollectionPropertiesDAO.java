/*
 * Declares access to extra properties kept per collection: a lookup of one record by collection id
 * and a paged listing ordered by collection id.
 */
package com.talrabex.webadmin.dao;

import com.talrabex.webadmin.domain.ExtendedCollectionProperties;

import java.util.List;

/**
 * ExtendedCollectionProperties related data access functions
 */
public interface ExtendedCollectionPropertiesDAO extends GenericDAO<ExtendedCollectionProperties, java.lang.Long> {
    public ExtendedCollectionProperties getExtendedCollectionProperties(String collectionId);

    public List<ExtendedCollectionProperties> getExtendedCollectionPropertiesList(Integer firstResult, Integer maxResult, boolean isAscendingOrder);

}
