package com.selmevia.orion.editor.controllers;

import com.selmevia.orion.editor.domain.service.Editor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.servlet.ModelAndView;

@Controller
public abstract class CollectionAwareMultiActionController {
	protected Editor inscribe;
	protected ControllerHelper controllerHelper;
	protected String view;

	/**
	 * Sets the inscribe.
	 *
	 * @param inscribe the new inscribe
	 */
	@Autowired
	public void setInscribe(Editor inscribe) {
		this.inscribe = inscribe;
		this.controllerHelper = new ControllerHelper(this.inscribe);
	}

	/**
	 * Sets the view page for the controller.
	 *
	 * @param view the view name.
	 */
	public void setView(String view) {
		this.view = view;
	}

	/**
	 * Gets the view page for the controller.
	 *
	 * @return the view name
	 */
	public String getView() {
		return this.view;
	}

	/**
	 * handles the request.
	 *
	 * @param request the request
	 * @param response the response
	 * @return the model and view
	 * @throws Exception the exception
	 */
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		return null;
	}

}
