/*
 * Stores each Login property in a field and returns it unchanged, with no checks. The no-argument
 * constructor leaves every field unset so properties can be bound one at a time. The two-argument
 * constructor sets only the user name and password.
 */
package com.talrabex.las.security;

import com.talrabex.las.insight.collection.CollectionAccess;

/**
 * The Login of LAS; bound from the request parameters userName, password, userServerAddress,
 * institutionId, collectionId and vcId.
 */
public class LASLogin implements Login {
	public static final long serialVersionUID = 1L;
	protected String userName = null;
	protected String password = null;
	protected String userServerAddress = null;
	protected String userAddress = null;
	protected String institutionId = null;
	/**
	 * 0 until set; unlike the institution and vc ids, this id is a long.
	 */
	protected long collectionId = 0;
	protected String vcId = null;
	protected String sessionId = null;
	/**
	 * 0 until set; it holds whatever number the caller stores.
	 */
	protected long lastAccessTime = 0;
	/**
	 * Login is Serializable, so this field is serialized with the login; that succeeds only if the
	 * CollectionAccess held here is serializable or null.
	 */
	protected CollectionAccess collectionAccess = null;

	public LASLogin() {
	}

	public LASLogin(String theUserName, String thePassword) {
		userName = theUserName;
		password = thePassword;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String theUserName) {
		userName = theUserName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String thePassword) {
		password = thePassword;
	}

	public String getUserServerAddress() {
		return userServerAddress;
	}

	public void setUserServerAddress(String address) {
		userServerAddress = address;
	}

	public String getUserAddress() {
		return userAddress;
	}

	public void setUserAddress(String address) {
		userAddress = address;
	}

	public String getInstitutionId() {
		return institutionId;
	}

	public void setInstitutionId(String id) {
		institutionId = id;
	}

	public long getCollectionId() {
		return collectionId;
	}

	public void setCollectionId(long id) {
		collectionId = id;
	}

	public String getVcId() {
		return vcId;
	}

	public void setVcId(String id) {
		vcId = id;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String id) {
		sessionId = id;
	}

	public long getLastAccessTime() {
		return lastAccessTime;
	}

	public void setLastAccessTime(long time) {
		lastAccessTime = time;
	}

	public CollectionAccess getCollectionAccess() {
		return collectionAccess;
	}

	public void setCollectionAccess(CollectionAccess access) {
		collectionAccess = access;
	}
}
