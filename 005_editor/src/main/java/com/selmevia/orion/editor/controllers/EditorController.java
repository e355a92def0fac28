/*
 * Serves the record editor page. It reads the record id, version, path, collection, user and part
 * from the request. For an existing id it first runs a search for the record's related records. It
 * then loads the record itself and passes it to RecordEditorHelper, which fills the model for
 * "recordEditorView". When no record comes back, the view is switched to "errorPageView".
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.support.SearchDAO;

import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class EditorController extends CollectionAwareMultiActionController
{
	private static final Logger log = Logger.getLogger(EditorController.class);

	@RequestMapping("/edit/**")
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		ModelAndView mv = new ModelAndView("recordEditorView");
		
		controllerHelper.populateModelForUserSettings(request, mv);
		String id = controllerHelper.getId(request);
		int version = controllerHelper.getVersion(request);
		String path = controllerHelper.getAbsolutePath(request);
		LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
		int collectionId = 0;
		User user = controllerHelper.getUser(request);

		if (lunaCollectionId != null && lunaCollectionId.isValidCollection())
			collectionId = lunaCollectionId.getUniqueCollectionId();

		String part = controllerHelper.getPart(request);
		Schema schema = inscribe.getSchema(lunaCollectionId);
		Template.entityType recordType = Template.entityType.Record;
		// A part that differs from the id selects a sub-entity type from the schema's template;
		// otherwise part is blanked so the lookups below treat the request as the main record.
		if (part != null && !part.equals(id))
			recordType = schema.getTemplate().getEntityType(part);
		else
			part = "";

		controllerHelper.populateModelFromQS(request, mv);
		
		// An empty id returns the editor view with only user settings and query-string values in
		// the model.
		if (StringUtils.isNotEmpty(id)) {
			String vlist = "";
			// The id "new" has no stored record, so the related-record search is skipped.
			if (!id.equals("new")) {
				// The search query joins the entity type's string form and the id after "ln_ID:",
				// addressing one record of that type.
				String q = "ln_ID:" + recordType.toString() + "-" + id;
				Map<String, Collection<Object>> flds = inscribe.findRecord(lunaCollectionId, recordType, part, q, null, null, null);
				if (flds != null) 
					mv.addObject("related", flds.get(SearchDAO.INTERNAL._RELATED_RECORD.toString()));
			}
			Record record = inscribe.getRecord(lunaCollectionId, recordType, part, id, user, version);
			if (record != null) {
				mv.addObject(ControllerHelper.params.VERSIONS.toString(), vlist);
				RecordEditorHelper editorHelper = new RecordEditorHelper();
				// The version is read from the request a second time here rather than reusing the
				// earlier local.
				editorHelper.constructModelAndView(mv, user, lunaCollectionId, record, controllerHelper.getVersion(request), recordType, path, inscribe);
				// Only sub-entity records get "ename", set to the part name that picked their
				// type.
				if (recordType != Template.entityType.Record)
					mv.addObject("ename", part);
			} else {
				mv.setViewName("errorPageView");
			}
		}

		return mv;
	}
}
