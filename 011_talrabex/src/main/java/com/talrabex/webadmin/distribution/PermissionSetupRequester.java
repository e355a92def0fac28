package com.talrabex.webadmin.distribution;

import com.talrabex.webadmin.util.LunaSecurityUtils;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.SharedMediaCollection;
import com.selmevia.insight.core.http.WebAdminHttpClient;
import com.selmevia.publisher.common.http.HttpClientFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sends permission setup and purge requests through a client taken from the configured factory. A
 * login method must run first, because the request methods use the client that login stores.
 */
public class PermissionSetupRequester {
	
	/**
	 * These localhost defaults apply only until the matching setter replaces them.
	 */
	protected String loginURL = "http://localhost:8180/webadmin/login.htm";
	
	protected String permissionSetupURL = "http://localhost:8180/webadmin/default/roleproperties";
	
	protected String permissionPurgeURL = "http://localhost:8180/webadmin/collection/all/roleproperties";

	protected String categoryCollectionPurgeURL = "http://localhost:8180/webadmin/category/collection";

	protected String findUsersURL = "http://localhost:8180/webadmin/findusers";

	protected String listCredentialsURL = "http://localhost:8180/webadmin/listcredentials";
	
	protected HttpClientFactory httpClientFactory = null;
	
	protected String authUsername;
	protected String authPassword;

	private final Log logger = LogFactory.getLog(getClass());
	
	WebAdminHttpClient webAdminHttpClient = null; 

	/**
	 * The constructor is private, so other classes cannot create instances with new; fields are
	 * filled through the setters below.
	 */
	private PermissionSetupRequester() {
	}
	
	/*
	 * Logs in with the configured username and password. This
	 * call should precede any one of the request* functions
	 */
	public boolean login()
	{
		// Each login replaces the stored client with a fresh factory instance, which drops any
		// earlier session. httpClientFactory must already be set.
		this.webAdminHttpClient = (WebAdminHttpClient) httpClientFactory.newInstance();
		boolean loggedIn = this.webAdminHttpClient.login(loginURL, authUsername, authPassword);
		logger.warn("loggedIn = " + loggedIn);
		
		return loggedIn;
	}
	
	/**
	 * Uses the given credentials for this login only; authUsername and authPassword are left
	 * unchanged.
	 */
	public boolean login(String username, String password)
	{
		this.webAdminHttpClient = (WebAdminHttpClient) httpClientFactory.newInstance();
		boolean loggedIn = this.webAdminHttpClient.login(loginURL, username, password);
		logger.warn("loggedIn = " + loggedIn);
		
		return loggedIn;
	}
	
	/*
	 * Posts a permission setup request for the collection and the given
	 * collection admin, then clears the cached authorization info.
	 */
	public void requestPermissionSetup (MediaCollection mediaCollection, String collectionAdminUsername) {
		
		// The client is null until a login call, so calling this first throws
		// NullPointerException. The result is only logged and is not returned to the caller.
		boolean permissionCreated = this.webAdminHttpClient.postForPermissionSetup(permissionSetupURL, mediaCollection, collectionAdminUsername);
		logger.info("requestPermissionSetup(): POST, Collection ID: " + mediaCollection.getCollectionName() + " permissionCreated: " + permissionCreated);
		
		// The cache is cleared even when permissionCreated is false. Failures while clearing are
		// logged and never reach the caller.
		try {
			LunaSecurityUtils.clearAllCachedAuthorizationInfo();
		}
		catch (Exception e)
		{
			logger.debug("Error in clearing security cache!");
			e.printStackTrace();
		}
	}

	/*
	 * Requests that the permissions of the collection be purged, then
	 * clears the cached authorization info.
	 */
	public void requestPermissionPurge(MediaCollection mediaCollection) {
		
		// Ask the target server to purge the collection's permissions
		this.webAdminHttpClient.purgePermissions(permissionPurgeURL, mediaCollection);
		logger.info("requestPermissionPurge(): DELETE, Collection: " + mediaCollection.getCollectionName());
		
		// The cache is cleared after every purge request, and errors are swallowed as in
		// requestPermissionSetup.
		try {
			LunaSecurityUtils.clearAllCachedAuthorizationInfo();
		}
		catch (Exception e)
		{
			logger.debug("Error in clearing security cache!");
			e.printStackTrace();
		}
	}
	
	/*
	 * Requests that the category mappings of the shared collection be purged,
	 * then clears the cached authorization info.
	 */
	public void requestCategoryCollectionPurge(SharedMediaCollection mediaCollection) {
		this.webAdminHttpClient.purgeCategoryCollection(categoryCollectionPurgeURL, mediaCollection);
		logger.info("requestCategoryCollectionPurge(): DELETE, Collection: " + mediaCollection.getCollectionName());
		try {
			LunaSecurityUtils.clearAllCachedAuthorizationInfo();
		}
		catch (Exception e)
		{
			logger.debug("Error in clearing security cache!");
			e.printStackTrace();
		}
	}

	/*
	 * The usernames that start with the prefix, as a JSON array (null when
	 * refused). A login call must come first.
	 */
	public String findUsers(String prefix) {
		return this.webAdminHttpClient.findUsers(findUsersURL, prefix);
	}

	/*
	 * The credentials, as a JSON array (null when refused). A login call must
	 * come first.
	 */
	public String listCredentials() {
		return this.webAdminHttpClient.listCredentials(listCredentialsURL);
	}

	public void setFindUsersURL(String findUsersURL) {
		this.findUsersURL = findUsersURL;
	}

	public void setListCredentialsURL(String listCredentialsURL) {
		this.listCredentialsURL = listCredentialsURL;
	}

	public void setCategoryCollectionPurgeURL(String categoryCollectionPurgeURL) {
		this.categoryCollectionPurgeURL = categoryCollectionPurgeURL;
	}

	public String getLoginURL()
	{
		return loginURL;
	}
	
	public void setLoginURL(String url)
	{
		this.loginURL = url;
	}
	
	public void setHttpClientFactory(HttpClientFactory factory)
	{
		this.httpClientFactory = factory;
	}

	public void setPermissionSetupURL(String permissionSetupURL) {
		this.permissionSetupURL = permissionSetupURL;
	}

	public String getAuthUsername() {
		return authUsername;
	}

	public void setAuthUsername(String authUsername) {
		this.authUsername = authUsername;
	}

	public String getAuthPassword() {
		return authPassword;
	}

	public void setAuthPassword(String authPassword) {
		this.authPassword = authPassword;
	}

	public void setPermissionPurgeURL(String permissionPurgeURL) {
		this.permissionPurgeURL = permissionPurgeURL;
	}

}
