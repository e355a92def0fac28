/*
 * Spring MVC controller for managing collections: it lists, shows, creates, edits and deletes
 * them, edits a collection's template as JSON, manages header graphic files in one directory, and
 * rebuilds a collection's index. Each handler first checks permissions on the current Shiro
 * subject, then works through the injected Editor for the collection cache, schemas, templates and
 * repository, through CollectionService for persistence, and through MediaCollectionExporter to
 * push the result outward. Whenever a schema is rewritten, the stored creator and created date are
 * copied onto the rebuilt Schema, and the current principal becomes the modifier. The fields are
 * filled by setters at wiring time, and setInscribe also builds controllerHelper, so that setter
 * must run before any handler that uses the helper.
 */
package com.selmevia.orion.editor.controllers;

import com.talrabex.webadmin.distribution.PermissionSetupRequester;
import com.talrabex.webadmin.util.LunaSecurityUtils;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.support.BaseXMLDoc;
import com.selmevia.orion.editor.support.CollectionMapper;
import com.selmevia.orion.editor.support.CollectionTools;
import com.selmevia.orion.editor.util.XmlUtil;
import com.selmevia.orion.editor.views.JsonView2;
import com.selmevia.orion.editor.web.MessageManager;
import com.selmevia.orion.editor.web.ParameterManager;
import com.selmevia.orion.editor.web.SessionManager;
import com.selmevia.orion.editor.web.WebMessageManager;
import com.selmevia.publisher.distribution.exporter.MediaCollectionExporter;
import com.selmevia.security.permission.PermissionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import net.sf.json.JSON;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;
import net.sf.json.xml.XMLSerializer;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * Handles every path ending in "collection", so the relative mappings below ("/{lcid}", "/form",
 * "/graphics") hang off it, while redirects are written against "/e/collection/...".
 */
@Controller
@RequestMapping(value = "**/collection")
public class CollectionEditor {
	/**
	 * Source of the collection cache, schemas, templates, repository and exporter used by every
	 * handler; assigned only through setInscribe.
	 */
	protected Editor inscribe;
	/**
	 * One view name is used both for a single collection's page and for the new-collection form;
	 * the model flags ("isCreateNew", "collName") tell them apart.
	 */
	protected String view;
	/**
	 * File names are appended to this path by plain string concatenation, so it needs a trailing
	 * separator. Without one, "/data/g" + "logo.png" becomes "/data/glogo.png", and
	 * isInGraphicDirectory rejects that file.
	 */
	protected String graphicDirectoryPath;
	/**
	 * Public URL prefix; a graphic's URL is this value + "/" + file name.
	 */
	protected String graphicUrlBasePath;
	/**
	 * Created in setInscribe from the editor; it stays null until that setter has run.
	 */
	protected ControllerHelper controllerHelper = null;
	protected PermissionSetupRequester permissionSetupRequester;
	private static final Logger log = Logger.getLogger(CollectionEditor.class);
	/**
	 * Caps the media-count polling in refreshIndex: at most 101 queries with 100 waits of 3
	 * seconds between them, about 300 seconds in all.
	 */
	private static final int MAX_RETRY = 100;
	/**
	 * Batch size passed to addToLunaIndex when refreshIndex rebuilds the index.
	 */
	private static final int BATCH_SIZE = 500;
	
	/**
	 * Used by doUpload to build the "already exists" message, always looked up in Locale.US.
	 */
	private MessageSource messageSource;

	/**
	 * Decides where a user lands. An empty list, for a user who may create collections, goes to
	 * the form. The session's current collection, if it is still listed, is reopened. A
	 * schema-editor request opens the first collection. Otherwise the list view is shown.
	 */
	@RequestMapping(value = "/collections", method = RequestMethod.GET)
	protected ModelAndView getCollections(HttpServletRequest request, HttpServletResponse response) throws Exception {
		List<Collection> collectionCache = inscribe.getCollectionCache();
		List<Collection> collectionList = null;
		// The flag counts only when the parameter is present and non-empty; Boolean.parseBoolean
		// gives true only for "true" in any letter case, so "yes" or "1" count as false.
		String isSchemaEditorRequest = request.getParameter(ParameterManager.ParamNames.schemaEditor.toString());
		boolean schemaEditorRequest = false;
		if (isSchemaEditorRequest != null && !isSchemaEditorRequest.isEmpty()) {
			schemaEditorRequest = Boolean.parseBoolean(isSchemaEditorRequest);
		}

		// May be null when no collection is in the session; equalsIgnoreCase(null) is false, so
		// the lookup below then finds nothing.
		String lcid = SessionManager.getCurrentCollection(request);
		boolean isValidCollection = false;

		Subject subject = SecurityUtils.getSubject();
		boolean isSuperAdmin = subject.hasRole(PermissionManager.getRoleSuperAdmin());

		// The cache copy leaves out the reserved "DEFAULT~0~0" collection, which exists only to
		// supply base settings such as the repository base path in createCollection.
		if ((collectionCache != null) && (!collectionCache.isEmpty())) {
			collectionList = new ArrayList<Collection>();
			Iterator<Collection> iter = collectionCache.iterator();

			while (iter.hasNext()) {
				Collection col = iter.next();
				if (!col.getCollectionIdString().equals("DEFAULT~0~0")) {
					collectionList.add(col);
				}
			}
		}

		// A user without create rights and with no collections does not take this branch; they
		// reach the list view with an empty list.
		if (((collectionList == null) || collectionList.size() == 0)
				&& (isSuperAdmin || subject.isPermitted("create:collection"))) {
			// collection list has zero length. No collections exist yet
			return new ModelAndView("redirect:/e/collection/form");
		} else {
			// Guarantees a non-null list for the loop and the view, even when the cache was null
			// or empty.
			if (collectionList == null) {
				collectionList = new ArrayList<Collection>();
			}
			// Matching here ignores letter case, whereas getCollection matches the id exactly.
			for (Collection col : collectionList) {
				if (col.getCollectionIdString().equalsIgnoreCase(lcid)) {
					isValidCollection = true;
					break;
				}
			}

			if (isValidCollection) {
				return new ModelAndView("redirect:/e/collection/" + lcid);
			} else {
				// Requires at least one entry, so get(0) cannot fail.
				if (schemaEditorRequest && collectionList.size() > 0) {
					return new ModelAndView("redirect:/e/collection/"
							+ collectionList.get(0).getId().toString());
				}

				ModelAndView collectionListView = new ModelAndView(
						"schema/collectionList");
				collectionListView.addObject("collectionList", collectionList);
				collectionListView.addObject("isCollectionEditor",true);
				return collectionListView;
			}
		}
	}

