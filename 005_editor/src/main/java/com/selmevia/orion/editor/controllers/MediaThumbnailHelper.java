package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.Label;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.InscribeMediaSearchResult;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.web.PagedResults;
import com.selmevia.orion.editor.web.SessionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.web.servlet.ModelAndView;

public class MediaThumbnailHelper {

	private static final int maximumNumberOfPages = 10;
	
	/**
	 * Helper method to fill misc parameters for media thumbnail page
	 * @param mv
	 * @param lunaCollectionId
	 * @param user
	 * @param inscribe
	 */
	public static void fillMiscForThumbnailPage(ModelAndView mv, LunaCollectionId lunaCollectionId, User user, Editor inscribe) throws Exception {
		mv.addObject("labelEditList", inscribe.getLabelsForUserByType(user,Label.labelType.DEFAULT, Label.PERMISSION.EDIT));
		mv.addObject("labelList", inscribe.getLabelsForUserByType(user,Label.labelType.DEFAULT));
		mv.addObject("filterList", inscribe.getFilterQuickListForUser(user));
		if (lunaCollectionId != null && user != null && user.getId() > 0) {
			mv.addObject("batchList", inscribe.getMediaBatches(lunaCollectionId,user));	
		}
	}
	
	/**
	 * Helper method to fill paging info for media thumbnail page
	 * @param searchResult
	 * @param mv
	 * @param request
	 */
	public static void setPaging(InscribeMediaSearchResult searchResult, ModelAndView mv, HttpServletRequest request) {
		PagedResults pagedResults = new PagedResults(maximumNumberOfPages, SessionManager.getPageSize(request));
		pagedResults.initialize(request, searchResult.getTotalResults());
		mv.addObject("pagedResults", pagedResults);
	}
	
	/**
	 * Helper method to get thumbnail display fields from request session
	 * @param lunaCollectionId
	 * @param request
	 * @return
	 */
	public static Map<LunaCollectionId,List<String>> getDisplayFields(LunaCollectionId lunaCollectionId, HttpServletRequest request) {
		Map<LunaCollectionId,List<String>> collectionDisplayFields = new HashMap<LunaCollectionId,List<String>>();
		if (lunaCollectionId == null) {
			List<LunaCollectionId> userCollectionIds = SessionManager.getLunaCollectionIdsInContext(request);
			if (userCollectionIds != null) {
				for (LunaCollectionId userCollId : userCollectionIds) {
					List<String> userThumbnailFields = SessionManager.getUserThumbnailFields(request, userCollId);
					if (CollectionUtils.isNotEmpty(userThumbnailFields)) {
						collectionDisplayFields.put(userCollId, userThumbnailFields.subList(0, (userThumbnailFields.size()<3) ? userThumbnailFields.size() : 3));
					}
				}
			}
		} else {
			collectionDisplayFields.put(lunaCollectionId, SessionManager.getUserThumbnailFields(request, lunaCollectionId));
		}
		return collectionDisplayFields;
	}
	

	/**
	 * The collections the shown media may be copied or moved to (the user may create media there),
	 * and whether copy and move are offered.
	 */
	public static void setFlagForCopyMove(InscribeMediaSearchResult searchResult, ModelAndView mv, Editor inscribe) {
		org.apache.shiro.subject.Subject subject = org.apache.shiro.SecurityUtils.getSubject();
		List<com.selmevia.inscribe.domain.Collection> targets = new java.util.ArrayList<com.selmevia.inscribe.domain.Collection>();
		for (com.selmevia.inscribe.domain.Collection c : inscribe.getCollectionCache()) {
			if (subject.isPermitted("create:media:" + c.getId())) {
				targets.add(c);
			}
		}
		mv.addObject("copyMoveCollections", targets);
		mv.addObject("isCopyMoveAllowed", searchResult != null && searchResult.getTotalResults() > 0 && !targets.isEmpty());
	}
}
