/*
 * Serves record search pages: it reads the collection id and part (entity name) from the request,
 * loads that collection's schema, and builds a model for "authorityResultsView". First the sorted
 * search fields are added, then listRecords adds the query, paging, sort and form settings. A
 * non-empty q whose part is an Independent entity type goes through the typed listRecords
 * overload; every other request goes through the Record one. inscribe and controllerHelper must be
 * injected through setInscribe before any request is handled.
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
import org.springframework.web.servlet.ModelAndView;

public class AbstractFindRecordsController extends CollectionAwareMultiActionController {

    String view;
    /**
     * Injected through setFormAction and placed in the model under the ACTION parameter for the
     * search form.
     */
    String formAction;

    private static final Logger log = Logger.getLogger(AbstractFindRecordsController.class);

    @Override
    protected ModelAndView handleRequestInternal(HttpServletRequest hsr, HttpServletResponse hsr1) throws Exception {
        // Delegates to localRequestInternal, which does the routing.
        return localRequestInternal( hsr, hsr1);
    }

    protected ModelAndView localRequestInternal(HttpServletRequest hsr, HttpServletResponse hsr1) throws Exception {
        // The trimmed path is used only in the debug log below.
        String path = hsr.getPathInfo();
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        String lunaCollectionId = controllerHelper.getCollectionIdString(hsr);
        String part = controllerHelper.getPart(hsr);
        Schema schema = inscribe.getSchema(lunaCollectionId);

        // The view name is fixed here; the configured view is only written to the log.
        ModelAndView mod = initSearchObj(part, schema, new ModelAndView("authorityResultsView"));

        if (part != null) {
            // Only a request that names a part gets its display name and entity-name entries in
            // the model.
            mod.addObject("authorityDisplayName", schema.getTemplate().getEntityDisplayName(part));
            mod.addObject("ename", part);
            mod.addObject("part", part);
        }

        log.debug("path:" + path + "\n\tlunaCollectionId:" + lunaCollectionId + "\n\tpart:" + part + "\n\tqs:" + hsr.getQueryString() + "\n\tview:" + getView());


        // The typed branch needs both a non-empty q and a part whose template type is Independent;
        // anything else, such as no q or a part of another type, falls through to the Record
        // listing.
        if (!StringUtils.isEmpty(hsr.getParameter("q"))) {
            if (part != null) {
                Template.entityType t = schema.getTemplate().getEntityType(part);
                if (t != null && t == Template.entityType.Independent) {
                    return listRecords(hsr, hsr1, t, part, mod);
                }

            }
        }

        return listRecords(hsr, hsr1, mod);
    }

    /**
     * A valid collection id supplies the record fields for the part; otherwise the collection's
     * media fields are used. The map is ordered by its values and then stored under FIELDS.
     */
    protected ModelAndView initSearchObj(String part, Schema schema, ModelAndView mod) {
        Map<String, String> fields = null;
        if (schema.getLunaCollectionId().isValidCollection()) {
            fields = inscribe.getRecordFields(schema, part);
        } else {
            fields = inscribe.getCollectionMediaFields(schema.getLunaCollectionId());
        }
        fields = Template.MapUtil.sortByValue(fields);
        return mod.addObject("FIELDS", fields);
    }

    /**
     * Lists plain records with no entity type name.
     */
    protected ModelAndView listRecords(HttpServletRequest hsr, HttpServletResponse hsr1, ModelAndView mod) {
        return listRecords(hsr, hsr1, Template.entityType.Record, null, mod);
    }

    protected ModelAndView listRecords(HttpServletRequest hsr, HttpServletResponse hsr1, Template.entityType t, String type, ModelAndView mod) {
        ModelAndView v = mod;
        controllerHelper.populateModelFromQS(hsr, v);

        String q = hsr.getParameter("q");
        int start = 0;
        int num;

        // A path ending in "all", checked without case and with one trailing slash removed,
        // replaces any q with "*:*"; for example "/c1/All/" becomes "/c1/all" and matches.
        if (StringUtils.removeEnd(hsr.getPathInfo().toLowerCase(), "/").endsWith("all")) {
            q = "*:*";
            // When the part itself is "all", the PART model entry is set to empty so the literal
            // "all" is not passed on as a part.
            if (controllerHelper.getPart(hsr).equalsIgnoreCase("all")) {
                v.addObject(ControllerHelper.params.PART.toString(), "");
            }
        }

        try {
            start = Integer.parseInt(hsr.getParameter(ControllerHelper.params.START.toString()));
        } catch (Exception ignore) {
            // missing or invalid start keeps 0
        }
        // The page size starts at the editor's default and is replaced only by a SIZE parameter
        // that parses as an int.
        num = inscribe.getDefaultResultsSize();

        try {
            num = Integer.parseInt(hsr.getParameter(ControllerHelper.params.SIZE.toString()));
        } catch (Exception ignore) {
            // missing or invalid size keeps the default
        }
        // These entries are added after populateModelFromQS, so they replace any entry it set
        // under the same key.
        v.addObject("checkbox", true);
        v.addObject(ControllerHelper.params.ACTION.toString(), formAction);
        v.addObject(ControllerHelper.params.FIELDS.toString(), hsr.getParameter(ControllerHelper.params.FIELDS.toString()));
        v.addObject(ControllerHelper.params.SORT.toString(), hsr.getParameter(ControllerHelper.params.SORT.toString()));
        v.addObject(ControllerHelper.params.QUERY.toString(), q);
        v.addObject(ControllerHelper.params.LUNA_COLLECTION_ID.toString(), controllerHelper.getCollectionIdString(hsr));
        v.addObject(ControllerHelper.params.START.toString(), start);
        v.addObject(ControllerHelper.params.SIZE.toString(), num);

        return v;
    }

    public void setFormAction(String formAction) {
        this.formAction = formAction;
    }

    /**
     * Binds the bean named "inscribe" and rebuilds controllerHelper around it, so the helper
     * always wraps the current editor.
     */
    @Autowired
    @Resource(name = "inscribe")
    @Override
    public void setInscribe(Editor inscribe) {
        this.inscribe = inscribe;
        controllerHelper = new ControllerHelper(inscribe);
    }
}
