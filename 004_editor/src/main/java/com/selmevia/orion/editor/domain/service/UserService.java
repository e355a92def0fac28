/*
 * Looks up users, credentials and allowed file extensions through a webadmin service. Some lookups
 * go through PermissionSetupRequester after logging in, and others make direct GET requests with
 * RestTemplate to paths under webadminUrl. Jackson maps the JSON responses to User or UserList.
 * Every method except getAllowedFileExtensions first checks webadminUrl and returns an empty list
 * or null when it is unset.
 */
package com.selmevia.orion.editor.domain.service;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrabex.webadmin.distribution.PermissionSetupRequester;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.jaxb.UserList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.client.RestTemplate;

public class UserService {
	
	/**
	 * The "#{null}" default makes the property optional. When it is unset the field stays null, so
	 * findUsers returns an empty list and getCredentials, getUser, getUsersById and getAllUsers
	 * return null.
	 */
	@Value("${userService.webadminUrl:#{null}}")
	private String webadminUrl = null;

	@Autowired
	private RestTemplate restTemplate = null;
	private static final Logger logger = Logger.getLogger(UserService.class);
	
	@Autowired
	private PermissionSetupRequester permissionSetupRequester;
	
	public List<String> findUsers(String prefix) {
		List<String> usernames = new ArrayList<String>();
		if(webadminUrl != null) {
			// If the first login returns false it is retried exactly once. If both attempts fail,
			// the empty list is returned and no lookup is made.
			boolean loggedIn = permissionSetupRequester.login();
			if(!loggedIn) {
				loggedIn = permissionSetupRequester.login();
			}
			
			// The lookup runs when either login attempt succeeds.
			if(loggedIn) {
				String usersJson = permissionSetupRequester.findUsers(prefix);
				// The response must be a JSON array, and each element is read as a string in
				// order, e.g. ["ann","bob"] gives [ann, bob].
				JSONArray arr = JSONArray.fromObject(usersJson);
				for(int i=0; i<arr.size(); i++) {
					usernames.add(arr.getString(i));
				}
			}
		}
		return usernames;
	}
	
	public String getCredentials() {
		String credentials = null;
		if(webadminUrl != null) {
			// The login result is ignored, so listCredentials runs even when login fails.
			permissionSetupRequester.login();
			credentials = permissionSetupRequester.listCredentials();
		}
		return credentials;
	}
	
	
	/**
	 * Get all information for a user from webadmin
	 */
	public User getUser(String username) {
		User user = null;
		if(webadminUrl != null) {
			Map<String,String> urlParams = new HashMap<String, String>();		
			urlParams.put("username", username);
			// The username is appended directly to the query string. The body is fetched as a raw
			// String so it can be logged if mapping fails.
			String userJson = restTemplate.getForObject(webadminUrl + "/getuser?username=" + username,String.class);
			ObjectMapper objectMapper = new ObjectMapper();
			// Unknown JSON properties are ignored, so extra fields in the response do not make
			// mapping fail.
			objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			// A parse, mapping or I/O failure is logged together with the raw body, and the method
			// then returns null.
			try {
				user = objectMapper.readValue(userJson, User.class);
			}
			catch (JsonParseException e) {
				logger.error(userJson, e);
			}
			catch (JsonMappingException e) {
				logger.error(userJson, e);
			}
			catch (IOException e) {
				logger.error(userJson, e);
			}
		}
		return user;
	}
	
	/**
	 * Each id is sent as an integer query parameter, e.g. ["7","12"] gives
	 * "/getlibraryusers?userid=7&userid=12". Returns null when no URL is set or mapping fails, and
	 * an empty list for an empty list of ids.
	 */
	public List<User> getUsersById(List<String> userIds) {
	    UserList userlist = null;
	    if (webadminUrl != null) {
	        StringBuilder urlWithParams = new StringBuilder(webadminUrl)
	            .append("/getlibraryusers?");

	        // isFirst stays true until an id parses, so the first valid id gets no "&". For
	        // example, ["x","7"] skips "x" and gives "userid=7".
	        boolean isFirst = true;
	        for (String userId : userIds) {
	            try {
	                if (!isFirst) {
	                    urlWithParams.append("&userid=").append(Integer.parseInt(userId));
	                } else {
	                    isFirst = false;
	                    urlWithParams.append("userid=").append(Integer.parseInt(userId));
	                }
	            } catch (NumberFormatException nfe) {
	            }
	        }
	        // This also catches a list whose ids are all non-numeric, so no request is sent and an
	        // empty list is returned.
	        if (isFirst) {
	            return new ArrayList<User>();
	        }

	        String userlistString = restTemplate.getForObject(urlWithParams.toString(), String.class);
	        ObjectMapper objectMapper = new ObjectMapper();
	        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	        try {
	            userlist = objectMapper.readValue(userlistString, UserList.class);
	        } catch (Exception e) {
	            logger.error(userlist, e);
	        }
	    }
	    // Null here means either no URL is set or mapping failed. Callers can't tell these apart
	    // from the result.
	    return userlist != null ? userlist.getUsersSummary() : null;
	}

	
	public Map<String, User> getAllUsers() {
	    Map<String, User> userMap = null;
	    UserList userResult = null;
	    
	    if (webadminUrl != null) {
	        StringBuilder urlWithParams = new StringBuilder(webadminUrl)
	            .append("/getlibraryusers");

	        // This uses the same endpoint as getUsersById but sends no userid parameters.
	        String userlistString = restTemplate.getForObject(urlWithParams.toString(), String.class);
	        ObjectMapper objectMapper = new ObjectMapper();
	        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	        try {
	            userResult = objectMapper.readValue(userlistString, UserList.class);
	        } catch (Exception e) {
	            logger.error(userResult, e);
	        }
	    }
	    
	    // A missing, unmapped or empty user list yields null rather than an empty map.
	    if (userResult != null) {
	        List<User> userList = userResult.getUsersSummary(); 
	        if (userList != null && !userList.isEmpty()) {
	            userMap = new HashMap<String, User>();
	            for (User user : userList) {
	                // Each user is keyed by its id as a string, e.g. id 42 becomes "42". A
	                // repeated id keeps the last user.
	                userMap.put(String.valueOf(user.getId()), user);
	            }
	        }
	    }

	    return userMap;
	}

	public String getAllowedFileExtensions(String username) {
		String fileExtensions = null;

		try {
			// The request is made with whatever value webadminUrl holds. Any exception is logged
			// by its text only, and the method then returns null.
			fileExtensions = restTemplate.getForObject(webadminUrl + "/file/extensions/allowed?username=" + username, String.class);
		} 
		catch (Exception e) {
			logger.error(e.toString());
		}

		return fileExtensions;
	}


	/**
	 * These setters replace the injected values, so the service can be wired without field
	 * injection.
	 */
	public void setWebadminUrl(String webadminUrl) {
		this.webadminUrl = webadminUrl;
	}
	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public void setPermissionSetupRequester(
			PermissionSetupRequester permissionSetupRequester) {
		this.permissionSetupRequester = permissionSetupRequester;
	}

}