	/**
	 * Builds the edit page for one collection. A user without collection-manager permission is
	 * sent to the server root when they also lack template-manager permission, or to the template
	 * list when they may create, edit or delete templates. A template manager without any of those
	 * three rights falls through and still gets this page.
	 */
	@RequestMapping(value = "/{lcid}", method = RequestMethod.GET)
	protected ModelAndView getCollection(HttpServletRequest request,
			HttpServletResponse response,
			@PathVariable("lcid") String lcid) throws Exception {
		ModelAndView m = new ModelAndView(view);
		Subject subject = SecurityUtils.getSubject();
		if (!subject.isPermitted(PermissionManager.getLunaCollectionManager())) {
			if(!subject.isPermitted(PermissionManager.getLunaTemplateManager())){
				return new ModelAndView("redirect:http://"+request.getServerName()+ (request.getServerPort() == 80 ? "" : ":"+request.getServerPort()));
			}
			else if(subject.isPermitted("create:template") || subject.isPermitted("edit:template") || subject.isPermitted("delete:template")){
				return new ModelAndView("redirect:/e/template/templates");
			}
		}
		
		// The reserved default collection is never edited here.
		if (lcid.equals("DEFAULT~0~0")) {
			return new ModelAndView("redirect:/e/collection/collections");
		}
		List<Collection> collectionCache = inscribe.getCollectionCache();
		List<Collection> collectionList = null;
		// A null schema means the id is unknown, so the user is sent back to the list.
		Schema collectionSchema = inscribe.getSchema(lcid);
		if (collectionSchema == null) {
			return new ModelAndView("redirect:/e/collection/collections");
		}
		// Maps each listed collection's id string to the XML info taken from its own schema, so
		// every cached collection's schema is loaded on each request.
		HashMap<String, String> collectionInfoMap = new HashMap<String, String>();

		// LinkedHashMap keeps insertion order: the blank "--" choice first, then the media
		// file-name entry, then the template fields in template order. A template field with the
		// same key keeps its first position and takes the new display name.
		HashMap<String, String> fieldMap = new LinkedHashMap<String, String>();
		// add blank field name
		fieldMap.put("", "--");
		fieldMap.put("media"+MediaVo.INDEX_FIELD.FILENAME.toString(),
				WebMessageManager.getMessage(MessageManager.MessageKeys.MEDIA_FIELD_FILENAME_TITLE, request));

		// The template returns an untyped list that is used as a list of field-name strings.
		@SuppressWarnings("unchecked")
		List<String> fieldList = (List) collectionSchema.getTemplate().getFieldList();
		if (fieldList != null) {
			for (String fn : fieldList) {
				fieldMap.put(fn, collectionSchema.getTemplate().getDisplayName(
						fn));
			}
		}

		Collection thisCollection = null;

		// This loop does two jobs: it collects the non-default collections for the side list and
		// finds the requested one by exact id match.
		if ((collectionCache != null) && (!collectionCache.isEmpty())) {
			Iterator<Collection> iter = collectionCache.iterator();
			collectionList = new ArrayList<Collection>();
			while (iter.hasNext()) {
				Collection col = iter.next();
				if (!col.getCollectionIdString().equals("DEFAULT~0~0")) {
					collectionList.add(col);
					if (col.getCollectionIdString().equals(lcid)) {
						thisCollection = col;
					}
					Schema s = inscribe.getSchema(col.getCollectionIdString());
					if (s != null) {
						collectionInfoMap.put(
								col.getCollectionIdString(),
								CollectionTools.getXmlInfo(s.getDocument()));
					}
				}
			}
		}

		// A schema with no matching cache entry is treated like an unknown id.
		if (thisCollection == null) {
			return new ModelAndView("redirect:/e/collection/collections");
		}

		controllerHelper.getCollectionId(request);
		String collectionName = thisCollection.getCollectionName();

		m.addObject("collName", collectionName);
		String pdname = collectionSchema.getTemplate().getPrimaryEntity().getDisplay();
		m.addObject("selectedTemplate", pdname);

		// Dublin Core element names mapped to themselves; the view offers them as targets for OAI
		// field mappings.
		HashMap<String, String> dcFieldMap = new HashMap<String, String>();
		dcFieldMap.put("Title", "Title");
		dcFieldMap.put("Subject", "Subject");
		dcFieldMap.put("Description", "Description");
		dcFieldMap.put("Identifier", "Identifier");
		dcFieldMap.put("Rights", "Rights");
		dcFieldMap.put("Type", "Type");
		dcFieldMap.put("Creator", "Creator");

		m.addObject(ControllerHelper.params.COLLECTIONS.toString(),collectionList);
		m.addObject("templates", inscribe.listTemplateNames());
		m.addObject("fieldList", fieldMap);
		m.addObject("dcFieldList", dcFieldMap);

		// Get OAI mapping list.
		HashMap<String, ArrayList<String>> oaiMappings = thisCollection.getOaiFieldMap();
		// Source field name to the list of Dublin Core names it feeds, as built by
		// buildOaiMappings.
		m.addObject("oaiMappings", oaiMappings);

		String titleField = thisCollection.getTitleField();
		List<String> whoFields = thisCollection.getWhoFields();
		List<String> whatFields = thisCollection.getWhatFields();
		List<String> whereFields = thisCollection.getWhereFields();
		List<String> whenFields = thisCollection.getWhenFields();

		List<String> summaryFields = thisCollection.getSummaryFields();
		m.addObject("titleField", titleField);
		m.addObject("whoFields", whoFields);
		m.addObject("whatFields", whatFields);
		m.addObject("whereFields", whereFields);
		m.addObject("whenFields", whenFields);
		m.addObject("summaryFields", summaryFields);

		String introductionText = thisCollection.getShortDescription();
		String headerGraphicUrl = thisCollection.getHeaderGraphicUrl();
		String theme = thisCollection.getTheme();
		List<String> thumbFields = thisCollection.getThumbFields();
		List<String> sortFields = thisCollection.getSortFields();
		String canonicalServerAddress = thisCollection.getCanonicalServerAddress();
		String buyButtonBaseUrl = thisCollection.getBuyButtonBaseUrl();
		Map<String, String> buyButtonParams = thisCollection.getBuyButtonParamMap();
		

		m.addObject("introductionText", introductionText);
		m.addObject("headerGraphicUrl", headerGraphicUrl);
		m.addObject("theme", theme);
		m.addObject("thumbFields", thumbFields);
		m.addObject("sortFields", sortFields);
		m.addObject("canonicalServerAddress", canonicalServerAddress);
		
		m.addObject("buyButtonBaseUrl",buyButtonBaseUrl);
		m.addObject("buyButtonParams",buyButtonParams);
		
		// These getters return primitives, so no null check is needed before the values go into
		// the model.
		boolean isUserDefinedFieldsDisplayed = thisCollection.getIsUserDefinedFieldsDisplayed(); // primitives
		boolean isExifDisplayed = thisCollection.getIsExifDisplayed();
		boolean isIptcDisplayed = thisCollection.getIsIptcDisplayed();
		boolean isXmpDisplayed = thisCollection.getIsXmpDisplayed();

		boolean isUserDefinedFieldsSearchable = thisCollection.getIsUserDefinedFieldsSearchable();
		boolean isExifSearchable = thisCollection.getIsExifSearchable();
		boolean isIptcSearchable = thisCollection.getIsIptcSearchable();
		boolean isXmpSearchable = thisCollection.getIsXmpSearchable();

		m.addObject("isUserDefinedFieldsDisplayed", isUserDefinedFieldsDisplayed);
		m.addObject("isExifDisplayed", isExifDisplayed);
		m.addObject("isIptcDisplayed", isIptcDisplayed);
		m.addObject("isXmpDisplayed", isXmpDisplayed);

		m.addObject("isUserDefinedFieldsSearchable", isUserDefinedFieldsSearchable);
		m.addObject("isExifSearchable", isExifSearchable);
		m.addObject("isIptcSearchable", isIptcSearchable);
		m.addObject("isXmpSearchable", isXmpSearchable);

		// The same id goes into the model under two names, so views can use either one.
		m.addObject("lcid", lcid);
		m.addObject("lunaCollectionId", lcid);
		m.addObject("collectionInfoMap", collectionInfoMap);
		m.addObject("isCollectionEditor", true);

		return m;
	}

