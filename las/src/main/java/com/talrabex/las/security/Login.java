package com.talrabex.las.security;

import com.talrabex.las.insight.collection.CollectionAccess;

import java.io.Serializable;

/**
 * A user's login to a user server, optionally with the collection (institution, collection and
 * vc ids) chosen; kept in the HTTP session as "login" and under a one-time session id.
 */
public interface Login extends Serializable {
	public String getUserName();
	public void setUserName(String userName);
	public String getPassword();
	public void setPassword(String password);
	public String getUserServerAddress();
	public void setUserServerAddress(String userServerAddress);
	/** The remote address of the client that logged in. */
	public String getUserAddress();
	public void setUserAddress(String userAddress);
	public String getInstitutionId();
	public void setInstitutionId(String institutionId);
	public long getCollectionId();
	public void setCollectionId(long collectionId);
	public String getVcId();
	public void setVcId(String vcId);
	public String getSessionId();
	public void setSessionId(String sessionId);
	public long getLastAccessTime();
	public void setLastAccessTime(long lastAccessTime);
	public CollectionAccess getCollectionAccess();
	public void setCollectionAccess(CollectionAccess collectionAccess);
}
