package com.selmevia.security.mgt;

import java.io.Serializable;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.web.servlet.ShiroHttpServletRequest;
import org.apache.shiro.web.session.mgt.DefaultWebSessionManager;
import org.apache.shiro.web.util.WebUtils;

/**
 * A web session manager that takes the session id from the session cookie only: never from the
 * URL ({@code ;JSESSIONID=}) or a request parameter, and never writes it into URLs.
 */
public class CookieOnlyWebSessionManager extends DefaultWebSessionManager {

	public CookieOnlyWebSessionManager() {
		setSessionIdUrlRewritingEnabled(false);
	}

	@Override
	protected Serializable getSessionId(ServletRequest request, ServletResponse response) {
		if (!isSessionIdCookieEnabled() || !(request instanceof HttpServletRequest)) {
			return null;
		}
		String id = getSessionIdCookie().readValue(WebUtils.toHttp(request), WebUtils.toHttp(response));
		if (id != null) {
			request.setAttribute(ShiroHttpServletRequest.REFERENCED_SESSION_ID_SOURCE,
					ShiroHttpServletRequest.COOKIE_SESSION_ID_SOURCE);
			request.setAttribute(ShiroHttpServletRequest.REFERENCED_SESSION_ID, id);
			request.setAttribute(ShiroHttpServletRequest.REFERENCED_SESSION_ID_IS_VALID, Boolean.TRUE);
		}
		request.setAttribute(ShiroHttpServletRequest.SESSION_ID_URL_REWRITING_ENABLED, Boolean.FALSE);
		return id;
	}
}
