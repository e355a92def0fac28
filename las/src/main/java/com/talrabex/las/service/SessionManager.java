package com.talrabex.las.service;

import com.talrabex.las.security.Login;

/**
 * Keeps logins under session ids handed out to the studio.
 */
public interface SessionManager {
	public boolean hasSessionId(String sessionId);
	/** Stores the login under a new session id, set on the login and returned. */
	public String addSessionId(Login login);
	/** Removes and returns the login of the session id, or null. */
	public Login removeSessionId(String sessionId);
	/** Removes the logins not accessed within the expiration interval. */
	public void cleanUp();
	public void setExpirationInterval(long interval);
	public long getExpirationInterval();
	public int size();
}