	/**
	 * Saves the edit form. A user without per-collection edit permission is redirected back
	 * unchanged. On a valid form, the submitted values are applied to the cached collection and
	 * persisted. The schema is then regenerated with the current template and written, the cache
	 * is refreshed, and the collection is exported.
	 */
	@RequestMapping(value = "/{lcid}", method = RequestMethod.POST)
	protected ModelAndView editCollection(
			@Valid @ModelAttribute("collection") Collection editedColl,
			BindingResult result,
			@RequestParam("oaiFieldMappings") List<String> oaiFieldMappings,
			@RequestParam("buyLinkParamName") List<String> buyLinkParamName,
			@RequestParam("buyLinkParamSrcField") List<String> buyLinkParamSrcField,
			@PathVariable("lcid") String lcid, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Subject subject = SecurityUtils.getSubject();
		Object username = subject.getPrincipal();
		if (!subject.isPermitted("edit:collection:" + lcid)) {
			ModelAndView m = new ModelAndView("redirect:/e/collection/" + lcid);
			return m;
		}
		if (result.hasErrors()) {
			// Only FieldError messages are collected; global errors are dropped. Two field errors
			// "a" and "b" give "<ul><li>a</li><li>b</li></ul>", which is URL-encoded into the
			// redirect.
			String errorMsgs = "<ul>";
			for (ObjectError oe : result.getAllErrors()) {
				if (oe instanceof FieldError) {
					errorMsgs += "<li>"
							+ ((FieldError) oe).getDefaultMessage() + "</li>";
				}
			}
			errorMsgs += "</ul>";
			response.sendRedirect("/editor/e/collection/form?errorMsg="
					+ URLEncoder.encode(errorMsgs, "UTF-8"));
			// The response was already redirected through sendRedirect, so null tells Spring not
			// to render a view.
			return null;
		} else {

			Collection thisCollection = getCollectionById(lcid);
			log.info("Updating collection: " + thisCollection.getCollectionName() + " id: " + thisCollection.getId());

			// Submitted values reach the cached instance through copyTo, and every later step
			// works on thisCollection, not on the bound form object.
			editedColl.copyTo(thisCollection);
			Map<String, String> buyButtonParamMap = buildBuyLinkParams(buyLinkParamName, buyLinkParamSrcField);
			thisCollection.setBuyButtonParamMap(buyButtonParamMap);

			List<String> thumbFields = thisCollection.getThumbFields();
			List<String> summaryFields = thisCollection.getSummaryFields();
			List<String> sortFields = thisCollection.getSortFields();

			// removeAll drops every empty string and every null. For example ["title", "", null,
			// "date"] becomes ["title", "date"]. The lists are changed in place, so they must be
			// modifiable.
			thumbFields.removeAll(Arrays.asList("", null));
			summaryFields.removeAll(Arrays.asList("", null));
			sortFields.removeAll(Arrays.asList("", null));
			
			thisCollection.setThumbFields(thumbFields);
			thisCollection.setSummaryFields(summaryFields);
			thisCollection.setSortFields(sortFields);
			// A failure while building the OAI map is only logged, and the save goes on.
			try {
				HashMap<String, ArrayList<String>> oaiFm = buildOaiMappings(oaiFieldMappings);
				thisCollection.setOaiFieldMap(oaiFm);
			} catch (Exception e) {
				log.error("Unable to set OAI mappings.");
				e.printStackTrace();
			}
			// Persistence happens before the schema rewrite, so a failure further down leaves the
			// collection saved with its old schema file.
			CollectionService.updateCollection(thisCollection);

			// The stored schema is read before it is overwritten, so that its creator and created
			// date can be carried over to the regenerated one.
			Schema collectionSchema = inscribe.getSchema(lcid);

			String savedCreator = CollectionTools.getCreator(collectionSchema
					.getDocument());
			String savedCreatedDate = CollectionTools
					.getCreatedDate(collectionSchema.getDocument());

			Template currentTemplate = collectionSchema.getTemplate();

			// The regenerated schema combines the updated collection with the unchanged current
			// template.
			Schema updatedCollectionSchema = new Schema(thisCollection,
					currentTemplate);
			CollectionTools.setSchemaCreator(
					updatedCollectionSchema.getDocument(), savedCreator);
			CollectionTools.setSchemaModBy(
					updatedCollectionSchema.getDocument(), username.toString());
			CollectionTools.setSchemaCreatedDate(
					updatedCollectionSchema.getDocument(), savedCreatedDate);
			inscribe.getRepository().writeCollectionSchema(
					thisCollection.getId(), updatedCollectionSchema);

			// The cache is updated last, after persistence and the schema write.
			inscribe.updateCollectionCache(thisCollection);

			// update collection in Luna Viewer
			// collection name is updated at the same time
			MediaCollectionExporter mce = inscribe.getMediaCollectionExporter();
			// The field title message is passed in for the media file-name field of the exported
			// collection.
			MediaCollection mc = CollectionMapper.createMediaCollection(
					thisCollection, currentTemplate,
					WebMessageManager.getMessage(MessageManager.MessageKeys.MEDIA_FIELD_FILENAME_TITLE,
							request));
			// Because of &&, login is attempted only when a mapping exists. The else branch logs
			// the login message both when the mapping is null and when login fails.
			if (mc != null && mce.login()) {
				mce.export(mc);
				try {
					// A failure while clearing the cached authorization is logged at debug level
					// only and does not change the redirect.
					LunaSecurityUtils.clearAllCachedAuthorizationInfo();
				} catch (Exception e) {
					log.debug("Error in clearing security cache!");
					e.printStackTrace();
				}
			} else {
				log.error("Failed logging in. Could not export collection to Luna viewer. Check username or password.");
			}
		}
		ModelAndView m = new ModelAndView("redirect:/e/collection/" + lcid);
		return m;
	}
	
