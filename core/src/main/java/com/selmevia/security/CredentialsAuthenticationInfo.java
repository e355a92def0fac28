package com.selmevia.security;

import com.selmevia.insight.core.domain.Authenticable;

import org.apache.shiro.authc.SimpleAuthenticationInfo;

/**
 * Shiro's authentication info of a user the sign-in service accepted, with the entity (the user)
 * that signed in.
 */
public class CredentialsAuthenticationInfo extends SimpleAuthenticationInfo {

	private static final long serialVersionUID = 1L;

	private final Authenticable authenticable;

	public CredentialsAuthenticationInfo(Object principal, Object credentials, String realmName,
			Authenticable authenticable) {
		super(principal, credentials, realmName);
		this.authenticable = authenticable;
	}

	public Authenticable getAauthenticable() {
		return authenticable;
	}
}
