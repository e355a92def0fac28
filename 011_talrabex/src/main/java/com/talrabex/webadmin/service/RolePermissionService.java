/*
 * Declares the operations on RolePermission rows: paged and unpaged listing, lookups by credential
 * name or role name, single and bulk adds, deletes by object, by role name or by collection id,
 * and clearing the default-role flag for one collection.
 */
package com.talrabex.webadmin.service;

import com.talrabex.webadmin.domain.RolePermission;

import java.util.List;

public interface RolePermissionService {
	public List<RolePermission> listRolePermissions();
	public List<RolePermission> listRolePermissions(Integer offset, Integer resultSize);
	public List<RolePermission> getRolePermissionsByCredentialName(String credentialName, Integer offset, Integer resultSize);
	public List<RolePermission> getRolePermissionsByCredentialName(String credentialName);
	public List<RolePermission> getRolePermissionsByRoleName(String roleName);
	public void addRolePermission(RolePermission rolePermission);
	public void addAllRolePermissions(List<RolePermission> rolePermissionList);
	public void deleteRolePermission(RolePermission rolePermission);
	public void deleteRolePermissionByRoleName(String roleName);
	public void deleteRolePermissionByCollectionId(String collectionId);
	public void updateDefaultRoleByCollectionId(String collectionId);
}