	/**
	 * Returns the whole schema of the collection as JSON, not only its template. It needs the
	 * super-admin role or edit or read permission on that collection, and otherwise throws.
	 */
	@RequestMapping(value="/json/{lcid}", method=RequestMethod.GET)
	@ResponseBody
	protected String getTemplate(@PathVariable("lcid") String lcid,  HttpServletRequest request, HttpServletResponse response ) throws Exception{
		Subject subject = SecurityUtils.getSubject();		
		if (!subject.hasRole(PermissionManager.getRoleSuperAdmin()) && !subject.isPermitted("edit:collection:" + lcid)
				&& !subject.isPermitted("read:collection:" + lcid)) {
			throw new Exception("User does not have permission");
		}
		Schema collectionSchema = inscribe.getSchema(lcid);
		return collectionSchema.toJSON();
	}

	/**
	 * Builds the new-collection form. The side list shows only non-default collections the user
	 * may edit or read, and super admins see all of them.
	 */
	@RequestMapping(value = "/form", method = RequestMethod.GET)
	protected ModelAndView getCollectionForm(HttpServletRequest request) {

		ModelAndView m = new ModelAndView(view);

		// Carries the HTML error list that the create and edit handlers put into the redirect URL.
		String errorMsg = request.getParameter("errorMsg");
		if (errorMsg != null) {
			m.addObject("errorMsg", errorMsg);
		}

		List<Collection> collectionCache = inscribe.getCollectionCache();
		List<Collection> collectionList = null;
		if ((collectionCache != null) && (!collectionCache.isEmpty())) {

			collectionList = new ArrayList<Collection>();
			Subject subject = SecurityUtils.getSubject();
			boolean isSuperAdmin = subject
					.hasRole(PermissionManager.getRoleSuperAdmin());
			Iterator<Collection> iter = collectionCache.iterator();
			while (iter.hasNext()) {
				Collection col = iter.next();
				// Permission strings use the collection's getId() here, while the other handlers
				// build them from the lcid path value.
				if (!col.getCollectionIdString().equals(
						"DEFAULT~0~0")
						&& (isSuperAdmin
								|| subject.isPermitted("edit:collection:"
										+ col.getId().toString()) || subject
									.isPermitted("read:collection:"
											+ col.getId().toString()))) {
					collectionList.add(col);
				}
			}
		}

		HashMap<String, String> dcFieldMap = new HashMap<String, String>();
		dcFieldMap.put("Title", "Title");
		dcFieldMap.put("Subject", "Subject");
		dcFieldMap.put("Description", "Description");
		dcFieldMap.put("Identifier", "Identifier");
		dcFieldMap.put("Rights", "Rights");
		dcFieldMap.put("Type", "Type");
		dcFieldMap.put("Creator", "Creator");

		// The collections attribute is left out entirely when nothing is visible, rather than set
		// to an empty list.
		if (collectionList != null && collectionList.size() > 0) {
			m.addObject(ControllerHelper.params.COLLECTIONS.toString(),collectionList);
		}
		m.addObject("templates", inscribe.listTemplateNames());
		m.addObject("dcFieldList", dcFieldMap);
		m.addObject("isCollectionEditor", true);
		m.addObject("isCreateNew", true);

		return m;
	}

