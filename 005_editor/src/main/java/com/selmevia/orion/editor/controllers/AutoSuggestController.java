/*
 * Answers autosuggest lookups, where the last path segment names a template field. When the typed
 * prefix has at least two characters, the collection's matching values for that field are fetched
 * and packed as JSON into the model for AutoSuggestView. The size and prefix (or query) parameters
 * set the count and the match text. The extension, callback and collection id are always added to
 * the model, while the results object appears only after a lookup.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.Field;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.views.AutoSuggestView;

import java.util.Collection;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class AutoSuggestController extends CollectionAwareMultiActionController {

	private static final Logger log = Logger
			.getLogger(AutoSuggestController.class);

	/**
	 * Only dotted identifier chains such as "app.cb1" or "$.fn_x" are accepted. Anything else, for
	 * example text with parentheses or spaces, sets the callback to null below.
	 */
	private static final Pattern CALLBACK_PATTERN = Pattern
			.compile("^[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*$");

	@Override
	@RequestMapping("/autosuggest/**")
	protected ModelAndView handleRequestInternal(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String id = controllerHelper.getId(request);
		LunaCollectionId lunaCollectionId =  controllerHelper.getCollectionId(request);
		ModelAndView mv = new ModelAndView(new AutoSuggestView());
		String type = controllerHelper.getFileExtension(request);
		String entityName =  controllerHelper.getPart(request);
		User user =  controllerHelper.getUser (request);
		
		Schema schema = inscribe.getSchema (lunaCollectionId);
		String callback = request
				.getParameter(ControllerHelper.params.CALLBACK.toString());
		if (callback != null && !CALLBACK_PATTERN.matcher(callback).matches()) {
			callback = null;
		}

		String field = id;
		Template.entityType recordType = Template.entityType.Record;
		log.info(entityName + " - " + field);
		// The default of 20 also applies when size is absent, because Integer.parseInt(null)
		// throws NumberFormatException.
		int num = 20;
		try {
			num = Integer.parseInt(request
					.getParameter(ControllerHelper.params.SIZE.toString()));
		} catch (NumberFormatException nfe) {
		}
		String prefix = request
				.getParameter(ControllerHelper.params.PREFIX.toString());

		String queryParam = request
				.getParameter("query");
		// prefix wins over query when both are given. A null or empty result from either becomes
		// "", so length() below always has a string to work on.
		if (prefix == null && queryParam != null) {
			prefix = queryParam;
		}
		if (StringUtils.isEmpty(prefix)) {
			prefix = "";
		}
		Field templateField = schema.getTemplate().getField (field);

		if (templateField.getValidation() != null) {
		}

		// A one-character or empty prefix skips the lookup, so the model gets no record entry.
		if (prefix.length() > 1) {
			// create the datastructure
			Collection<String> results = inscribe.listValuesForField (lunaCollectionId, recordType,
					null, field, prefix, num,user);
			JSONObject ret = new JSONObject();
			JSONArray jsa = new JSONArray();
			for (String result : results) {
				JSONObject kv = new JSONObject();
				// Each value is split at the first "&&&": "Smith&&&12" becomes t=Smith and c=12. A
				// value without the separator throws on substring and is added as an empty object.
				try {
					kv.accumulate ("t", result.substring(0,result.indexOf("&&&")));
					kv.accumulate ("c", result.substring(result.indexOf("&&&")+3));
				} catch (Exception ex) {
				}
				jsa.add (kv);
			}
			ret.accumulate("results", jsa);

			mv.addObject(ControllerHelper.params.RECORD.toString(), ret);
		}
		mv.addObject(ControllerHelper.params.EXT.toString(), type);
		mv.addObject(ControllerHelper.params.CALLBACK.toString(), callback);
		mv.addObject(ControllerHelper.params.LUNA_COLLECTION_ID.toString(), lunaCollectionId);
		return mv;

	}
}
