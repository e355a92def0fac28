package com.selmevia.insight.core.domain;

import java.io.Serializable;

/** The outcome of an action: whether it succeeded, and a message. */
public class ActionResponse implements Serializable {
	private static final long serialVersionUID = 1L;
	protected boolean success = false;
	protected String message = null;

	public ActionResponse(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public boolean succeeded() { return success; }
	public String getMessage() { return message; }
}
