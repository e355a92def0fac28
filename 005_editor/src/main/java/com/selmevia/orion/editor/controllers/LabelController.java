/*
 * Handles label requests on any path ending in "/label". These cover a label's media thumbnail
 * page, JSON lookups of label ids and label details, the manage list, sharing, adding or removing
 * media, renaming and deletion. Every handler gets the current user from controllerHelper and
 * loads labels through inscribe with that user. Sharing changes, share listings and deletion
 * require the user to own the label; media and name changes require EDIT permission. updateUser
 * ends by calling getUsers, so the same request's id drives both the change and the JSON it
 * returns.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.Label;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.InscribeMediaSearchResult;
import com.selmevia.orion.editor.domain.service.UserService;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.util.BitSetUtil;
import com.selmevia.orion.editor.views.JsonView;
import com.selmevia.orion.editor.web.MessageManager;
import com.selmevia.orion.editor.web.ParameterManager;
import com.selmevia.orion.editor.web.SessionManager;
import com.selmevia.orion.editor.web.WebMessageManager;

import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("**/label")
public class LabelController extends CollectionAwareMultiActionController 
{
	private static final Logger logger = Logger.getLogger(LabelController.class);
	
	/**
	 * Supplies the full user map from which getUsers builds the sharing dialog.
	 */
	@Autowired
    private UserService userService = null;
	
