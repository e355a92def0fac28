/*
 * Declares credential lookups on top of the generic operations: a paged, ordered listing, and
 * single fetches by numeric id or by name.
 */
package com.talrabex.webadmin.dao;

import com.talrabex.webadmin.domain.Credential;

import java.util.List;

/**
 * Credential related data access functions
 */
public interface CredentialDAO extends GenericDAO<Credential, java.lang.Long>{
    public List<Credential> getCredentialList(Integer firstResult, Integer maxResult, Long userId, boolean isAscendingOrder);

    public Credential getCredential(int id);

    public Credential getCredentialByName(String name);



}
