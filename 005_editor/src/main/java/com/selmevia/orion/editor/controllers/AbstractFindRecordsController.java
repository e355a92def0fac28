/*
 * Serves record searches for a collection. It always puts the collection's searchable fields into
 * the model, but only lists records when the request has a non-empty q or its path ends in "all".
 * localRequestInternal gets the collection and part from the path through controllerHelper and
 * passes the field map to initSearchObj. The listRecords overloads then fill the model with query,
 * paging and form settings. The view name comes from getView(), and formAction must be set through
 * setFormAction before requests arrive, or the model's action value is null.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class AbstractFindRecordsController extends CollectionAwareMultiActionController {

	String view;
	/**
	 * listRecords writes this to the model under the action key.
	 */
	String formAction;
	
	private static final Logger log = Logger.getLogger (AbstractFindRecordsController.class);

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request,HttpServletResponse response) throws Exception {
		return localRequestInternal(request, response);
	}

	protected ModelAndView localRequestInternal (HttpServletRequest request,HttpServletResponse response) throws Exception {

	String p = request.getPathInfo ();
	// A trailing slash is dropped so that endsWith("all") below matches both ".../all" and
	// ".../all/". Unlike listRecords, this test is case-sensitive.
	if (p.endsWith ("/")) p = p.substring (0,p.length()-1);
	String lunaCollectionId = controllerHelper.getCollectionIdString (request);
	String part = controllerHelper.getPart (request);

	Schema schema = inscribe.getSchema (lunaCollectionId);
	ModelAndView mv  = initSearchObj (part, schema,new ModelAndView (getView()));
	
	log.debug ("path:" + p + "\n\t" + 
			"lunaCollectionId:" + lunaCollectionId + "\n\t" + 
			"part:" + part + "\n\t" +
			"qs:" + request.getQueryString () + "\n\t" +
			"view:" + getView());
	// A query takes priority over the "all" path. With q present, a part narrows the search only
	// when the template marks it Independent; a part with no entity type, or with any other type,
	// falls back to listing records.
	if (!StringUtils.isEmpty (request.getParameter ("q"))) {

		if (part==null) {
			return listRecords (request, response, mv);
		} else {
			// only search the part
			Template.entityType entityType = schema.getTemplate ()
					.getEntityType (part);
			if (entityType == null || entityType != Template.entityType.Independent) return listRecords (request, response, mv);
			return listRecords (request, response, entityType, part, mv);
		}

	} else if (p.endsWith ("all")) {
		return listRecords (request,response, mv);
	} else
		return mv;
	}

	protected ModelAndView initSearchObj (String part,
		Schema schema,ModelAndView mv) {
		Map<String, String> fields = null;

		// Collections passing isValidCollection get the record fields for the given part, and the
		// rest get the collection's media fields. The map goes under the literal key "FIELDS",
		// which is separate from the "flds" key that listRecords copies from the request.
		if (schema.getLunaCollectionId().isValidCollection()) {
			fields = inscribe.getRecordFields (schema, part);
			
		} else {
			// Schema type is IMI
			fields = inscribe.getCollectionMediaFields (schema.getLunaCollectionId());

		}
		return mv.addObject("FIELDS", fields);
	}

	protected ModelAndView listRecords (HttpServletRequest request,HttpServletResponse response, ModelAndView mv) {

		return listRecords (request,response, Template.entityType.Record, null,mv);
	}

	protected ModelAndView listRecords (HttpServletRequest request,HttpServletResponse response, Template.entityType entityType, String type, ModelAndView mv) {
		
		ModelAndView result = mv;
			
		// This runs first so that the explicit addObject calls below overwrite any same-named
		// values it copied from the query string, such as a submitted q when the path ends in all.
		controllerHelper.populateModelFromQS (request,result);

		String q = request.getParameter (ControllerHelper.params.QUERY.toString());

		int start = 0;
		boolean showAll = false;
		String path = request.getPathInfo ().toLowerCase ();
		if (path.endsWith ("/")) path = path.substring (0, path.length () - 1);
		// The path is lower-cased, so ".../ALL" also lists everything. In that case q becomes *:*
		// whatever was submitted. A part of "all", which getPart returns when "all" follows the
		// collection directly, is blanked in the model.
		if (path.endsWith ("all")) {
			showAll = true;
			q = "*:*";
			if (controllerHelper.getPart (request).equalsIgnoreCase ("all")) result.addObject (ControllerHelper.params.PART.toString (), "");
		}
		
		// A missing or non-numeric start or size keeps its default: 0 for start and the service's
		// default result size for size. For example, size=abc gives getDefaultResultsSize().
		try {
			start = Integer.parseInt (request.getParameter (ControllerHelper.params.START.toString()));
		} catch (Exception e) {
		}
		int num = inscribe.getDefaultResultsSize();
		try {
			num = Integer.parseInt ( request.getParameter (ControllerHelper.params.SIZE.toString() ));
		} catch (Exception e) {
		}
	
		result.addObject ("checkbox", true);
		result.addObject (ControllerHelper.params.ACTION.toString (), formAction);
		result.addObject (ControllerHelper.params.FIELDS.toString(), request.getParameter (ControllerHelper.params.FIELDS.toString()));
		result.addObject (ControllerHelper.params.SORT.toString(), request.getParameter (ControllerHelper.params.SORT.toString()));
		result.addObject (ControllerHelper.params.QUERY.toString (), q);
		result.addObject (ControllerHelper.params.LUNA_COLLECTION_ID.toString(), controllerHelper.getCollectionIdString (request));
		result.addObject (ControllerHelper.params.START.toString(), start);
		result.addObject (ControllerHelper.params.SIZE.toString(), num);

		
		return result;
	}

	public void setFormAction (String formAction) {
		this.formAction = formAction;
	}
	
}