	/**
	 * Creates a collection. The steps are: check permission and validation, reject a duplicate
	 * name, allocate a new id, build the collection on the default collection's repository base
	 * path, clean its lists and mappings, and check the template. It is then persisted, its
	 * repository is initialized, the cache and session are updated, and it is exported, set up for
	 * permissions and added to the session's viewer entity.
	 */
	@RequestMapping(value = "/new/creation", method = RequestMethod.POST)
	protected ModelAndView createCollection(
			@Valid @ModelAttribute("collection") Collection newColl,
			BindingResult result,
			@RequestParam("oaiFieldMappings") List<String> oaiFieldMappings,
			@RequestParam("buyLinkParamName") List<String> buyLinkParamName,
			@RequestParam("buyLinkParamSrcField") List<String> buyLinkParamSrcField,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Subject subject = SecurityUtils.getSubject();
		Object username = subject.getPrincipal();
		// Creation needs the global create:collection permission, not a per-collection one.
		if (!subject.isPermitted("create:collection")) {
			ModelAndView m = new ModelAndView("redirect:"
					+ request.getServletPath() + "/collection/collections");
			return m;
		}
		if (result.hasErrors()) {
			String errorMsgs = "<ul>";
			for (ObjectError oe : result.getAllErrors()) {
				if (oe instanceof FieldError) {
					errorMsgs += "<li>"
							+ ((FieldError) oe).getDefaultMessage() + "</li>";
				}
			}
			errorMsgs += "</ul>";
			response.sendRedirect("/editor/e/collection/form?errorMsg="
					+ URLEncoder.encode(errorMsgs, "UTF-8"));
			return null;

		} else {
			// Add validation of collectionName uniqueness.
			List<Collection> collectionCache = inscribe.getCollectionCache();
			// Checks the unsanitized submitted name against every cached name, the default
			// collection included, with case-sensitive equals.
			Iterator<Collection> i = collectionCache.iterator();
			boolean collectionNameExists = false;
			while (i.hasNext()) {
				Collection col = i.next();
				if (newColl.getCollectionName().equals(col.getCollectionName())) {
					collectionNameExists = true;
					break;
				}
			}

			if (collectionNameExists) {
				String errorMsgs = "<ul>";
				errorMsgs += WebMessageManager.getMessage(
						MessageManager.MessageKeys.ERROR_COLLECTION_NAME_EXISTS, request);
				errorMsgs += "</ul>";
				response.sendRedirect("/editor/e/collection/form?errorMsg="
						+ URLEncoder.encode(errorMsgs, "UTF-8"));
				return null;
			}

			// The institution id comes from the message bundle; together with all existing
			// repository paths it determines the next free collection id.
			String institutionId = WebMessageManager.getMessage(MessageManager.MessageKeys.LIBRARY_INSTITUTION_ID, request);
			LunaCollectionId newId = CollectionTools.getNextAvailableLunaCollectionId(	institutionId, inscribe.getRepository().getAllCollectionRepositoryPath());

			// Get base properties from DEFAULT~0~0
			Collection defaultCollection = CollectionService.getCollectionByLunaCollectionId("DEFAULT~0~0");
			String defaultRepositoryBasePath = defaultCollection.getRepositoryBasePath();
			Collection newCollection = new Collection(newId, "",
					defaultRepositoryBasePath);
			newColl.copyTo(newCollection);
			
			// Runs after copyTo, so the sanitized name replaces the one copied from the form.
			newCollection.setCollectionName(UrlUtils.sanitize(newColl.getCollectionName()));

			Map<String, String> buyButtonParamMap = buildBuyLinkParams(buyLinkParamName, buyLinkParamSrcField);
			newCollection.setBuyButtonParamMap(buyButtonParamMap);
			
			List<String> thumbFields = newCollection.getThumbFields();
			List<String> summaryFields = newCollection.getSummaryFields();
			List<String> sortFields = newCollection.getSortFields();

			// Same cleanup as in editCollection: all "" and null entries are removed from each
			// list in place.
			thumbFields.removeAll(Arrays.asList("", null));
			summaryFields.removeAll(Arrays.asList("", null));
			sortFields.removeAll(Arrays.asList("", null));

			newCollection.setThumbFields(thumbFields);
			newCollection.setSummaryFields(summaryFields);
			newCollection.setSortFields(sortFields);

			try {
				HashMap<String, ArrayList<String>> oaiFm = buildOaiMappings(oaiFieldMappings);
				newCollection.setOaiFieldMap(oaiFm);
			} catch (Exception e) {
				log.error("Unable to set OAI mappings.");
				e.printStackTrace();
			}
			// The template is checked only after the in-memory setup. A missing template leads to
			// an error redirect before anything has been persisted.
			Template t = inscribe.getTemplate(newCollection.getTemplateName());
			if (t == null) {
				String errorMsgs = "<ul>";
				errorMsgs += WebMessageManager.getMessage(
						MessageManager.MessageKeys.ERROR_INVALID_TEMPLATE, request);
				errorMsgs += "</ul>";
				response.sendRedirect("/editor/e/collection/form?errorMsg="
						+ URLEncoder.encode(errorMsgs, "UTF-8"));
				return null;
			}
			// The creator and modifier of the new schema are both set to the current principal's
			// string form.
			CollectionService.createNewCollection(newCollection);
			Schema collectionSchema = new Schema(newCollection, t);
			CollectionTools.setSchemaCreator(collectionSchema.getDocument(),username.toString());
			CollectionTools.setSchemaModBy(collectionSchema.getDocument(),username.toString());
			// Any failure in repository setup or in the cache and session updates leads to a
			// generic error redirect; the createNewCollection call above is not undone in this
			// method.
			try {
				inscribe.getRepository().initialize(newCollection, collectionSchema);
				inscribe.addToCollectionCache(newCollection);

				// The session list may be absent, so a new one is created and stored back.
				List<Collection> collectionList = SessionManager.getCollectionsInContext(request);

				if (collectionList == null) {
					collectionList = new ArrayList<Collection>();
				}
				collectionList.add(newCollection);
				SessionManager.setCollectionsInContext(request,collectionList);

			} catch (Exception e) {

				// The stack trace goes to standard error, and the user sees only the generic
				// message.
				e.printStackTrace();
				String errorMsgs = "<ul>";
				errorMsgs += WebMessageManager.getMessage(MessageManager.MessageKeys.ERROR_UNEXPECTED_ERROR, request);
				errorMsgs += "</ul>";
				response.sendRedirect("/editor/e/collection/form?errorMsg="+ URLEncoder.encode(errorMsgs, "UTF-8"));
				return null;
			}

			// generate new collection in Luna Viewer
			MediaCollectionExporter mce = inscribe.getMediaCollectionExporter();
			// A null mapping skips both the export and the permission setup below.
			MediaCollection mc = CollectionMapper.createMediaCollection( newCollection, t, WebMessageManager.getMessage(MessageManager.MessageKeys.MEDIA_FIELD_FILENAME_TITLE,request));

			if (mc != null) {
				if (mce.login()) {
					mce.export(mc);
				} else {
					log.error("Failed logging in. Could not export collection to Luna viewer. Check username or password.");
				}
			}
			
			// set up permissions for the newly created collection in WebAdmin
			if (mc != null) {
				// The new collection's permissions are requested for the current user's username.
				if (permissionSetupRequester.login()) {
					User user = controllerHelper.getUser(request);
					permissionSetupRequester.requestPermissionSetup(mc, user.getUsername());
				} else {
					log.error("Failed logging in. Could not set up permission in WebAdmin. Check username or password.");
				}
			}
			
			// update viewer entity
			Authenticable u = SessionManager.getLunaViewerAuthenticatedEntity(request);
			// When a viewer entity is in the session, the new collection is appended to its
			// collection list and the entity is stored back in the session.
			if (u != null){
				ArrayList<MediaCollection> mcs = u.getMediaCollections();
				if (mcs == null){
					mcs = new ArrayList<MediaCollection>();
				}
				mcs.add(mc);
				u.setMediaCollections(mcs);
				SessionManager.setLunaViewerAuthenticatedEntity(request, u);
			}

			ModelAndView m = new ModelAndView(
					"redirect:/e/collection/" + newId.toString());
			return m;
		}
	}
	
	/**
	 * Returns a JSON object of field name to display name for a named template, plus the media
	 * file-name entry.
	 */
	@RequestMapping(value="/fields/{templateName}", method=RequestMethod.GET)
	@ResponseBody
	protected String getTemplateFields(@PathVariable("templateName") String templateName, HttpServletRequest request, HttpServletResponse response ) throws Exception{
		WebMessageManager.getMessage(MessageManager.MessageKeys.LIBRARY_INSTITUTION_ID, request);
		JSONObject fieldMap = new JSONObject();
		Template t = inscribe.getTemplate(templateName);
		// accumulateAll copies every entry of the template's display map into the JSON object.
		fieldMap.accumulateAll(t.getFieldDisplayMap());
		// With json-lib, accumulate on a key that already exists turns its value into an array, so
		// a template field with this exact name would hold both titles.
		fieldMap.accumulate("media"+MediaVo.INDEX_FIELD.FILENAME.toString(),	WebMessageManager.getMessage(MessageManager.MessageKeys.MEDIA_FIELD_FILENAME_TITLE, request));
		return fieldMap.toString();
	}

