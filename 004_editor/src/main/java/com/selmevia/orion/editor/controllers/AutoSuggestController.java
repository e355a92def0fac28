package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.Field;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.views.AutoSuggestView;
import com.selmevia.orion.editor.web.MessageManager;
import com.selmevia.orion.editor.web.WebMessageManager;

import java.util.Collection;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class AutoSuggestController extends CollectionAwareMultiActionController {

	private static final Logger log = Logger.getLogger(AutoSuggestController.class);
	/**
	 * Display length limit passed only to listValuesForEntity for authority lookups.
	 */
	private static final int maxLengthDisplay = 40;

	@Override
	@Autowired
	@Resource(name = "inscribe")
	public void setInscribe(Editor inscribe) {
		this.inscribe = inscribe;
		this.controllerHelper = new ControllerHelper(this.inscribe);
	}

	@Override
	@RequestMapping(value = "/autosuggest/**")
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		// The id taken from the request is used as the field name below.
		String id = this.controllerHelper.getId(request);
		LunaCollectionId lunaCollectionId = this.controllerHelper.getCollectionId(request);
		ModelAndView mv = new ModelAndView(new AutoSuggestView());

		String type = this.controllerHelper.getFileExtension(request);
		String entityName = this.controllerHelper.getPart(request);
		User user = this.controllerHelper.getUser(request);

		Schema schema = this.inscribe.getSchema(lunaCollectionId);

		String callback = request.getParameter(ControllerHelper.params.CALLBACK.toString());
		String field = id;
		Template.entityType recordType = Template.entityType.Record;
		log.info(entityName + " - " + field);
		int num = 20;
		try {
			// Only a NumberFormatException is caught, so a missing or bad SIZE keeps 20.
			num = Integer.parseInt(request.getParameter(ControllerHelper.params.SIZE.toString()));
		} catch (NumberFormatException e) {

		}
		String prefix = request.getParameter(ControllerHelper.params.PREFIX.toString());
		String prefix2 = request.getParameter("query");
		// PREFIX wins; "query" is used only when PREFIX is absent (null), not when it is empty.
		if (prefix == null && (prefix2 != null)) {
			prefix = prefix2;
		}
		if (StringUtils.isEmpty(prefix)) {
			prefix = "";
		}
		Field f = schema.getTemplate().getField(field);

		if (f.getValidation() != null) {
		}

		// The part counts as an authority when the template has an authority entity for it.
		boolean isAuthority = schema.getTemplate().getAuthorityEntity(entityName) != null;

		Collection<String> results = null;
		// An empty prefix skips the lookup, so the response holds an empty results array.
		if (prefix.length() >= 1) {
			// The limit is SIZE, else the RECORD_EDITOR_FIELD_LIST_ALL_MAX message as an int, else
			// 5000. For example, no SIZE and a message of "abc" gives 5000.
			num = NumberUtils.toInt(request.getParameter(ControllerHelper.params.SIZE.toString()),
					NumberUtils.toInt(
							WebMessageManager.getMessage(MessageManager.MessageKeys.RECORD_EDITOR_FIELD_LIST_ALL_MAX, request),
							5000));
			// "*" passes the length check above and is then turned into an empty prefix.
			if (prefix.equals("*")) {
				prefix = "";
			}
			if (isAuthority) {
				results = this.inscribe.listValuesForEntity(lunaCollectionId, entityName, field, prefix, num, maxLengthDisplay,
						user);
			}
			else  {
				// Plain fields are looked up as Record entity values with no type name.
				results = this.inscribe.listValuesForField(lunaCollectionId, recordType, null, field, prefix, num, user);
			}

		}
		JSONObject ret = new JSONObject();
		JSONArray jsa = new JSONArray();
		if (results != null) {
			for (String r : results) {
				JSONObject kv = new JSONObject();
				try {
					// The split is on the last "&&&": "a&&&b&&&7" gives t "a&&&b" and c "7".
					// Without a separator, substring throws, and the pair is still added, empty.
					kv.accumulate("t", r.substring(0, r.lastIndexOf("&&&")));
					kv.accumulate("c", r.substring((r.lastIndexOf("&&&") + 3)));
				}
				catch (Exception e) { // entries without a "&&&" separator stay empty
				}
				jsa.add(kv);
			}
		}
		ret.accumulate("results", jsa);
		// The whole JSON object is stored under RECORD; the callback and extension are passed for
		// AutoSuggestView.
		mv.addObject(ControllerHelper.params.RECORD.toString(), ret);
		mv.addObject(ControllerHelper.params.EXT.toString(), type);
		mv.addObject(ControllerHelper.params.CALLBACK.toString(), callback);
		mv.addObject(ControllerHelper.params.LUNA_COLLECTION_ID.toString(), lunaCollectionId);

		return mv;

	}
}