	/**
	 * Builds the thumbnail page for one label; a missing, non-numeric or non-positive id yields
	 * errorPageView. Media are searched only when the user has access and the label holds media
	 * ids.
	 */
	@RequestMapping(value="/get", method=RequestMethod.GET)
	public ModelAndView get(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		ModelAndView mv = new ModelAndView("labelThumbnailView");
		
		controllerHelper.populateModelForUserSettings(request, mv);
		LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
		User user = controllerHelper.getUser(request);
		
		mv.addObject("lunaCollectionId",lunaCollectionId);
		
		int labelId = 0;
		if(request.getParameter("id")!=null){
			try{
				labelId = Integer.parseInt(request.getParameter("id"));
			}catch(NumberFormatException e){
				// A non-numeric id falls back to 0, which takes the error-page branch below.
				labelId = 0;
			}
		}
		if(labelId > 0 ){
			mv.addObject("id",labelId);
			// Navigation params are cleared before the label is stored in the session, and the
			// label is stored even if the access check then fails.
			SessionManager.clearUserNavigationParams(request);
			Label label = inscribe.getLabel(labelId, user);
			List<InscribeMedia> mediaList = null;
			if(label!=null){
				SessionManager.setLabel(request, label);
				if(label.hasAccess(user.getId())){
					mv.addObject("label", label);
					List<String> labelMediaIds = label.getMediaIds();
					if(labelMediaIds !=null && !labelMediaIds.isEmpty()){
						// Distinct collection ids of the label's media, counted later against the
						// collections actually searched.
						List<String> labelCollectionIds = new ArrayList<String>();
						for(String thisId : labelMediaIds){
							String thisCollId = InscribeMedia.getCollectionIdString(thisId);
							if(!labelCollectionIds.contains(thisCollId)) labelCollectionIds.add(thisCollId);
						}
						
						List<LunaCollectionId> collectionIds = null;
						// The request's collection wins; otherwise the session's collections in
						// context are used; if neither exists, collectionIds stays null.
						if(lunaCollectionId !=null){
							collectionIds = new ArrayList<LunaCollectionId>();
							collectionIds.add(lunaCollectionId);
						}else{
							List<String> sessionCollIdList = SessionManager.getCollectionIdsInContext(request);
							if(sessionCollIdList !=null && !sessionCollIdList.isEmpty()){
								collectionIds = new ArrayList<LunaCollectionId>();
								for(String collIdString : sessionCollIdList)
									collectionIds.add(new LunaCollectionId(collIdString));
							}							
						}
						
						int pageSize = SessionManager.getPageSize(request);
						int pageOffset = ParameterManager.getPageOffset(request, 0);
						
						// Id, collection, status and commit are always requested, plus each
						// searched collection's non-empty display fields.
						List<String> fields = new ArrayList<String>();
						fields.add(SearchDAO.INTERNAL._ID.toString());
						fields.add(SearchDAO.INTERNAL._COLLECTION.toString());
						fields.add(SearchDAO.INTERNAL._STATUS.toString());
						fields.add(SearchDAO.INTERNAL._COMMIT.toString());
						Map<LunaCollectionId, List<String>> displayFields = MediaThumbnailHelper.getDisplayFields(lunaCollectionId, request);
						if(CollectionUtils.isNotEmpty(collectionIds)){
							for(LunaCollectionId lunaCollId : collectionIds){
								if(CollectionUtils.isNotEmpty(displayFields.get(lunaCollId)))
									fields.addAll(displayFields.get(lunaCollId));
							}
						}
							
						InscribeMediaSearchResult searchResult = 
							inscribe.findRecordMedia(collectionIds, user,  "q_library_label="+labelId, null, null,false, fields, MediaThumbnailHelper.getDisplayFields(lunaCollectionId, request), null, null,pageOffset, pageSize);
						if(searchResult !=null){
							mediaList = searchResult.getMediaList();
							mv.addObject("mediaList", mediaList);
							MediaThumbnailHelper.setPaging(searchResult, mv, request);
						}
						// If the label's media span more collections than were searched, the user
						// is told not all media are shown. For example, media from 3 collections
						// with 1 searched shows the message; with collectionIds null, no message
						// appears.
						if(collectionIds!=null && labelCollectionIds.size()>collectionIds.size()){
							mv.addObject("userMsg",WebMessageManager.getMessage(MessageManager.MessageKeys.LABEL_INFO_SHOW_ALL, String.valueOf(labelId), request));
						}
					}
				}
			}
			// Misc page data and starring run for any positive id, even when the label is missing
			// or access is denied.
			MediaThumbnailHelper.fillMiscForThumbnailPage(mv, lunaCollectionId, user, inscribe);
			Label labelDetails=inscribe.getSystemLabelByUser(user, Label.systemLabel.STARRED);
			List<Label.LabelMedia> starredMedias =null;
			if(labelDetails!=null){
				mv.addObject("starLabelId", labelDetails.getId());
				starredMedias=labelDetails.getMedias();
				// Marking needs both starred media and search results; mediaList stays null when
				// no search ran.
				if(starredMedias!=null && !starredMedias.isEmpty() && mediaList!=null && !mediaList.isEmpty()){
					List<String> starredIds=new ArrayList<String>(starredMedias.size());
					for(Label.LabelMedia labelMedia:starredMedias){
						// Starred entries are turned into ids of the same form as InscribeMedia
						// ids, so contains can match them against getId.
						starredIds.add(InscribeMedia.constructId(labelMedia.getCollectionIdString(), labelMedia.getRecordId(), labelMedia.getMediaId()));
					}
					for(InscribeMedia media: mediaList){
						if(starredIds.contains(media.getId()))
							media.setStarred(true);
					}
				}
			}
		}else
			mv.setViewName("errorPageView");
		
		return mv;
	}
	/**
	 * Returns, under "object", a JSON array of the label ids for the posted activeIds, rendered by
	 * JsonView.
	 */
	@RequestMapping(value="/getIds", method=RequestMethod.POST)
	public ModelAndView getIds(HttpServletRequest request, HttpServletResponse response) throws Exception{
		User user = controllerHelper.getUser(request);
		String[] mediaIdArray = request.getParameterValues("activeIds");
		List<String> labels = inscribe.getLabelIdsForObjectList(user, mediaIdArray);
		ModelAndView mv = new ModelAndView(new JsonView());
		JSONArray labelIds = JSONArray.fromObject(labels);
		mv.addObject("object", labelIds);
		return mv;
	}
	
