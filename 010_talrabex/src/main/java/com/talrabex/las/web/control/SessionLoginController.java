/*
 * Logs a user in from a sessionId request parameter and sends them on to the scheduling form.
 * handleRequest validates the sessionId together with the caller's remote address and stores the
 * resulting Login in the HTTP session under "login", the attribute the scheduling controllers
 * read. If validation fails with an LASException, an already stored login is accepted instead, and
 * the error is rethrown only when none is stored. On success it redirects to schedule-task.htm.
 */
package com.talrabex.las.web.control;

import com.talrabex.las.LASException;
import com.talrabex.las.security.Login;
import com.talrabex.las.service.AuthenticationService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;
import org.springframework.web.servlet.view.RedirectView;

public class SessionLoginController implements Controller
{
	protected final Log logger = LogFactory.getLog(getClass());
	protected AuthenticationService authenticationService = null;

	public SessionLoginController()
	{
	}

	/**
	 * @see org.springframework.web.servlet.mvc.Controller#handleRequest(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response)
	    throws Exception
	{
		String sessionId = request.getParameter("sessionId");
		// Only whether the id was supplied is logged, not the id itself.
		logger.debug("sessionId " + (sessionId != null ? "supplied" : "missing"));

		Login login = null;
		try
		{
			login = authenticationService.validate(sessionId, request.getRemoteAddr());
			request.getSession(true).setAttribute("login", login);
		}
		catch (LASException le)
		{
			// See if the login is already stored in session
			Object obj = request.getSession().getAttribute("login");
			if (obj != null)
			{
				login = (Login) obj;
			}

			else
			{
				throw le;
			}
		}

		return new ModelAndView(new RedirectView("schedule-task.htm"));
	}

	/**
	 * @param theAuthenticationService
	 *            the authenticationService to set
	 */
	public void setAuthenticationService(AuthenticationService theAuthenticationService)
	{
		authenticationService = theAuthenticationService;
	}

	/**
	 * @return the authenticationService
	 */
	public AuthenticationService getAuthenticationService()
	{
		return authenticationService;
	}
}
