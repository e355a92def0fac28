/*
 * Turns a bound Login command into a session id for the caller. handle stamps the request's remote
 * address on the login, asks authenticationService.validate for an id, and renders it through the
 * "las-session-id" view.
 */
package com.talrabex.las.web.control;

import com.talrabex.las.LASException;
import com.talrabex.las.security.Login;
import com.talrabex.las.service.AuthenticationService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractCommandController;

public class LoginFromStudioController extends AbstractCommandController
{
	protected final Log logger = LogFactory.getLog(getClass());
	protected AuthenticationService authenticationService = null;

	public ModelAndView handle(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception
	{
		Login login = (Login) command;
		// The remote address is set before validation so the authentication service sees where the
		// request came from.
		login.setUserAddress(request.getRemoteAddr());

		String sessionId = null;
		try
		{
			// Any failure here is only logged, so the view still renders, with a null sessionId
			// entry in the map.
			sessionId = validate(login);
		}
		catch (LASException le)
		{
			logger.error("handle(..) le: " + le.getErrorCode() + " " + le.getMessage());
		}
		catch (Exception e)
		{
			logger.error("handle(..) e: " + e.getMessage());
		}

		Map<String, String> map = new HashMap<String, String>();
		map.put("sessionId", sessionId);
		return new ModelAndView("las-session-id", "map", map);
	}

	/**
	 * Delegates directly to the authentication service; handle catches whatever it throws.
	 */
	public String validate(Login login) throws LASException
	{
		return authenticationService.validate(login);
	}

	public void setAuthenticationService(AuthenticationService service)
	{
		authenticationService = service;
	}

	/**
	 * @return Returns the authenticationService.
	 */
	public AuthenticationService getAuthenticationService()
	{
		return authenticationService;
	}

}
