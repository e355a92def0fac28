package com.selmevia.security;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The sign-in web service's answer to a successful login (XML): the name the user is known by.
 * A refused login is answered with an HTTP error status instead (404 unknown user, 401 wrong
 * password).
 */
@XmlRootElement(name = "authenticationInfo")
@XmlAccessorType(XmlAccessType.FIELD)
public class LunaAuthenticationInfo {

	private String username;

	public LunaAuthenticationInfo() {
	}

	public LunaAuthenticationInfo(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}
}