	/**
	 * Saves uploaded header images into the graphic directory and replies with a JSON list, one
	 * entry per accepted file: either a "path" URL or an "error" with "icon_class". A request that
	 * is not multipart gets a rendering of null instead.
	 */
	@RequestMapping(value = "/graphics/{lcid}", method = RequestMethod.POST)
	public Object doUpload(@PathVariable("lcid") String lcid,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		String institutionId = WebMessageManager.getMessage(
				MessageManager.MessageKeys.LIBRARY_INSTITUTION_ID, request);

		Subject subject = SecurityUtils.getSubject();
		if (!subject.isPermitted("edit:collection:" + lcid)) {
			throw new Exception("User does not have permission");
		}

		// Commons FileUpload checks for a POST with multipart content.
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		if (isMultipart) {
			// The cast relies on a Spring multipart resolver having wrapped the request.
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;

			MultiValueMap<String, MultipartFile> map = multipartRequest
					.getMultiFileMap();

			List<Map<String, Object>> jsonObjects = new ArrayList<Map<String, Object>>();

			if (map != null) {
				Iterator iter = map.keySet().iterator();
				while (iter.hasNext()) {
					String str = (String) iter.next();
					List<MultipartFile> fileList = map.get(str);
					for (MultipartFile mpf : fileList) {
						// The extension check ignores case, so "Logo.PNG" passes; other files are
						// skipped without an entry in the result.
						if (StringUtils.endsWithIgnoreCase(mpf.getOriginalFilename(),
								".jpg") || (StringUtils.endsWithIgnoreCase(mpf.getOriginalFilename(), ".jpeg"))
								|| (StringUtils.endsWithIgnoreCase(mpf.getOriginalFilename(), ".gif"))
								|| (StringUtils.endsWithIgnoreCase(mpf.getOriginalFilename(), ".png"))) {

							Map<String, Object> uploadResult = new HashMap<String, Object>();
							// The client's original file name becomes the stored name, appended
							// directly to the directory path.
							File localFile = new File(this.graphicDirectoryPath
									+ mpf.getOriginalFilename());
							// A name that resolves outside the directory, such as "../x.png" or
							// "sub/x.png", is skipped with no entry in the result.
							if (!isInGraphicDirectory(localFile)) {
								continue;
							}
							// Existing files are never overwritten; the client gets an error entry
							// naming the file.
							if (localFile.exists()) {// avoid duplicated names
								uploadResult.put("icon_class", "licon-error");
								uploadResult.put("error", mpf.getOriginalFilename() + " " +
								          messageSource.getMessage("collectionEditor.header.graphic.already.exists", null, Locale.US));
								
								jsonObjects.add(uploadResult);
								continue;

							}
							// The uploaded bytes are written in one call, and the file name is
							// kept as it was sent.
							OutputStream out = new FileOutputStream(localFile);
							out.write(mpf.getBytes());
							out.close();

							// For example, with base "/graphics" and file "logo.png" the entry is
							// "/graphics/logo.png".
							uploadResult.put("path", this.graphicUrlBasePath
									+ "/" + mpf.getOriginalFilename());
							jsonObjects.add(uploadResult);

						}
					}

				}

			}
			// The list is empty when no file passed the filters.
			return JsonView2.Render(jsonObjects, request, response);
		}
		return JsonView2.Render(null, request, response);
	}

	/**
	 * Replaces a collection's template with the JSON sent in the "value" parameter. The JSON is
	 * turned into XML, then rebuilt into a full template document that is normalized, renamed and
	 * ordered. Duplicate entity or field names are rejected. Otherwise the schema is written with
	 * the creator and created date carried over, the collection is exported, and the new schema is
	 * returned as JSON.
	 */
	@RequestMapping(value = "/json/{lcid}", method = RequestMethod.POST)
	@ResponseBody
	protected String editCollectionTemplate(
			@PathVariable("lcid") String lcid, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Subject subject = SecurityUtils.getSubject();
		Object username = subject.getPrincipal();
		boolean isSuperAdmin = subject.hasRole(PermissionManager
				.getRoleSuperAdmin());
		if ((!isSuperAdmin)
				&& (!subject.isPermitted("edit:collection:" + lcid))) {
			throw new Exception("User does not have permission");
		}

		Collection thisCollection = getCollectionById(lcid);

		// get updated template from user 
		String data = request.getParameter("value");
		// json-lib parses the parameter into a JSON object or array.
		JSON json = JSONSerializer.toJSON(data);

		// use the new data to update template
		XMLSerializer xmlSerializer = new XMLSerializer();
		// The root element is "entities" and array items become "_e" elements, which are renamed
		// to "entity" further down; type hints are off, so no type attributes appear in the XML.
		xmlSerializer.setRootName("entities");
		xmlSerializer.setElementName("_e");
		xmlSerializer.setTypeHintsCompatibility(false);
		xmlSerializer.setTypeHintsEnabled(false);
		
		String xml = xmlSerializer.write(json);
		// dom4j parses the serializer's output so that XPath can find the entities element.
		Document updatedXml = DocumentHelper.parseText(xml);

		// clone gives a detached copy of the entities element, which can then be placed into the
		// new template document.
		Node updatedEntities = (Node) (updatedXml
				.selectSingleNode("//descendant-or-self::entities"))
				.clone();

		Document newTmplDoc;
		// Wraps the edited entities in a complete template document.
		newTmplDoc = CollectionTools
				.getFullTemplateDoc((Element) updatedEntities);
		
		// The entities element is looked up again for each step, so every step works on the
		// current document.
		XmlUtil.normalize((Element) newTmplDoc.selectSingleNode("//descendant-or-self::entities"));
		XmlUtil.renameElements((Element) newTmplDoc.selectSingleNode("//descendant-or-self::entities"), "_e", "entity");
		XmlUtil.orderElements((Element)newTmplDoc.selectSingleNode("//descendant-or-self::entities"));
		List<String> entityList = XmlUtil.getEntityList((Element)newTmplDoc.selectSingleNode("//descendant-or-self::entities"));
		List<String> fieldList = XmlUtil.getFieldList((Element)newTmplDoc.selectSingleNode("//descendant-or-self::entities"));
		// Duplicates show up as a set smaller than its list; for example fields [a, b, a] give a
		// set of size 2 against a list of size 3.
		Set<String> entitySet = new HashSet<String>(entityList);
		Set<String> fieldSet = new HashSet<String>(fieldList);
		// On a duplicate, the client gets status 304 and the stored template as JSON, and nothing
		// is written.
		if(entitySet.size()<entityList.size()){
			// there are duplicated entity names, return the original template
			response.setStatus(304);
			// This returns the template's JSON, while a successful save returns the whole schema's
			// JSON.
			Template t = inscribe.getSchema(lcid).getTemplate();
			return t.toJSON();
		}
		if(fieldSet.size()<fieldList.size()){
			// there are duplicated field names, return the original template
			response.setStatus(304);
			Template t = inscribe.getSchema(lcid).getTemplate();
			return t.toJSON();
		}

		String debug3 = BaseXMLDoc.prettyPrintXML(newTmplDoc);
		log.debug(debug3);

		// Creator and created date are read from the stored schema before it is replaced.
		Schema collectionSchema = inscribe.getSchema(lcid);
		String savedCreator = CollectionTools.getCreator(collectionSchema
				.getDocument());	
		String savedCreatedDate = CollectionTools
				.getCreatedDate(collectionSchema.getDocument());

		// The edited document becomes the template of the rebuilt schema.
		Template t = new Template(newTmplDoc);

			// Unlike editCollection, this method does not call updateCollectionCache.
			Schema updatedCollectionSchema = new Schema(thisCollection, t);
			CollectionTools.setSchemaCreator(
					updatedCollectionSchema.getDocument(), savedCreator);
			CollectionTools.setSchemaModBy(
					updatedCollectionSchema.getDocument(), username.toString());
			CollectionTools.setSchemaCreatedDate(
					updatedCollectionSchema.getDocument(), savedCreatedDate);
			inscribe.getRepository().writeCollectionSchema(
					thisCollection.getId(), updatedCollectionSchema);

			MediaCollectionExporter mce = inscribe.getMediaCollectionExporter();
			MediaCollection mc = CollectionMapper.createMediaCollection(
					thisCollection, updatedCollectionSchema.getTemplate(),
					WebMessageManager.getMessage(MessageManager.MessageKeys.MEDIA_FIELD_FILENAME_TITLE,
							request));

			// As in editCollection, the else branch also runs when the mapping is null.
			if (mc != null && mce.login()) {
				mce.export(mc);
				try {
					LunaSecurityUtils.clearAllCachedAuthorizationInfo();
				} catch (Exception e) {
					log.debug("Error in clearing security cache!");
					e.printStackTrace();
				}
			} else {
				log.error("Failed logging in. Could not export collection to Luna viewer. Check username or password.");
			}

			// The response is the new schema's JSON, built from the edited template.
			return updatedCollectionSchema.toJSON();
	}

