package com.talrabex.webadmin.dao;

import com.talrabex.webadmin.domain.RolePermission;

import java.util.List;

/**
 * Data access for RolePermission rows, listed with optional paging, sort direction and role
 * filter.
 */
public interface RolePermissionDAO extends GenericDAO<RolePermission, Long> {

    List<RolePermission> getRolePermissionList(Integer firstResult, Integer maxResult, boolean 
    		isAscendingOrder);

  
    /**
     * Returns a list of <code>rolePermission</code> objects in the database.
     * @param roleName          <code>String</code> role name
     * @param isAscendingOrder
     */
    List<RolePermission> getRolePermissionList(Integer firstResult, Integer maxResult, boolean 
    		isAscendingOrder, String roleName);

    
    /**
     * @param roleName
     * @param isAscendingOrder
     */
    List<RolePermission> getRolePermissionByRoleName(Integer firstResult, Integer maxResult, 
    		boolean isAscendingOrder, String roleName);
    
    /**
     * Returns a list of <code>Permission</code> objects in the database.  This will return all 
     * permissions associated to the supplied <code>credentialId</code>.
     * @param credentialId
     */
    List<RolePermission> getCredentialPermissionList(Integer firstResult, Integer maxResult, 
    		String credentialId, boolean isAscendingOrder);

}
