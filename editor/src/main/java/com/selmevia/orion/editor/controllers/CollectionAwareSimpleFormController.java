/*
 * Gives subclasses a GET/POST pair on their own request mapping: a GET calls showForm with an
 * empty error holder, and a POST calls onSubmit. setInscribe, injected by the bean name
 * "inscribe", also builds the ControllerHelper, so controllerHelper stays null until injection.
 * Every subclass reads its form view name from findAndReplace.formView.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.orion.editor.domain.service.Editor;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.validation.BindException;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * A form controller on the collections (Spring 5 has no SimpleFormController): a GET shows the
 * form (showForm), a POST submits it (onSubmit); the subclass gives the address with its class'
 * request mapping.
 */
public abstract class CollectionAwareSimpleFormController {
    protected Editor inscribe;
    protected ControllerHelper controllerHelper;
    private String formView;

    @Resource(name = "inscribe")
    public void setInscribe(Editor inscribe) {
        this.inscribe = inscribe;
        // The helper is rebuilt around each injected Editor, so the helper and inscribe always
        // refer to the same Editor.
        this.controllerHelper = new ControllerHelper(this.inscribe);
    }

    @Value("${findAndReplace.formView}")
    public void setFormView(String formView) {
        this.formView = formView;
    }

    public String getFormView() {
        return formView;
    }

    @RequestMapping(method = RequestMethod.GET)
    public ModelAndView handleGet(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Nothing is bound: the errors target is a bare Object named "command", so showForm always
        // starts with no errors.
        return showForm(request, response, new BindException(new Object(), "command"));
    }

    @RequestMapping(method = RequestMethod.POST)
    public ModelAndView handlePost(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // No request parameters are bound into this plain Object, so onSubmit has to take the
        // submitted values from the request itself.
        Object command = new Object();
        return onSubmit(request, response, command, new BindException(command, "command"));
    }

    protected abstract ModelAndView showForm(HttpServletRequest request, HttpServletResponse response, BindException errors) throws Exception;

    protected abstract ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception;
}