	/**
	 * Writes the label straight to the response as JSON. A missing id writes nothing; a parse or
	 * lookup exception is logged and nothing is written.
	 */
	@RequestMapping(value="getEdit" , method=RequestMethod.GET)
	public void getEdit(HttpServletRequest request, HttpServletResponse response) throws Exception{
		User user = controllerHelper.getUser(request);
		String labelId = request.getParameter("id");
		if(labelId!=null){
			try {
				Label label = inscribe.getLabel(Integer.parseInt(labelId), user);
				OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream());
				outToCaller.write(JSONObject.fromObject(label).toString());
				outToCaller.flush();
				outToCaller.close();
			} catch (Exception e) {
				logger.error("Error while retreiving the media info for "+labelId+"\n",e);
			}
		}
	}

	/**
	 * Lists the labels owned by the current user for the manage page.
	 */
	@RequestMapping(value="/getAll", method=RequestMethod.GET)
	public ModelAndView getAll(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ModelAndView mv = new ModelAndView("labelManageView");
		controllerHelper.populateModelForUserSettings(request, mv);
		String lunaCollectionId = controllerHelper.getCollectionIdString(request);
		User user = controllerHelper.getUser(request);
		mv.addObject("lunaCollectionId", lunaCollectionId);
		List<Label> labelList = inscribe.getLabelsByOwner(user);
		mv.addObject("labelList", labelList);
		return mv;
	}
	
	/**
	 * A non-numeric id throws from Integer.parseInt. Nothing changes unless the user owns the
	 * label and actionReq is present.
	 */
	@RequestMapping(value="/updateUser", method=RequestMethod.POST)
	public ModelAndView updateUser(HttpServletRequest request, HttpServletResponse response) throws Exception {
		User user = controllerHelper.getUser(request);
		int labelId = 0;
		if(request.getParameter("id")!=null){
			labelId = Integer.parseInt(request.getParameter("id"));
		}
		Label label = inscribe.getLabel(labelId, user);

		String  actionType = request.getParameter("actionReq");
		/*
		 *  sharing is only changed when the label's owner has requested this.
		 */
		if(label!=null && label.getUserId()==user.getId() && StringUtils.isNotEmpty(actionType)){
			// "add" gives every listed user the same access index, once
			// Label.isValidPermissionIndex accepts it.
			if(actionType.equals("add")){
				String[] userList = request.getParameterValues("users");
				String accessType = request.getParameter("access");
				if(userList!=null && StringUtils.isNotEmpty(accessType) && Label.isValidPermissionIndex(Integer.parseInt(accessType))){
					for(String userId: userList){
						label.addUser(userId, Integer.parseInt(accessType));
					}
				}
			}else if(actionType.equals("update")){
				// "update" reads parameters named access plus a user id; for example "access17=2"
				// gives user "17" index 2. An "owner" parameter adds the named user with index 4.
				Enumeration<String> parameterNames = request.getParameterNames();
				while(parameterNames.hasMoreElements()){
					String paramName = parameterNames.nextElement();
					// Requiring more than six characters ensures a user id follows the six-letter
					// "access" prefix.
					if(paramName.length()>6 && paramName.startsWith("access")){
						String userId = paramName.substring(6);
						label.addUser(userId, Integer.parseInt(request.getParameter(paramName)));
					}else if(paramName.equals("owner")){
						label.addUser(request.getParameter("owner"), 4);
					}
				}
			}
			// The whole shared-user map is saved once, after all additions in this request.
			inscribe.updateMediaLabelUsers(user, labelId, label.getSharedUsers());
		}
		// The response is the getUsers JSON, which reflects the sharing just saved.
		return getUsers(request, response);
	}
	
	/**
	 * A non-positive id with a non-empty labelName creates a label holding the selected media. A
	 * positive id adds media, removes media or renames the label, each requiring EDIT permission.
	 * Every path reports {"labelId": id}.
	 */
	@RequestMapping(value="/update", method=RequestMethod.POST)
	public void update(HttpServletRequest request, HttpServletResponse response) throws Exception{
		User user = controllerHelper.getUser(request);
		int labelId = 0;
		if(request.getParameter("id")!=null){
			labelId = Integer.parseInt(request.getParameter("id"));
		}

		String[] selectedIds = request.getParameterValues("activeIds");
		if(labelId<=0){
			String labelName = request.getParameter("labelName");
			if(StringUtils.isNotEmpty(labelName)){
				// The selected ids are copied into a resizable list, which is empty when none were
				// posted.
				List<String> newMediaIds = selectedIds!=null ? new ArrayList<String>(Arrays.asList(selectedIds)) : new ArrayList<String>();
				// The id returned by creation replaces the non-positive one, so the response
				// carries the new label's id.
				labelId = inscribe.updateMediaLabel(user, newMediaIds, labelId, labelName, Label.labelType.DEFAULT, true);
			}
		}else{
			Label label = inscribe.getLabel(labelId, user);
			String  actionType = request.getParameter("actionReq");
			if(label!=null && StringUtils.isNotEmpty(actionType)){
				if(actionType.equals("add") || actionType.equals("remove")){
					if(label.checkPermission(user.getId(), Label.PERMISSION.EDIT)){
						if(selectedIds!=null && selectedIds.length>0){
							List<String> mediaIds = new ArrayList<String>(Arrays.asList(selectedIds));
							// Add and remove share one call, with the flag choosing the direction
							// and no name.
							boolean isAdd = actionType.equals("add");
							inscribe.updateMediaLabel(user, mediaIds, labelId, null, Label.labelType.DEFAULT, isAdd);
						}
					}
				}else if(actionType.equals("update") && label.checkPermission(user.getId(), Label.PERMISSION.EDIT)){
					String name = request.getParameter("name");
					String desc = request.getParameter("desc");
					// The name is trimmed unconditionally, while desc is applied only when
					// present.
					label.setName(name.trim());
					if(desc !=null ) label.setDescription(desc.trim());
					inscribe.updateMediaLabel(user, label);
				}
			}
		}
		// The JSON is written on every path, including when nothing changed.
		OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream());
		JSONObject json = new JSONObject();
		json.put("labelId", labelId);
		outToCaller.write(json.toString());
		outToCaller.flush();
		outToCaller.close();
	}
	
	/**
	 * Only the owner's request deletes the label; every caller is redirected to "/media/get" under
	 * the servlet path whatever the outcome.
	 */
	@RequestMapping(value="/delete", method=RequestMethod.POST)
	public ModelAndView delete(HttpServletRequest request, HttpServletResponse response) throws Exception{
		User user = controllerHelper.getUser(request);
		int labelId = 0;
		if(request.getParameter("id")!=null){
			labelId = Integer.parseInt(request.getParameter("id"));
		}
		Label label = inscribe.getLabel(labelId, user);
		/*
		 *  only allowed when the label's owner has requested this.
		 */
		if (label!=null && label.getUserId()==user.getId()) {			
			inscribe.deleteLabel(label.getId(), user);
		}
		ModelAndView mv = new ModelAndView("redirect:" + request.getServletPath() + "/media/get");
		return mv;
	}
	
	/**
	 * For the owner, builds the sharing JSON: the owner, each shared user with their access index,
	 * the remaining users who can still be added, and the VIEW and EDIT access types. Anyone else
	 * gets {"err": message}.
	 */
	@RequestMapping(value="/getUsers", method=RequestMethod.GET)
	public ModelAndView getUsers(HttpServletRequest request, HttpServletResponse response) throws Exception{
		User user = controllerHelper.getUser(request);
		ModelAndView mv = new ModelAndView(new JsonView());
		int labelId = 0;
		if(request.getParameter("id")!=null){
			labelId = Integer.parseInt(request.getParameter("id"));
		}
		
		Label label = inscribe.getLabel(labelId,user);
		JSONObject outputJson = new JSONObject();
		String output = null;
		
		if(label!=null && label.getUserId()==user.getId()){
			Map<String, BitSet> sharedUsers = label.getSharedUsers();
			JSONArray sharedUserListJson = null;
			Map <String,User> userList = userService.getAllUsers();
			// The owner is taken out of the user map by their id as a string, so they are not
			// offered as a candidate.
			outputJson.accumulate("owner",userList.remove(String.valueOf(label.getUserId())));
			
			if(sharedUsers!=null){
				sharedUserListJson = new JSONArray();
				for(String addedUser:sharedUsers.keySet()){
					JSONObject sharedUserJson = new JSONObject();
					sharedUserJson.accumulate("user",userList.get(addedUser));
					// Each shared user's access is reported as the set-bit index of their BitSet.
					sharedUserJson.accumulate("access",BitSetUtil.getSetBitIndex(sharedUsers.get(addedUser)));
					// Shared users are removed too, leaving "users" with only those not yet shared
					// with.
					userList.remove(addedUser);
					sharedUserListJson.add(sharedUserJson);
				}
				outputJson.accumulate("sharedUsers",sharedUserListJson);


			}
			outputJson.accumulate("users",userList.values());
			
			Map<String,String> accessType = new HashMap<String,String>();
			// Maps each permission's index, as a string, to its name for the access choice in the
			// dialog.
			accessType.put(String.valueOf(Label.PERMISSION.VIEW.getIndex()), Label.PERMISSION.VIEW.toString());
			accessType.put(String.valueOf(Label.PERMISSION.EDIT.getIndex()), Label.PERMISSION.EDIT.toString());
			outputJson.accumulate("accessType", accessType);
			output = outputJson.toString();
		}else{
			output = "You do not have sufficient privelages to share.";
			outputJson.accumulate("err", output);
		}
		
		mv.addObject("object", outputJson);
		
		return mv;
	}
}