	/**
	 * Deletes a collection and replies with JSON naming where the client should go next: the first
	 * remaining collection, or the form when none remain. It needs the global delete:collection
	 * permission; without it the reply points to the collection list and nothing is deleted.
	 */
	@RequestMapping(value = "/{lcid}", method = RequestMethod.DELETE)
	protected ModelAndView deleteCollection(
			@PathVariable("lcid") String lcid, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Subject subject = SecurityUtils.getSubject();

		if (!subject.isPermitted("delete:collection")) {
			return JsonView2.Render("/editor/e/collection/collections", request, response);
		}

		List<Collection> collectionCache = inscribe.getCollectionCache();
		List<Collection> collectionList = null;
		Collection thisCollection = null;
		// One pass finds the target by exact id and collects the other non-default collections,
		// which later decide the next URL.
		if ((collectionCache != null) && (!collectionCache.isEmpty())) {
			collectionList = new ArrayList<Collection>();
			Iterator<Collection> iter = collectionCache.iterator();
			while (iter.hasNext()) {
				Collection col = iter.next();
				if (col.getCollectionIdString().equals(lcid)) {
					thisCollection = col;
				} else if (!col.getCollectionIdString().equals(
						"DEFAULT~0~0")) {
					collectionList.add(col);
				}
			}
		}
		// An unknown id deletes nothing but still picks the next URL from the remaining
		// collections.
		if (thisCollection != null) {
			CollectionService.deleteCollection(thisCollection);
			inscribe.removeFromCollectionCache(thisCollection); // remove this
																// collection
																// from
																// collection
																// cache

			MediaCollectionExporter mce = inscribe.getMediaCollectionExporter();
			// The collection is removed from the viewer by its id string.
			if (mce.login()) {
				mce.deleteTemplate(thisCollection.getCollectionIdString());
			} else {
				log.error("Failed logging in. Could not delete collection from Luna viewer. Check username or password.");
			}
			// remove permissions of the deleted collection in WebAdmin
			Schema s = inscribe.getSchema(thisCollection.getId());
			// The permission purge is built from the schema looked up after the collection has
			// been deleted and removed from the cache.
			MediaCollection mc = CollectionMapper.createMediaCollection(thisCollection,s.getTemplate(), WebMessageManager.getMessage(MessageManager.MessageKeys.MEDIA_FIELD_FILENAME_TITLE,request));
			if (permissionSetupRequester.login()) {
				permissionSetupRequester.requestPermissionPurge(mc);
			} else {
				log.error("Failed logging in. Could not delete permissions from WebAdmin. Check username or password.");
			}
		}

		// With no collection left, the client is sent to the creation form.
		if ((collectionList == null) || collectionList.size() == 0) {
			return JsonView2.Render("/editor/e/collection/form", request, response);
		}
		// The reply holds the URL of the first remaining collection in cache order.
		return JsonView2.Render("/editor/e/collection/" + collectionList.get(0).getId().toString() , request,response);
	}
	
	/**
	 * Replies with the URLs of all image files in the graphic directory, as JSON.
	 */
	@RequestMapping(value = "/graphics", method = RequestMethod.GET)
	protected Object getAvailableGraphics(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		return JsonView2.Render(getAvailableGraphics(), request, response);
	}

	/**
	 * Deletes one header graphic and replies with the updated list of graphic URLs. Without edit
	 * permission on the collection, it returns a redirect view to the collection list instead.
	 */
	@RequestMapping(value = "/graphics/{lcid}", method = RequestMethod.DELETE)
	protected Object deleteGraphic(@PathVariable("lcid") String lcid,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String institutionId = WebMessageManager.getMessage(
				MessageManager.MessageKeys.LIBRARY_INSTITUTION_ID, request);

		Subject subject = SecurityUtils.getSubject();
		if (!subject.isPermitted("edit:collection:" + lcid)) {
			ModelAndView m = new ModelAndView("redirect:/e/collection/collections");
			return m;
		}

		// The client sends the graphic's full URL, not a file name.
		String graphicUrl = request.getParameter("graphicUrl");
		// Only the part after the last '/' is used; for example ".../graphics/logo.png" gives
		// "logo.png". A value without '/' gives lastIndexOf -1 + 1 = 0, so the whole string is
		// used.
		String filename = graphicUrl.substring(graphicUrl.lastIndexOf('/') + 1);
		File ft = new File(this.graphicDirectoryPath + filename);
		// The file is deleted only if it exists and its canonical parent is the graphic directory.
		if (ft.exists() && isInGraphicDirectory(ft)) {
			ft.delete();
		}

		return JsonView2.Render(getAvailableGraphics(), request, response);
	}

	/**
	 * Canonical paths resolve "." and ".." segments and symbolic links, and the parent must equal
	 * the directory itself. With directory "/data/g/", the name "../x.png" resolves to parent
	 * "/data" and is rejected, and "sub/x.png" is rejected as well.
	 */
	private boolean isInGraphicDirectory(File file) throws IOException {
		// Both sides are made canonical so that differently written paths to the same directory
		// compare equal.
		File dir = new File(this.graphicDirectoryPath).getCanonicalFile();
		File parent = file.getCanonicalFile().getParentFile();
		return dir.equals(parent);
	}

