/*
 * Serves record and authority search pages. It reads the collection id and entity part from the
 * request and loads that collection's schema. It then builds a model for the fixed
 * "authorityResultsView" view that holds the searchable fields, sorted, and the entity's display
 * name. listRecords copies the query-string values into that model and then sets the paging, sort
 * and query values, so later values win over copied ones. setInscribe must run before any request,
 * because every step goes through the ControllerHelper it creates.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;

import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class AbstractFindRecordsController extends CollectionAwareMultiActionController {
    String view;
    /**
     * Injected through setFormAction and copied into every model under the ACTION key by
     * listRecords; it stays null until set.
     */
    String formAction;

    private static final Logger log = Logger.getLogger(AbstractFindRecordsController.class);

    @Override
    protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // The base class handler returns null, so all request handling here goes through
        // localRequestInternal.
        return localRequestInternal(request, response);
    }

    protected ModelAndView localRequestInternal(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        String path = request.getPathInfo();
        // A trailing slash is dropped, so "/c/all/" becomes "/c/all"; path is used only in the
        // debug log below.
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1); // remove last /
        }

        String lunaCollectionId = this.controllerHelper.getCollectionIdString(request);
        String part = this.controllerHelper.getPart(request);
        Schema schema = this.inscribe.getSchema(lunaCollectionId);
        // The view name is fixed here; getView() is only logged. initSearchObj may receive a null
        // part.
        ModelAndView mod = initSearchObj(part, schema, new ModelAndView("authorityResultsView"));
        if (part != null) {
            // ename and part both carry the same entity name, under two keys, for the view.
            mod.addObject("authorityDisplayName", schema.getTemplate().getEntityDisplayName(part));
            mod.addObject("ename", part);
            mod.addObject("part", part);
        }
        log.debug("path:" + path + "\n\tlunaCollectionId:" + lunaCollectionId + "\n\tpart:" + part + "\n\tqs:"
                + request.getQueryString() + "\n\tview:" + this.getView());
        // The entity type is checked only when q is non-empty. For example, q="smith" with part
        // "people" of type Independent lists as Independent with type "people"; every other case
        // lists as Record with no type name.
        if (!StringUtils.isEmpty(request.getParameter("q"))) {
            if (part != null) {
                Template.entityType t = schema.getTemplate().getEntityType(part);
                if (t != null) {
                    if (t == Template.entityType.Independent) {
                        return listRecords(request, response, t, part, mod);
                    }
                }
            }
            return listRecords(request, response, mod);
        }
        return listRecords(request, response, mod);
    }

    /**
     * Set up the model with the sorted searchable fields.
     * @param part the entity name
     * @param schema the collection schema
     * @param mod the model to fill
     * @return the model
     */
    protected ModelAndView initSearchObj(String part, Schema schema, ModelAndView mod) {
        Map<String, String> fields = null;
        // A valid collection offers the record fields of the given entity part; otherwise the
        // collection's media fields are offered.
        if (schema.getLunaCollectionId().isValidCollection()) {
            fields = inscribe.getRecordFields(schema, part);
        } else {
            fields = inscribe.getCollectionMediaFields(schema.getLunaCollectionId());
        }

        // The map is reordered by Template.MapUtil.sortByValue before the model stores it under
        // "FIELDS".
        fields = Template.MapUtil.sortByValue(fields);
        return mod.addObject("FIELDS", fields);
    }

    /**
     * List records.
     * 
     * @param request the request
     * @param response the response
     * @return the model and view
     */
    protected ModelAndView listRecords(HttpServletRequest request, HttpServletResponse response, ModelAndView mod) {
        // Default listing: Record entity type and no type name.
        return listRecords(request, response, Template.entityType.Record, null, mod);
    }

    protected ModelAndView listRecords(HttpServletRequest request, HttpServletResponse response, Template.entityType t,
            String type, ModelAndView mod) {
        ModelAndView v = mod;
        // Runs first so that the addObject calls below replace any query-string value with the
        // same key.
        controllerHelper.populateModelFromQS(request, v);
        String q = request.getParameter("q");

        int start = 0;
        // A path ending in "all" (case ignored, trailing slash removed) swaps the query for "*:*".
        // If the part itself is "all", PART is set to an empty string.
        if (StringUtils.removeEnd(request.getPathInfo().toLowerCase(), "/").endsWith("all")) {
            q = "*:*";
            if (this.controllerHelper.getPart(request).equalsIgnoreCase("all")) {
                v.addObject(ControllerHelper.params.PART.toString(), "");
            }
        }
        try {
            // A missing or non-numeric start parameter throws; the exception is swallowed, so
            // start stays 0.
            start = Integer.parseInt(request.getParameter(ControllerHelper.params.START.toString()));
        } catch (Exception e) {
        }

        // The editor's default page size applies unless the SIZE parameter parses. A parsed value
        // is used as is, even zero or negative.
        int num = inscribe.getDefaultResultsSize();
        try {
            num = Integer.parseInt(request.getParameter(ControllerHelper.params.SIZE.toString()));
        } catch (Exception e) {
        }

        v.addObject("checkbox", true);
        v.addObject(ControllerHelper.params.ACTION.toString(), formAction);
        v.addObject(ControllerHelper.params.FIELDS.toString(),
                request.getParameter(ControllerHelper.params.FIELDS.toString()));
        v.addObject(ControllerHelper.params.SORT.toString(), request.getParameter(ControllerHelper.params.SORT.toString()));
        v.addObject(ControllerHelper.params.QUERY.toString(), q);
        v.addObject(ControllerHelper.params.LUNA_COLLECTION_ID.toString(), this.controllerHelper.getCollectionIdString(request));
        v.addObject(ControllerHelper.params.START.toString(), start);
        v.addObject(ControllerHelper.params.SIZE.toString(), num);

        return v;
    }

    public void setFormAction(String formAction) {
        this.formAction = formAction;
    }

    @Override
    @Autowired
    @Resource(name = "inscribe")
    public void setInscribe(Editor inscribe) {
        this.inscribe = inscribe;
        // Overrides the base setter so the bean named "inscribe" is injected; a fresh
        // ControllerHelper is bound to that editor.
        this.controllerHelper = new ControllerHelper(this.inscribe);
    }
}
