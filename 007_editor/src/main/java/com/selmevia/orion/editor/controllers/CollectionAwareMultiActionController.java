/*
 * Base for the collection-aware controllers: it holds the Editor and a ControllerHelper built from
 * it, and keeps a configurable view name. Subclasses handle requests in handleRequestInternal and
 * rely on setInscribe having run first, since it builds controllerHelper.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.orion.editor.domain.service.Editor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.ModelAndView;

public abstract class CollectionAwareMultiActionController  {
    protected Editor inscribe;
    protected ControllerHelper controllerHelper;


    @Autowired
    public void setInscribe(Editor inscribe) {
        this.inscribe = inscribe;
        controllerHelper = new ControllerHelper(inscribe);
    }

    protected String view;

    public void setView(String view) {
        this.view = view;
    }

    public String getView() {
        return view;
    }

    protected abstract ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception;

}
