/*
 * Serves the authority editing pages: manage commits or reverts each selected record, or hands off
 * to getMediaEdit for any other action, and getMediaEdit builds an editor view showing one record
 * per page. The list of ids being edited lives in the session: a request without a page offset
 * rebuilds it from the activeIds parameters, and later paging requests with an offset read it
 * back. Both handlers use the Editor service and a ControllerHelper built from it. When there is
 * nothing to show, they redirect to the collection's find listing for the entity named by the last
 * path segment.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.web.PagedResults;
import com.selmevia.orion.editor.web.ParameterManager;
import com.selmevia.orion.editor.web.SessionManager;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class AuthorityController {
	/**
	 * Set only through setInscribe, which also rebuilds controllerHelper from it; a later
	 * setControllerHelper call replaces that helper without changing this field.
	 */
	protected Editor inscribe;
	protected ControllerHelper controllerHelper = null;

	private static final Logger	logger = Logger.getLogger(AuthorityController.class);
	
	@Autowired
	@Resource(name = "inscribe")
	public void setInscribe(Editor inscribe) {
		// The helper is built here rather than at declaration because it needs the injected
		// Editor, and both handlers dereference it, so this setter must run before any request.
		this.inscribe = inscribe;
		controllerHelper = new ControllerHelper(this.inscribe);
	}
	
	@RequestMapping("authority/manage/**/{part}")
	protected ModelAndView manage(HttpServletRequest request, HttpServletResponse response,
			@PathVariable String part) throws Exception {
		// Kept as the raw request string because it is only used to build the redirect path.
		String lunaCollectionId = controllerHelper.getCollectionIdString(request);
		User user = controllerHelper.getUser(request);
		
		String actionType = request.getParameter("actionReq");
		String[] selectedIds = request.getParameterValues("activeIds");
		
		// A missing actionReq does no work and just redirects. Commit and revert redirect after
		// processing, and any other value renders the editor instead.
		if (actionType != null) {
			if (actionType.equals("commit")) {
				if (selectedIds != null && selectedIds.length > 0) {
					for (String id : selectedIds) {
						// Ids with an empty record part are skipped. The collection is taken from
						// each id, so the selected ids need not match the request's collection.
						String recordId = InscribeMedia.getRecordId(id, true);
						LunaCollectionId collectionId = InscribeMedia.getCollectionId(id);
						if (StringUtils.isNotEmpty(recordId)) {
							inscribe.commitRecord(collectionId, Template.entityType.Independent, recordId, user);
						}
					}
				}
			} else {
				if (actionType.equals("revert")) {
					if (selectedIds != null && selectedIds.length > 0) {
						for (String id : selectedIds) {
							String recordId = InscribeMedia.getRecordId(id, true);
							LunaCollectionId collectionId = InscribeMedia.getCollectionId(id);
							if (StringUtils.isNotEmpty(recordId)) {
								inscribe.revertRecord(collectionId, Template.entityType.Independent, recordId, user);
							}
						}
					}
				} else {
					return getMediaEdit(request, response, part);
				}
			}
		}		
		return new ModelAndView("redirect:/e/find/" + lunaCollectionId +"/" + part +"/all");
	}

	@RequestMapping(value = {"/authority/edit/**/{part}"})
	public ModelAndView getMediaEdit(HttpServletRequest request,
			HttpServletResponse response,
			@PathVariable String part) throws Exception {
		ModelAndView mv = new ModelAndView("mediaEditorView");
		controllerHelper.populateModelForUserSettings(request, mv);
		
		User user = controllerHelper.getUser(request);
		LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);

		mv.addObject(ControllerHelper.params.EXT.toString(), "xml");
		mv.addObject(ControllerHelper.params.LUNA_COLLECTION_ID.toString(), lunaCollectionId);
		mv.addObject("isAiServiceConfigured", inscribe.isAiServiceConfigured());

		// -1 marks a first visit with no offset parameter. An offset of zero or more means the
		// user is paging through a list stored in the session by an earlier call.
		int pageOffset = ParameterManager.getPageOffset(request, -1);
		List<String> recordIdList = null;
		
		if(pageOffset >= 0) {
			recordIdList = SessionManager.getMediaIdsToEdit(request);
		} else {
			pageOffset = 0;
			String[] selectedIds = request.getParameterValues("activeIds");
			if (selectedIds != null && selectedIds.length > 0) {
				recordIdList = new ArrayList<String>();
				//only keep one copy of multiple templates for the same record
				for (String eachid : selectedIds) {
					String recordId = InscribeMedia.getRecordId(eachid, true);
					if(StringUtils.isNotEmpty(recordId)) {
						// Deduplication compares this second form of the id, so entries sharing it
						// collapse into one. Ids with no record part are added as given and are
						// not deduplicated.
						String recordIdString = InscribeMedia.getRecordId(eachid, false);
						if(!recordIdList.contains(recordIdString)) {
							recordIdList.add(recordIdString);
						}
					}
					else {
						recordIdList.add(eachid);
					}
				}
				if (recordIdList != null && !recordIdList.isEmpty()) {
					SessionManager.setMediaIdsToEdit(request, recordIdList);						
				}
			}
		}

		if (recordIdList != null && !recordIdList.isEmpty()) {
			mv.setViewName("authorityEditorView");

			// Clamps a stale offset to the last entry; for example, three ids with offset 5 show
			// index 2.
			if(pageOffset >= recordIdList.size()) {
				pageOffset = recordIdList.size() - 1;
			}
			// Each page holds one record, so the pager is added only when there is more than one
			// record to step through.
			if(recordIdList.size() > 1) {
				PagedResults pagedResults = new PagedResults(recordIdList.size(), 1);
				pagedResults.initialize(request, recordIdList.size(), pageOffset);
				mv.addObject("pagedResults", pagedResults);
			}

			try {
				String id = recordIdList.get(pageOffset);
				LunaCollectionId collectionId = InscribeMedia.getCollectionId(id);
				String recordId = InscribeMedia.getRecordId(id, true);
				Record record = null;
				// look for a draft
				record = inscribe.getRecord(
						collectionId,
						Template.entityType.Independent, part,
						recordId, user,
						-1, true);
				if(record == null) { //look for a committed record
					record = inscribe
							.getRecord(
									collectionId,
									Template.entityType.Independent, part,
									recordId, user,
									-1, false);
				}
				else {
					//set the draft flag
					record.setDraft(true);
				}

				// Neither a draft nor a committed record exists, so there is nothing to edit.
				if(record == null) {
					return new ModelAndView("redirect:/e/find/" + lunaCollectionId +"/" + part +"/all");
				}

				RecordEditorHelper editorHelper =  new RecordEditorHelper();
				editorHelper.constructModelAndView(mv, user, collectionId,
						record, -1, Template.entityType.Independent, "/editor/e/record/" + collectionId.toString() + "/" + record.getId(), inscribe, request);
				
				// get authority display name
				mv.addObject("part", part);
				mv.addObject("ename", part);
				// The display name comes from the request's collection schema, not from the
				// collection parsed out of the id.
				mv.addObject("authorityDisplayName", inscribe.getSchema(lunaCollectionId).getTemplate().getEntityDisplayName(part));
			} catch (Exception e) {
				// On failure the view has already been switched to authorityEditorView, and it is
				// returned with whatever was added before the error.
				logger.error("Failed to populate media edits ", e);
			}
		} else {
			return new ModelAndView("redirect:/e/find/" + lunaCollectionId +"/" + part +"/all");
		}

		return mv;
	}
	
	public ControllerHelper getControllerHelper() {
		return controllerHelper;
	}
	
	public void setControllerHelper(ControllerHelper controllerHelper) {
		this.controllerHelper = controllerHelper;
	}

	public Editor getInscribe() {
		return this.inscribe;
	}
	
}
