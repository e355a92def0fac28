/*
 * A persisted permission string held by a named role, with a flag marking rows of default roles.
 */
package com.talrabex.webadmin.domain;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One permission string ("verb:type:lcid", see WebAdminUtils) granted to a role. Field access:
 * the HQL of RolePermissionServiceImpl names the property DefaultRole.
 */
@Entity
@Table(name = "ROLEPERMISSIONS")
public class RolePermission {

    @Id
    @GeneratedValue
    private Long id;
    private String roleName;
    private String permission;
    /**
     * False for a new object, but a loaded row can leave null here; WebAdminUtils compares it with
     * Boolean.TRUE.equals, which treats null as false.
     */
    private Boolean DefaultRole = false;

    public RolePermission() {
    }

    /**
     * The form WebAdminUtils.constructRolePermissionList uses for each row; the primitive is
     * boxed, so rows built here never hold null.
     */
    public RolePermission(String roleName, String permission, boolean defaultRole) {
        this.roleName = roleName;
        this.permission = permission;
        this.DefaultRole = defaultRole;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public Boolean getDefaultRole() {
        return DefaultRole;
    }

    public void setDefaultRole(Boolean defaultRole) {
        this.DefaultRole = defaultRole;
    }
}
