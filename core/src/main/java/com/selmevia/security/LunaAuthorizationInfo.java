/*
 * Carries a user's roles and permission strings from the sign-in web service to Shiro. JAXB fills
 * the two sets from the XML answer, and Shiro reads them back through the AuthorizationInfo
 * getters.
 */
package com.selmevia.security;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.Permission;

/**
 * The sign-in web service's answer to an authorization request (XML): the user's roles and
 * permission strings (e.g. {@code edit:media:<lcid>}), as Shiro's authorization info.
 */
@XmlRootElement(name = "authorizationInfo")
@XmlAccessorType(XmlAccessType.FIELD)
public class LunaAuthorizationInfo implements AuthorizationInfo {

	private static final long serialVersionUID = 1L;

	/**
	 * Each role is its own repeated role element. The insertion-ordered set keeps the service's
	 * order and drops duplicates.
	 */
	@XmlElement(name = "role")
	private Set<String> roles = new LinkedHashSet<String>();

	@XmlElement(name = "permission")
	private Set<String> permissions = new LinkedHashSet<String>();

	public LunaAuthorizationInfo() {
	}

	/**
	 * Copies both collections into the sets. A null argument makes addAll throw.
	 */
	public LunaAuthorizationInfo(Collection<String> roles, Collection<String> permissions) {
		this.roles.addAll(roles);
		this.permissions.addAll(permissions);
	}

	/**
	 * This is the live set, so changes a caller makes alter this info.
	 */
	public Collection<String> getRoles() {
		return roles;
	}

	public Collection<String> getStringPermissions() {
		return permissions;
	}

	public Collection<Permission> getObjectPermissions() {
		return null;
	}
}
