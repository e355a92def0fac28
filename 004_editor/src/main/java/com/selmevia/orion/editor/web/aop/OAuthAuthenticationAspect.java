/*
 * Runs before each handleInternal call whose handler is a method on ApiController. It builds an
 * OAuthMessage from the request, looks up an accessor using tokenExpireInMinutes, validates the
 * message, and stores the accessor in the session. It then checks any collection id in the path
 * against the accessor's "collections" list, loads the user named by the accessor's "username",
 * and stores the user and the authorized ids through SessionManager. Any failure is logged and
 * recorded with SessionManager.setOAuthError instead of being thrown, so the handler still runs.
 */
package com.selmevia.orion.editor.web.aop;

import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.controllers.ApiController;
import com.selmevia.orion.editor.domain.service.UserService;
import com.selmevia.orion.editor.web.SessionManager;
import com.selmevia.security.oauth.LunaOAuthProvider;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthMessage;
import net.oauth.server.OAuthServlet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.web.method.HandlerMethod;

/**
 * Verifies token for incoming requests to api-controllers.
 *		OAuthMessage requestMessage = OAuthServlet.getMessage(request, null);
 * 		LunaOAuthProvider.VALIDATOR.validateMessage(requestMessage, accessor);
 */
@Aspect
public class OAuthAuthenticationAspect implements Ordered {

	protected final Log logger = LogFactory.getLog(getClass());
	
	protected int order = 0;
	
	/**
	 * Token expiry in minutes
	 * DEFAULT (24 hours):1440
	 */
	protected long tokenExpireInMinutes = 1440;
	private LunaOAuthProvider lunaOAuthProvider;
	private UserService userService;
	
	@Before("execution(* org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter.handleInternal(..))")
	public void oAuthAuthenticationHandle(final JoinPoint jp) throws Exception {
		
		Object[] args = jp.getArgs();
		if(args == null || args.length < 3) {
			return;
		}
		
		HttpServletRequest request = (HttpServletRequest)args[0];
		@SuppressWarnings("unused")
		HttpServletResponse response = (HttpServletResponse)args[1];
		
		Object handler = args[2];
		if(!(handler instanceof HandlerMethod)) {
			return;
		}
		
		HandlerMethod hm = (HandlerMethod)handler;
		Class<?> beanType = hm.getBeanType();
		// Uses exact class equality, so subclasses of ApiController are not matched.
		if(!beanType.equals(ApiController.class)) {
			return;
		}
		logger.debug("OAuthAuthenticationAspect triggered on: " + hm.getMethod().toGenericString());
		
		try {
			OAuthMessage requestMessage = OAuthServlet.getMessage(request, null);
			// The accessor lookup receives the expiry window, 1440 minutes (24 hours) by default.
			OAuthAccessor accessor = LunaOAuthProvider.getAccessor(requestMessage, tokenExpireInMinutes);
			// validate OAuth parameters
			LunaOAuthProvider.VALIDATOR.validateMessage(requestMessage, accessor);
			SessionManager.setOAuthAccessor(request, accessor);
			@SuppressWarnings("unchecked")
			List<String> authorizedCollectionIds = (List<String>)accessor.getProperty("collections");
			
			// check if collectionInContext is authorized
			String path = request.getPathInfo();
			// For path info "/c/ABC~Key1/items", the parts are "", "c", "ABC~Key1" and "items",
			// and the first part with a tilde, "ABC~Key1", becomes cid.
			String[] part = path != null ? path.split("/") : new String[]{};
			// lunaCollectionId are in patterns <collection-name>~<access-key>
			String cid = null;
			for (String p : part) {
				if (p.contains("~")) {
					cid = p;
					break;
				}
			}
			// The check is skipped for paths ending in /ping and for paths with no tilde part.
			// Otherwise cid must appear in the accessor's collections list.
			if ((path == null || !path.endsWith("/ping")) && cid != null && !authorizedCollectionIds.contains(cid)) {
				// Caught just below, so an unauthorized collection ends in the same OAuth error as
				// a validation failure.
				throw new Exception("Resource owner not authorized to access this collection!");
			}
			
			// Load authenticated entity.
			String username = (String) accessor.getProperty("username");
			User user = userService.getUser(username);
			SessionManager.setAuthenticatedEntity(request, user);
			// Reached only after validation and the collection check succeed, so the session gets
			// a user and ids only for accepted requests.
			SessionManager.setCollectionIdsInContext(request, authorizedCollectionIds);
		} catch (Exception e) {
			logger.error("OAuth authorization failed", e);
			// Errors in parsing, validation, the collection check or the user lookup all end here.
			// The error is stored on the request rather than rethrown.
			SessionManager.setOAuthError(request, "Authorization failed!");
		}
	}

	@Override
	public int getOrder() {
		return order;
	}
	public void setOrder(int order) {
		this.order = order;
	}
	@Autowired
	public void setLunaOAuthProvider(LunaOAuthProvider lunaOAuthProvider) {
		this.lunaOAuthProvider = lunaOAuthProvider;
	}
	@Autowired
	public void setUserService(UserService userService) {
		this.userService = userService;
	}
	public long getTokenExpireInMinutes() {
		return tokenExpireInMinutes;
	}
	public void setTokenExpireInMinutes(long tokenExpireInMinutes) {
		this.tokenExpireInMinutes = tokenExpireInMinutes;
	}
}
