package com.selmevia.security;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A login as it is sent to the sign-in web service's authentication address (XML): the user
 * name, the password and the address the user signs in from.
 */
@XmlRootElement(name = "token")
@XmlAccessorType(XmlAccessType.FIELD)
public class LunaToken {

	private String username;
	private String password;
	private String ipAddress;

	public LunaToken() {
	}

	public LunaToken(String username, String password, String ipAddress) {
		this.username = username;
		this.password = password;
		this.ipAddress = ipAddress;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getIpAddress() {
		return ipAddress;
	}
}