	/**
	 * Lists the graphic directory and returns the URLs of its .jpg, .jpeg, .gif and .png files,
	 * matched without regard to case, as base + "/" + name.
	 */
	private ArrayList<String> getAvailableGraphics() {
		File dir = new File(this.graphicDirectoryPath);
		// File.list returns null when the path is missing, is not a directory, or cannot be read;
		// the result is then an empty list. The order of the names is not specified.
		String[] children = dir.list();
		ArrayList<String> availableGraphicUrls = new ArrayList<String>();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				if (StringUtils.endsWithIgnoreCase(children[i], ".jpg")
						|| (StringUtils.endsWithIgnoreCase(children[i], ".jpeg"))
						|| (StringUtils.endsWithIgnoreCase(children[i], ".gif"))
						|| (StringUtils.endsWithIgnoreCase(children[i], ".png"))) {
					availableGraphicUrls.add(this.graphicUrlBasePath + "/"
							+ children[i]);
				}
			}
		}
		return availableGraphicUrls;
	}

	/**
	 * Returns null for the reserved default id, so callers cannot get the default collection
	 * through this method.
	 */
	private Collection getCollectionById(String lcid) {
		if ("DEFAULT~0~0".equals(lcid)) {
			return null;
		}

		return inscribe.getCollectionById(lcid);

	}

	/**
	 * Pairs parameter names with source fields by index, up to the shorter list. A row is skipped
	 * when either value is null or empty, and a repeated name keeps its last source field.
	 */
	private Map<String, String> buildBuyLinkParams(
			List<String> buyLinkParamName, List<String> buyLinkParamSrcField) {
		Map<String, String> buyButtonParamMap = new HashMap<String, String>();
		
		//remove rows with blank param name or source field value
		for (int i = 0; i < Math.min(buyLinkParamName.size(), buyLinkParamSrcField.size()); i++) {
			// For example, names ["sku", "", "id"] and fields ["f1", "f2", ""] give {sku=f1}: row
			// 2 has no name and row 3 has no field.
			if (!StringUtils.hasLength(buyLinkParamName.get(i))
					|| !StringUtils.hasLength(buyLinkParamSrcField.get(i))) {
				continue;
			}

			// HashMap does not keep the order of the rows.
			buyButtonParamMap.put(buyLinkParamName.get(i),
					buyLinkParamSrcField.get(i));
		}
		return buyButtonParamMap;
	}

	/**
	 * Turns "source]|#DublinCoreName" strings into a map from source field to the list of Dublin
	 * Core names, in input order. For example ["a]|#Title", "a]|#Subject"] gives {a=[Title,
	 * Subject]}.
	 */
	private HashMap<String, ArrayList<String>> buildOaiMappings(
			List<String> oaiFieldMappings) throws Exception {
		HashMap<String, ArrayList<String>> oaiFm = new HashMap<String, ArrayList<String>>();
		for (int i = 0; i < oaiFieldMappings.size(); i++) {
			try {
			// Spring's StringUtils.split cuts at the first "]|#" only: "a]|#b]|#c" gives ["a",
			// "b]|#c"]. It returns null when the delimiter is missing.
			String[] tokens = StringUtils.split(oaiFieldMappings.get(i),
					"]|#");
			// An entry without the delimiter makes tokens null, and the exception this throws is
			// caught below.
			String srcField = tokens[0];
			String dcFieldString = tokens[1];

			// Entries that share a source field add to one list instead of replacing it.
			ArrayList<String> dcFieldList = oaiFm.get(srcField);

			if (dcFieldList == null) {
				dcFieldList = new ArrayList<String>();
			}
			dcFieldList.add(dcFieldString);
			oaiFm.put(srcField, dcFieldList);
			}
			catch (Exception e){
				// Malformed entries are skipped without any log, so the result holds only the
				// entries that parsed.
				continue;
			}
	
		}

		return oaiFm;
	}
	
	/**
	 * Rebuilds a collection's index. It purges the index, polls the exporter until the media count
	 * reaches 0 or the retry cap is hit, and then adds the collection back in batches of
	 * BATCH_SIZE. If the exporter login fails, the purge has already happened and nothing is added
	 * back here.
	 */
	@RequestMapping(value = "/index", method = RequestMethod.POST)
	protected Object refreshIndex(@RequestParam("lcid") String lcid,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Subject subject = SecurityUtils.getSubject();
		if (!subject.isPermitted("edit:collection:" + lcid)) {
			ModelAndView m = new ModelAndView("redirect:"
					+ request.getServletPath() + "/collection/collections");
			return m;
		}

		// The reserved default collection is never reindexed.
		if (lcid.equals("DEFAULT~0~0")) {
			return new ModelAndView("redirect:/e/collection/collections");
		}
		List<Collection> collectionCache = inscribe.getCollectionCache();
		Collection mc = null;
		// This lookup ignores letter case, unlike getCollection and deleteCollection.
		for (Collection c : collectionCache) {
			if (lcid.equalsIgnoreCase(c.getCollectionIdString())) {
				mc = c;
				break;
			}
		}
		

		// The current user is passed to both the purge and the re-add calls.
		User user = controllerHelper.getUser(request);
		
		// purge collection index
		inscribe.purgeLunaIndex(mc.getId(), user);
		
		MediaCollectionExporter mce = inscribe.getMediaCollectionExporter();
		if (mce.login()) {
			int retry = 0;
			long mediaCount = -1;
			// The count starts at -1, so the loop body always runs at least once.
			do {
				// There is no wait before the first query; every later query comes 3 seconds after
				// the previous one.
				if (retry > 0) {
					//wait for three seconds before querying the media count 
					Thread.sleep(3000);
				}
				retry++;
				// The remaining media count for the collection, as reported through the exporter.
				mediaCount = mce.queryMediaCount(mc.getCollectionIdString());
				// Each query's count is logged at warn level together with its 1-based attempt
				// number.
				if (retry > 0) {
					log.warn("Current media count for [" + mc.getCollectionIdString() + "]: " + mediaCount + " Retry #" + retry );
				}
			} while (retry <= MAX_RETRY && mediaCount != 0);
			// add collection index
			inscribe.addToLunaIndex(mc.getId(), user, BATCH_SIZE);
		}
			
		
		return JsonView2.Render("", request, response);
	}

	/**
	 * Injected by the resource name "inscribe". It also builds a new ControllerHelper around the
	 * editor, so replacing the editor replaces the helper too.
	 */
	@javax.annotation.Resource(name = "inscribe")
	public void setInscribe(Editor editor) {
		this.inscribe = editor;

		this.controllerHelper = new ControllerHelper(this.inscribe);
	}

	/**
	 * The view name, the graphic directory and the graphic URL base come from the
	 * collectionEditor.* properties.
	 */
	@org.springframework.beans.factory.annotation.Value("${collectionEditor.view}")
	public void setView(String view) {
		this.view = view;
	}

	@org.springframework.beans.factory.annotation.Value("${collectionEditor.graphicDirectoryPath}")
	public void setGraphicDirectoryPath(String path) {
		this.graphicDirectoryPath = path;
	}

	@org.springframework.beans.factory.annotation.Value("${collectionEditor.graphicUrlBasePath}")
	public void setGraphicUrlBasePath(String graphicUrlBasePath) {
		this.graphicUrlBasePath = graphicUrlBasePath;
	}
	
	/**
	 * Provides the permission setup and purge requests used by createCollection and
	 * deleteCollection.
	 */
	@Autowired
	public void setPermissionSetupRequester(PermissionSetupRequester permissionSetupRequester) {
		this.permissionSetupRequester = permissionSetupRequester;
	}
	
	public MessageSource getMessageSource() {
		return messageSource;
	}

	/**
	 * Used only for the duplicate-file message in doUpload.
	 */
	@Autowired
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}

}
