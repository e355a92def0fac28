/*
 * Logs the current security subject out, removes the "login" attribute from the HTTP session if
 * one exists, and redirects to the IIIF task list.
 */
package com.talrabex.las.web.control;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class LogoutController {

	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * Kept only for its getter and setter; the logout handler does not read it.
	 */
	protected String directoryPath = null;

	@RequestMapping({"/logout", "/logout.htm"})
	public ModelAndView handleLogout(HttpServletRequest request, HttpServletResponse response) {
		Subject subject = SecurityUtils.getSubject();
		if (subject != null) {
			logger.info("Starting logout for user: " + subject.getPrincipal());
			subject.logout();
			logger.info("Logout completed.");
		}
		// The las login is the HTTP session's "login" (SessionLoginController); las serves no login page.
		if (request.getSession(false) != null) {
			// getSession(false) avoids creating a session just to clear it. The session stays
			// alive and only the attribute is removed.
			request.getSession(false).removeAttribute("login");
		}
		// A redirect is returned, so the browser loads the list as a new GET after logout.
		return new ModelAndView("redirect:/iiif/list-tasks.htm");
	}

	public void setDirectoryPath(String theDirectoryPath) {
		this.directoryPath = theDirectoryPath;
	}

	public String getDirectoryPath() {
		return this.directoryPath;
	}
}
