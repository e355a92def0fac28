/*
 * Declares queries for credential roles: all roles of one credential, and paged, ordered listings
 * filtered by role id or, in the wider overload, also by credential and role name.
 */
package com.talrabex.webadmin.dao;

import com.talrabex.webadmin.domain.CredentialRole;

import java.util.List;

/**
 * CredentialRole related data access functions
 */
public interface CredentialRoleDAO extends GenericDAO<CredentialRole, java.lang.Long>{


     public List<CredentialRole> getCredentialRoles(int credentialId);

     public List<CredentialRole> getCredentialRoleList(Integer firstResult, Integer maxResult, Long credRoleId, boolean isAscendingOrder);

     public List<CredentialRole> getCredentialRoleList(Integer firstResult, Integer maxResult, Long credRoleId,Integer credentialsId, String roleName, boolean isAscendingOrder);


}
