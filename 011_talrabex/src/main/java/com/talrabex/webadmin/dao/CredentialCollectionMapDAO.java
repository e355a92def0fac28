/*
 * Declares queries over credential-to-collection mappings: a paged listing that can be narrowed to
 * one credential, and a lookup of the first mapping that matches a credential and a collection.
 */
package com.talrabex.webadmin.dao;

import com.talrabex.webadmin.domain.CredentialCollectionMap;

import java.util.List;

/**
 * CredentialCollectionMap related data access functions
 */
public interface CredentialCollectionMapDAO extends GenericDAO<CredentialCollectionMap, java.lang.Long>{
    public List<CredentialCollectionMap> getCredentialCollectionMapList(Integer firstResult, Integer maxResult, Integer credentialId, boolean isAscendingOrder);

    public CredentialCollectionMap getCredentialCollectionMap(Integer credentialId, String collectionId) ;


}
