/*
 * Contract for managing credential-role rows: single and batch adds, lookup by credential id, and
 * deletion of one row, by credential id or by role name, plus listing.
 */
package com.talrabex.webadmin.service;

import com.talrabex.webadmin.domain.CredentialRole;

import java.util.List;

public interface CredentialRoleService {
	
	public abstract void addCredentialRole(CredentialRole credentialRole);
	
	public abstract void addAllCredentialRoles(List<CredentialRole> credentialRoleList);
	
	public abstract List<CredentialRole> getCredentialRoles(int credentialId);
	
	public abstract void deleteCredentialRole(CredentialRole credentialRole);
	
	/**
	 * Removes every role row of one credential at once, unlike deleteCredentialRole, which takes
	 * one entity.
	 */
	public abstract void deleteCredentialRolesByCredentialId(int id);
	
	public abstract List<CredentialRole> listCredentialRoles();
	
	public abstract List<CredentialRole> listCredentialRoles(Integer offset, Integer resultSize);

	public abstract void deleteCredentialRolesByRoleName(String roleName);
}
