package com.talrabex.insight.server.security;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One request to MediaSecurityServlet: the request, its response, and the command and media file
 * it names.
 */
public class Context implements MediaSecurityConstants {

	private final HttpServletRequest request;
	private final HttpServletResponse response;
	private final ServletContext servletContext;
	private boolean content = true;
	private String command;
	private String mediaFile;

	public Context(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) {
		this.request = request;
		this.response = response;
		this.servletContext = servletContext;
	}

	/** false for a HEAD request: headers only */
	public void setContent(boolean content) {
		this.content = content;
	}

	public boolean isContent() {
		return content;
	}

	/** reads the command and the media file from the request parameters */
	public void gatherCommand() {
		command = request.getParameter(PARAM_COMMAND);
		mediaFile = request.getParameter(PARAM_MEDIA_FILE);
	}

	public String getCommand() {
		return command;
	}

	public String getMediaFile() {
		return mediaFile;
	}

	public String getParameter(String name) {
		return request.getParameter(name);
	}

	/** the parameter as an int, or defaultValue when it is missing or not a number */
	public int getIntParameter(String name, int defaultValue) {
		try {
			return Integer.parseInt(request.getParameter(name).trim());
		}
		catch (Exception e) {
			return defaultValue;
		}
	}

	public String getClientIP() {
		return request.getRemoteAddr();
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public ServletContext getServletContext() {
		return servletContext;
	}
}
