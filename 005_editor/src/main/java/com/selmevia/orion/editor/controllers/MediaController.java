/*
 * Serves the web media workspace under any path ending in /media: the thumbnail listing, single
 * and group editors for media and records, and JSON endpoints for details, metadata, search,
 * saving, deleting, copying, labels and filters. Most handlers get the user and collection id from
 * controllerHelper, call the inherited inscribe service, and then either fill a ModelAndView or
 * write JSON straight to the response stream. Calls are linked through SessionManager state: get
 * clears the navigation params and stores the chosen batch or filter, and getMediaEdit stores the
 * record ids being edited so that later calls with a page offset can step through them. Mixed ids
 * carry collection, record and media parts, which InscribeMedia helpers split apart. Status
 * changes and deletes call inscribe.commitIndex after writing.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Filter;
import com.selmevia.inscribe.domain.Label;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaFilterService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.InscribeMediaSearchResult;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Project;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.ProjectEditor;
import com.selmevia.orion.editor.media.MediaServiceFacade;
import com.selmevia.orion.editor.support.CollectionTools;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;
import com.selmevia.orion.editor.views.JsonView;
import com.selmevia.orion.editor.web.MessageManager;
import com.selmevia.orion.editor.web.PagedResults;
import com.selmevia.orion.editor.web.ParameterManager;
import com.selmevia.orion.editor.web.SessionManager;
import com.selmevia.orion.editor.web.WebMessageManager;
import com.selmevia.security.permission.PermissionManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("**/media")
public class MediaController extends CollectionAwareMultiActionController {

	/**
	 * Set through setProjectEditor. get uses it to build the include and exclude lists of project
	 * media.
	 */
	private ProjectEditor projectEditor;
  private static final Logger logger = Logger.getLogger(MediaController.class);
  
  /**
   * Runs any requested action (commit, revert, delete or status change) before it builds the
   * listing, so the page shows the result of that action. The media list comes from exactly one of
   * three sources: a batch, a query or filter search, or a label's media ids. The delete action
   * returns null instead of a view.
   */
  @RequestMapping("/get")
  public ModelAndView get(HttpServletRequest request, HttpServletResponse resp) throws Exception { 
  	
  	logger.info("Inside get media list");

  	User user = controllerHelper.getUser(request);
  	ModelAndView mv = new ModelAndView("thumbnailView");
  	controllerHelper.populateModelForUserSettings(request, mv);
  	
  	LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
  	//not a valid luna collection id
  	boolean isValidLunaCollection = false;
  	
  	// pagination
  	int pageOffset = ParameterManager.getPageOffset(request, 0);
  	// The page size is read from the session, not from the request, so it persists across listing
  	// calls.
  	int pageSize = SessionManager.getPageSize(request);
  	
  	if (lunaCollectionId != null && lunaCollectionId.isValid()) {
  		isValidLunaCollection = lunaCollectionId.isValidCollection();
  	} 
  	mv.addObject("isValidCollection", isValidLunaCollection);
  	mv.addObject("lunaCollectionId", lunaCollectionId);
    
  	//get request params
    String batchId = request.getParameter("batchId");
    String filterId = request.getParameter("filterId");
    String[] selectedIds = request.getParameterValues("activeIds");
    String actionType = request.getParameter("actionReq");
    // Stays 0 when no labelId is sent. A value of 0 or less routes the request to the search
    // branch instead of the label branch.
    int labelId = 0;
    
    //Clear all the session variables that's used to track the current navigation
    SessionManager.clearUserNavigationParams(request);
    
    if(request.getParameter("labelId") != null && StringUtils.isNotEmpty(request.getParameter("labelId"))) {
      // The parameter is parsed as an int, so a non-numeric labelId throws NumberFormatException
      // out of the handler.
      labelId = Integer.parseInt(request.getParameter("labelId")); 
    }
   
    if(actionType != null) {

    	// For each selected id, a non-empty record part commits the record entity; otherwise the
    	// media part is committed as a Media entity. The collection comes from each id, not from
    	// the request.
    	if (actionType.equals("commit")) {    		
    		if (selectedIds != null && selectedIds.length > 0) {
    			for (String id : selectedIds) {
    				String recordId = InscribeMedia.getRecordId(id, true);
    				LunaCollectionId collectionId = InscribeMedia.getCollectionId(id);
    				if (StringUtils.isNotEmpty(recordId)) {
    					inscribe.commitRecord(collectionId, Template.entityType.Record, recordId, user);
    				} else {
    					String recordMediaId = InscribeMedia.getMediaId(id, true);
    					inscribe.commitRecord(collectionId, Template.entityType.Media, recordMediaId, user);
    				}
    			}
    		}
    	} else if (actionType.equals("revert")) {
    		// Same record-or-media choice as commit, but each entity is reverted instead.
    		if (selectedIds != null && selectedIds.length > 0) {
    			for (String id : selectedIds) {
    				String recordId = InscribeMedia.getRecordId(id, true);
    				LunaCollectionId collectionId = InscribeMedia.getCollectionId(id);
    				if (StringUtils.isNotEmpty(recordId)) {
    					inscribe.revertRecord(collectionId, Template.entityType.Record, recordId, user);
    				} else {
    					String recordMediaId = InscribeMedia.getMediaId(id, true);
    					inscribe.revertRecord(collectionId, Template.entityType.Media, recordMediaId, user);
    				}
    			}
    		}
    	} else if (actionType.equals("delete")) {
    		// deleteRequest decides by the "target" parameter what to delete. A false result
    		// becomes an exception, and a success returns a null ModelAndView, so no thumbnail
    		// view is rendered for a delete.
    		String deleteTarget = request.getParameter("target");
    		boolean isDeleted = deleteRequest(deleteTarget, selectedIds, user);
    		if (!isDeleted) {
    			throw new Exception("Media delete failed");
    		} else {
    			return null;
    		}
    	} else {
    		//mark selected ids as activated 
    		String oldIdString = request.getParameter("previousActiveIds");
    		String[] oldActiveIds = null;
    		if (oldIdString != null) {
    			// Brackets are stripped and the rest is split on commas and spaces, with adjacent
    			// separators merged. For example "[a, b]" becomes "a, b" and then ["a", "b"].
    			oldIdString = StringUtils.removeStart(StringUtils.removeEnd(oldIdString, "]"), "[");
    			oldActiveIds = StringUtils.split(oldIdString, ", ");
    		}
    		// The status change uses the page's collection id for every id, unlike commit and
    		// revert, which take the collection from each id.
    		changeMediaStatus(selectedIds, oldActiveIds, lunaCollectionId, user);
    	}
    }
    
    InscribeMediaSearchResult searchResult = null;
    // get all fields to be displayed for each collection
    Map<LunaCollectionId, List<String>> collectionDisplayFields = MediaThumbnailHelper.getDisplayFields(lunaCollectionId, request);
    List<String> sortFields = SessionManager.getUserSortFields(request, lunaCollectionId);
    
    List<LunaCollectionId> collectionIdsToSearch = null;
    
    if (lunaCollectionId == null) {
    	collectionIdsToSearch = SessionManager.getLunaCollectionIdsInContext(request);
    } else {
    	collectionIdsToSearch = new ArrayList<LunaCollectionId>();
    	collectionIdsToSearch.add(lunaCollectionId);
    }
    
    String query = "";
    // The batch branch clears the navigation params again so that an earlier filter does not stay
    // in the session. It then matches the batch id on both the media batch field and the record
    // batch field. If no batch is found, searchResult stays null and no mediaList is added.
    if (batchId != null) {
    	// reset filter when batch options selected
    	SessionManager.clearUserNavigationParams(request);

    	// retrieve the batch 
    	MediaBatch batch = inscribe.getMediaBatch(lunaCollectionId, batchId, user);
    	
    	if (batch != null) {
    		SessionManager.setBatch(request, batch);
    		query = SearchDAO.INTERNAL._MEDIA_BATCHID.toString() + ":" + batchId + " " + SearchDAO.INTERNAL._RECORD_BATCHID.toString() + ":" + batchId;
    		
    		searchResult = handleSearch(query, null, null, user, collectionIdsToSearch, true, pageOffset, pageSize, collectionDisplayFields, sortFields);
    	}
    }
    else if(actionType != null && !actionType.equals("labelRemove") || labelId <= 0) {
      
    	String excludeMediaFilter = "";
      String searchQuery = request.getParameter("q");
      
      //exclude the media that belong to projects when no valid collection is requested
      if (!isValidLunaCollection) {
      	// The false flag asks for the project media to exclude. The first character of each id is
      	// dropped before it is turned into a typed media id, and the ids are joined inside a
      	// negated ln_ID clause, giving " -(ln_ID:( id1 id2 )) ".
      	List<String> excludeMediaList = projectEditor.getProjectMediaList(lunaCollectionId, user, false);
      	if (excludeMediaList != null && !excludeMediaList.isEmpty()) {
      		excludeMediaFilter = excludeMediaFilter + " -(ln_ID:( ";
      		for (String excludeMediaId : excludeMediaList) {
      			excludeMediaFilter = excludeMediaFilter + (CollectionTools.constructId(Template.entityType.Media, excludeMediaId.substring(1)) + " ");
					}
      		excludeMediaFilter = excludeMediaFilter + ")) ";
      	}
      }
      
      if (StringUtils.isNotEmpty(filterId)) {
        // A stored filter replaces q and is kept in the session. An unknown filter id leaves q as
        // sent, and a non-numeric id throws NumberFormatException.
        Filter filter = inscribe.getFilter(Integer.parseInt(filterId), user);
        if(filter != null) {
        	searchQuery = filter.getQuery();
          SessionManager.setFilter(request, filter);  
        }
      }
      
      //no query and no search parameter: list all media available to the user
      if (!StringUtils.isNotEmpty(searchQuery) && request.getParameter("search") == null) {        
        
        // When a filter id was sent but gave no query, this check fails and no search runs, so
        // searchResult stays null.
        if (StringUtils.isEmpty(filterId) && StringUtils.isEmpty(query)) {
        	
        	String includeMediaFilter = "";
        	
        	List<String> includeMediaList = null;
        	// The true flag asks for the project media to include. These ids are built the same
        	// way as the exclude list, but the clause is not negated.
        	includeMediaList = projectEditor.getProjectMediaList(lunaCollectionId, user, true);
        	
        	if (includeMediaList != null && !includeMediaList.isEmpty()) {
        		includeMediaFilter = includeMediaFilter + " (ln_ID:( ";
        		for (String excludeMediaId : includeMediaList) {
        			includeMediaFilter = includeMediaFilter + (CollectionTools.constructId(Template.entityType.Media, excludeMediaId.substring(1)) + " ");
  					}
        		includeMediaFilter = includeMediaFilter + ")) ";
        	}
        	
        	//get only own, shared or public media if the collection is not a valid luna collection
        	if (user != null && lunaCollectionId != null && !lunaCollectionId.isValidCollection()) {
        		// Restricts results to media created by the user, shared with the user, or
        		// matching the IS_PUBLIC prefix, combined with OR.
        		query = "(" + SearchDAO.INTERNAL._MEDIA_CREATED_BY + ":" + user.getId() + " OR ";
        		query += Project.INDEX_FIELD.SHARED_USER + ":" + user.getId() + " OR ";
        		query += MediaVo.INDEX_FIELD.IS_PUBLIC + ":1* )";
        	}
        	else {
        		// "*:*" is the standard match-all query, so every media item in the searched
        		// collections is listed, subject to the include and exclude filters.
        		query = "*:* ";
        	}
        	searchResult = handleSearch(query, includeMediaFilter, excludeMediaFilter, user, collectionIdsToSearch, true, pageOffset, pageSize, collectionDisplayFields, sortFields);
        }    
      } else if(request.getParameter("search") != null) {          
        if(request.getParameter("search").equals("myuploads")) {
          searchQuery = SearchDAO.INTERNAL._MEDIA_CREATED_BY + " :" + user.getId()+ " AND " + SearchDAO.INTERNAL._STATUS + ":" + "1";
        } else if (request.getParameter("search").equals("myitems")) {
        	searchQuery = SearchDAO.INTERNAL._MEDIA_CREATED_BY + " :" + user.getId();
        }
        
        if(request.getParameter("allCollections") != null) {
          // Appends the context collection ids joined by commas. For example, ids A and B give
          // "<query> LIMIT:A,B".
          searchQuery += " LIMIT:";
          
          boolean addComma = false;
          for (String collectionIdString : SessionManager.getCollectionIdsInContext(request)) {
            if (addComma) {
              searchQuery += ("," + collectionIdString);
            } else {
              searchQuery += (collectionIdString);
              addComma = true;
            }
          }
        }
        searchResult = handleSearch(searchQuery, null, excludeMediaFilter, user, collectionIdsToSearch, true, pageOffset, pageSize, collectionDisplayFields, sortFields);
      }
      else {
        // A plain q search without the search parameter is the only call that passes false for
        // isQuickSearch.
        searchResult = handleSearch(searchQuery, null, excludeMediaFilter, user, collectionIdsToSearch, false, pageOffset, pageSize, collectionDisplayFields, sortFields);
      }
    } 
    else {
      // The label branch skips the search index. It pages through the label's stored media ids
      // with getMediaList, and labelSelected is added even when the label is null.
      Label labelDetails = inscribe.getLabel(labelId, user);

      if (labelDetails != null) {
      	searchResult = inscribe.getMediaList(labelDetails.getMediaIds(), pageOffset, pageSize);
      }
      
      mv.addObject("labelSelected", labelDetails);
    }

    MediaThumbnailHelper.fillMiscForThumbnailPage(mv, lunaCollectionId, user, inscribe);
    
    // The starred label id is added to the model whenever the label exists, even when no media are
    // listed.
    Label starredLabelDetails = inscribe.getSystemLabelByUser(user, Label.systemLabel.STARRED);
    if(starredLabelDetails != null) {
      mv.addObject("starLabelId", starredLabelDetails.getId());
    }
    
    // Paging and the starred flags are only set when at least one media item came back.
    if (searchResult != null && CollectionUtils.isNotEmpty(searchResult.getMediaList())) {
    	
    	List<InscribeMedia> medialist = searchResult.getMediaList();
      mv.addObject("mediaList", medialist);
      
      MediaThumbnailHelper.setPaging(searchResult, mv, request);
      
      List<String> labelSearchFields = new ArrayList<String>();
      labelSearchFields.add(SearchDAO.INTERNAL._RELATED_ENTITY.toString());
      List<String> starredIds = null;
      
      // First pass: each media's getId() is compared with the starred label's ids, and starred is
      // set to true or false explicitly.
      if (starredLabelDetails != null) {
      	//add boolean flag to the media object if it is in user's star list
        starredIds = starredLabelDetails.getMediaIds();
        if (starredIds != null && starredIds.isEmpty() == false) {	
        	for (InscribeMedia media : medialist) {
  	        if(starredIds.contains(media.getId())){
  	          media.setStarred(true);
  	        } else {
  	          media.setStarred(false);
  	        }
        	}
        }
      }
        
      //see if any of those media are starred
      if(isValidLunaCollection) {
      	for (InscribeMedia media : medialist) {
        if (starredIds != null && starredIds.contains(CollectionTools.constructId(Template.entityType.Media, String.valueOf(media.getMediaId())))) {
          media.setStarred(true);
        }	 
      	}
      }
    }       
    
    return mv;
  }
  
  /**
   * Writes a JSON array with one object per readable media id. When no mediaId parameter is sent,
   * nothing at all is written to the response.
   */
  @RequestMapping(value="/getMediaDetails")
  public void getMediaDetails(HttpServletRequest req, HttpServletResponse resp) throws Exception {

  	boolean showDraft = Boolean.parseBoolean(req.getParameter("showDraft"));
  	String[] mediaIdList = req.getParameterValues("mediaId");
  	LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(req);
  	Collection collection = null;

  	if (mediaIdList != null && mediaIdList.length > 0) {
  		
  		JSONArray mediaList = new JSONArray();
  		
  		// With a collection in the request, it is resolved once for all ids. Otherwise each
  		// non-numeric id resolves its own collection, and a numeric id reuses whatever collection
  		// the previous loop iteration left in the variable.
  		if (lunaCollectionId != null) {
  			collection = CollectionService.getCollectionById(lunaCollectionId);
  		}
  		
  		for (String id : mediaIdList) {
  			
  			boolean isDraft = true;
  			String mediaId = null;

  			if (!StringUtils.isNumeric(id)) {
  				mediaId = InscribeMedia.getMediaId(id, true);
  				if (lunaCollectionId == null) {
  					collection = CollectionService.getCollectionById(InscribeMedia.getCollectionId(id));
  				}
  			} else {
  				mediaId = id;
  			}

  			try {
  				// get media xml record and populate json
  				MediaVo mediaDraft = inscribe.getMediaXml(collection.getId(), mediaId, !showDraft);
  				MediaVo mediaCommitted = inscribe.getMediaXml(collection.getId(), mediaId, true);
  				
  				if (mediaDraft != null || mediaCommitted != null) {
  					
  					// When only a committed copy exists, it is used as the draft and the item is
  					// reported with isDraft false.
  					if (mediaDraft == null && mediaCommitted != null) {
  						mediaDraft = mediaCommitted; 
  	  				isDraft = false;
  					}
  					
  					// get JSON representation of the record with media, type
  					JSONObject mediaJson = mediaDraft.toJSONForm(collection.getId(), inscribe, mediaCommitted);

  					// accumulating max size images and max width and height 
  					List<String> urlList = new ArrayList<String>();
  					boolean hasReachedMaxSize = false;

  					// Tries URL sizes 0 to 5. Leading sizes with no URL are skipped, and the first
  					// missing size after at least one hit ends the scan. For example, with sizes 1
  					// and 2 present and 3 missing, urlList is [u1, u2], and the loop breaks at
  					// i=4.
  					for (int i = 0; i <= 5; i++) {
  						if (!hasReachedMaxSize) {
  							String url = MediaVo.fillSpsInUrl(mediaDraft.getUrlSize(i, true), collection);

  							if (url != null) {
  								urlList.add(url);
  							} else {
  								if (!urlList.isEmpty()) {
  									hasReachedMaxSize = true;
  								}
  							}
  						} else { 
  							break;
  						}
  					}

  					// The media type, URL list and maximum dimensions are added only when at least
  					// one URL was found.
  					if (CollectionUtils.isNotEmpty(urlList)) {
  						mediaJson.accumulate("mediaType", mediaDraft.getMediaType());
  						mediaJson.accumulate("urlList", urlList);
  						mediaJson.accumulate("maxHeight", mediaDraft.getMaxHeight());
  						mediaJson.accumulate("maxWidth", mediaDraft.getMaxWidth());
  					}

  					String filename = mediaDraft.getFileName();

  					if (StringUtils.isNotEmpty(filename)) {
  						// The extension is the text after the last dot, so "photo.jpg" gives
  						// "jpg". A name without a dot gives the whole name, because lastIndexOf
  						// returns -1 and the substring then starts at 0.
  						mediaJson.put("fileExt", filename.substring(filename.lastIndexOf(".") + 1));
  					}

  					mediaJson.accumulate("isDraft", isDraft);
  					mediaList.add(mediaJson);
  				}
  			} catch (Exception e) {
  				// A failing id is logged and left out, so the array can hold fewer objects than
  				// the ids requested.
  				logger.error("Error while retreiving the media info for " + mediaId + "\n", e);
  			}
  		}

  		OutputStreamWriter outToCaller = new OutputStreamWriter(resp.getOutputStream());
  		outToCaller.write(mediaList.toString());
  		outToCaller.flush();
  		outToCaller.close();
  	}
  }
  
  /**
   * Enables the newly activated media and disables the media that are no
   * longer active, then commits the index.
   * 
   * @param newActiveIds
   * @param oldActiveIds
   * @param lunaCollectionId
   * @param user
   * @throws Exception 
   */
  private void changeMediaStatus(String[] newActiveIds, String[] oldActiveIds, LunaCollectionId lunaCollectionId, User user) throws Exception {

  	List<String> idsToBeDisabled = null;
  	List<String> idsToBeEnabled = null;
  	  	
  	// When either list has ids, both lists are rebuilt as differences: disable = old minus new,
  	// and enable = new minus old, so ids in both lists are left untouched. For example, old [a, b]
  	// and new [b, c] give disable [a] and enable [c]. Both lists are non-null after this block
  	// even when a difference is empty.
  	if ((newActiveIds != null && newActiveIds.length > 0) || 
  			(oldActiveIds != null && oldActiveIds.length > 0)) {

  		if (newActiveIds != null) {
  			idsToBeEnabled = new ArrayList<String>(Arrays.asList(newActiveIds));
  		} else {
  			idsToBeEnabled = new ArrayList<String>(1);
  		}

  		if (oldActiveIds != null) {
  			idsToBeDisabled = new ArrayList<String>(Arrays.asList(oldActiveIds));
  		}	else {
  			idsToBeDisabled = new ArrayList<String>(1);  			
  		}

  		// The old ids are copied before the first removeAll changes idsToBeDisabled, so the second
  		// removeAll subtracts the full original old set.
  		List<String> copyOfOldIds = new ArrayList<String>(idsToBeDisabled);

  		//if media ids are being re activated, do not disable those ids
  		idsToBeDisabled.removeAll(idsToBeEnabled);

  		//only enable ids that were not active before
  		idsToBeEnabled.removeAll(copyOfOldIds);  
  	}

  	else if (oldActiveIds != null && oldActiveIds.length > 0) {
  		idsToBeDisabled = Arrays.asList(oldActiveIds);
  	}

  	else if (newActiveIds != null && newActiveIds.length > 0) {
  		idsToBeEnabled = Arrays.asList(newActiveIds);
  	}

  	if (idsToBeDisabled != null) {
  		// Disabling with "0" runs before enabling with "1". When neither list was given, both stay
  		// null and neither update runs.
  		inscribe.updateMediaStatus(lunaCollectionId, user, idsToBeDisabled, "0");
  	}

  	if (idsToBeEnabled != null) {
  		inscribe.updateMediaStatus(lunaCollectionId, user, idsToBeEnabled, "1");
  	}

  	// Runs on every call, even when no status was updated.
  	inscribe.commitIndex();
  }
  
  /**
   * Provides the information needed to render the search and filters view
   * @param request
   * @param response
   * @return ModelAndView
   * @throws Exception
   */
  @RequestMapping("/manageFilters")
  public ModelAndView manageFilters(HttpServletRequest request, HttpServletResponse response) throws Exception {
  
  	// Lists every filter saved for the user and passes the collection id string to the view.
  	ModelAndView mv = new ModelAndView("manageFilterView");
  	
  	//construct the model with the current request
  	controllerHelper.populateModelForUserSettings(request, mv);
  	
    User user = controllerHelper.getUser(request);
    List<Filter> filterList = inscribe.getAllFiltersForUser(user);
    mv.addObject("filterList", filterList);
    
    String lunaCollectionId = controllerHelper.getCollectionIdString(request);
    mv.addObject(ControllerHelper.params.LUNA_COLLECTION_ID.toString(), lunaCollectionId);
    
    return mv;
  }
  
  
  /**
   * Retrieve the data needed to edit the selected media or records
   * @param request
   * @param response
   * @return ModelAndView
   * @throws Exception
   */
  @RequestMapping("/getMediaEdit")
  public ModelAndView getMediaEdit(HttpServletRequest request, HttpServletResponse response) throws Exception {
  	
  	// Chooses one of three outcomes: mediaEditorView when media ids are selected, recordEditorView
  	// when record ids are available, or else the thumbnail listing returned by get.
  	ModelAndView mv = new ModelAndView("mediaEditorView");
  	//construct the model with the current request
  	controllerHelper.populateModelForUserSettings(request, mv);
  	
    User user = controllerHelper.getUser(request);
    LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
    Collection collection = null;
    // A missing or invalid collection is replaced by the collection with unique id 0, and
    // lunaCollectionId is reassigned to that collection's id for the rest of the method.
    if(lunaCollectionId != null && lunaCollectionId.isValid()) {
      collection = CollectionService.getCollectionById(lunaCollectionId);
    }
    else {
      collection = CollectionService.getCollectionByUniqueId(0);
      lunaCollectionId = collection.getId();
    }
    	
    mv.addObject(ControllerHelper.params.EXT.toString(), "xml");
    mv.addObject(ControllerHelper.params.LUNA_COLLECTION_ID.toString(), lunaCollectionId);
    
    // The default of -1 marks a first call without an offset, which reads activeIds. An offset of
    // 0 or more pages through ids stored in the session by an earlier call; for example, stored
    // [r1, r2, r3] with offset 2 opens r3.
    int pageOffset = ParameterManager.getPageOffset(request, -1);
    
    String actionTarget = request.getParameter("target");
    List<String> recordIdList = null;
    List<String> mediaIdList = null;
    String[] mediaIdArray = null;
    
    // On the paging path mediaIdList stays null, so only the record editor or the fallback to get
    // can follow.
    if (pageOffset >= 0) {
    	//retrieve the recordId's from the session so that previous and next pointers can be retrieved
    	recordIdList = SessionManager.getMediaIdsToEdit(request);
    } else {
    	pageOffset = 0;
    	mediaIdArray = request.getParameterValues("activeIds");
      if (mediaIdArray != null && mediaIdArray.length > 0) {
      	mediaIdList = new ArrayList<String>();
      	recordIdList = new ArrayList<String>();
        for (String eachid : mediaIdArray) {
          LunaCollectionId collectionId = InscribeMedia.getCollectionId(eachid);
          //either a valid media uniqueMediaId or record Id is passed
          //if media id is passed, cannot have the info from user/collection index just get the media by id
          //if id passed is a record id get the RECORD_MEDIAID from the record if exists that maps to the media
          //if RECORD_MEDIAID doesn't exist, pass the record id to the form so that the media can be added once saved
        	if (collectionId.isValid() && (!collectionId.isValidCollection() || (actionTarget != null && actionTarget.equalsIgnoreCase("media")))) {
            mediaIdList.add(eachid);
          }
        	else {
        		String recordId = InscribeMedia.getRecordId(eachid, true);
        		if (StringUtils.isNotEmpty(recordId)) {
        			// The record id string is de-duplicated, so several selected media of one
        			// record open that record only once.
        			String recordIdString = InscribeMedia.getRecordId(eachid, false);
        			if (!recordIdList.contains(recordIdString)) {
        				recordIdList.add(recordIdString);
        			}
        		}
        		else {
        			recordIdList.add(eachid);
        		}
        	}          
        }
        //set the media id list to the session
        if (recordIdList != null && !recordIdList.isEmpty()) {
        	// Only record ids are stored in the session. Paging with an offset therefore works for
        	// records and never for media.
        	SessionManager.setMediaIdsToEdit(request, recordIdList);
        }
      }
    }
    
    boolean showCommitted = Boolean.parseBoolean(request.getParameter("showCommitted"));
    List<Map<String, String>> mediaList = null;
    
    if (mediaIdList != null && !mediaIdList.isEmpty()) {
    	
    	mediaList = new ArrayList<Map<String, String>>();
    	
    	for (String mediaIdString : mediaIdList) {

    		Map<String, String> mediaDetails = new HashMap<String, String>();

    		LunaCollectionId collectionId = InscribeMedia.getCollectionId(mediaIdString);
    		String mediaId = InscribeMedia.getMediaId(mediaIdString, true);
    		try {
    			// With showCommitted false, the first fetch is the draft and the second is the
    			// committed copy. With showCommitted true, both names refer to one committed
    			// object.
    			MediaVo mediaRecord = inscribe.getMediaXml(collectionId, mediaId, showCommitted);
    			MediaVo mediaRecordCommitted = null;
    			boolean isDraft = true;
    			if (!showCommitted) {
    				//if mediaRecord is null then the media has only been committed and no draft edits exist.
    				//If show uncommitted is false there would be no committed record
    				mediaRecordCommitted = inscribe.getMediaXml(collectionId, mediaId, true);
    			} else {
    				mediaRecordCommitted = mediaRecord;
    			}
    			// fall back to the committed record when no draft exists
    			if (mediaRecord == null && mediaRecordCommitted != null) {
    				mediaRecord = mediaRecordCommitted; 
    				isDraft = false;
    			}
    			
    			//user is either the owner or shared owner of the media so set the required info in the mediaDetails map 
    			if (mediaRecordCommitted != null && 
    					(String.valueOf(user.getId()).equals(mediaRecordCommitted.getOwner()) || mediaRecordCommitted.isPublicEdit())) {
    				// URLs are filled using the request's collection, or the default collection,
    				// not the collection parsed from each id.
    				mediaDetails.put("urlSize1", MediaVo.fillSpsInUrl(mediaRecord.getUrlSize(1), collection));
    				mediaDetails.put("urlSize0", MediaVo.fillSpsInUrl(mediaRecord.getUrlSize(0), collection));
    				mediaDetails.put("mediaType", mediaRecord.getMediaType());
    				mediaDetails.put("mediaId", mediaId);
    				mediaDetails.put("isDraft", Boolean.toString(isDraft));
    				mediaDetails.put("status", mediaRecord.getStatus());
    				String filename = mediaRecord.getFileName();
    				if (StringUtils.isNotEmpty(filename)) {
    				  mediaDetails.put("fileExt", filename.substring(filename.lastIndexOf(".") + 1));
    				}
    				//get the media fields
    				mediaDetails.put("mediaFields", mediaRecord.toJSONForm(lunaCollectionId, inscribe, mediaRecordCommitted).toString());
    				// The isOwner key is only added for the owner. For public-edit media it is
    				// absent rather than "false".
    				if (String.valueOf(user.getId()).equals(mediaRecordCommitted.getOwner())) {
    					mediaDetails.put("isOwner", Boolean.toString(true));
    				}
    				
    				mediaList.add(mediaDetails);
    			}
    		}  catch (Exception e) {
    			e.printStackTrace();
    			logger.error("Error while retreiving the media info for " + mediaId + "\n", e);
    		}  		
    	}

    	// mediaList is added even when every id was skipped, so the view can get an empty list.
    	mv.addObject("mediaList", mediaList);
    	Label labelDetails = inscribe.getSystemLabelByUser(user, Label.systemLabel.STARRED);
      if(labelDetails != null) {
        mv.addObject("starLabelId", labelDetails.getId());
      }	
    }
    else if (recordIdList != null && !recordIdList.isEmpty()) {
    	
    	mv.setViewName("recordEditorView");

    	// Previous and next paging is set up only for more than one record. An offset past the end
    	// is clamped to the last index; for example, with 3 ids an offset of 7 becomes 2. Each
    	// page holds one record because the page size is 1.
    	if (recordIdList.size() > 1) {
    		//set previous- next record stuff
    		if (pageOffset >= recordIdList.size()) {
    			pageOffset = recordIdList.size() - 1;
    		}  		
    		PagedResults pagedResults = new PagedResults(recordIdList.size(), 1);
    		pagedResults.initialize(request, recordIdList.size(), pageOffset);
    		mv.addObject("pagedResults", pagedResults);	
    	}

    	try {
    		// Any failure from here on, including an offset beyond a single stored id, is caught
    		// and logged below, and the view is returned without record data.
    		String id = recordIdList.get(pageOffset);
    		LunaCollectionId collectionId = InscribeMedia.getCollectionId(id);
    		String recordId = InscribeMedia.getRecordId(id, true);
    		Record record = null;
    		// An id with no record part gets a new record fetched with the "new" id, and the id's
    		// media part is attached to it as a long.
    		if (recordId == null) {
    			//construct new record and add the media to the record
    			record = inscribe.getRecord(collectionId, Template.entityType.Record, "", "new", user, -1, true);
    			String mediaId = InscribeMedia.getMediaId(id, true);
    			record.addMedia(Long.parseLong(mediaId));
    		}
    		else {
    			// The draft record is tried first (last argument true). If there is none, the
    			// non-draft record is loaded, and only a record found as a draft is marked with
    			// setDraft(true).
    			record = inscribe.getRecord(collectionId, Template.entityType.Record, "", recordId, user, -1, true);
    			if (record == null) {
    				record = inscribe.getRecord(collectionId, Template.entityType.Record, "", recordId, user, -1, false);
    			} else {
    				record.setDraft(true);
    			}
    		}
    		RecordEditorHelper editorHelper = new RecordEditorHelper();
    		// The editor's URL is built from the collection id and the record's own id, which for
    		// a new record is whatever the service assigned.
    		editorHelper.constructModelAndView(mv, user,collectionId, record, -1, Template.entityType.Record, "/editor/e/record/" + collectionId.toString() + "/" + record.getId(), inscribe);
    	}
    	catch(Exception e) {
    		logger.error("Failed to populate media edits ", e);
    	}
    }
    else {
    	// With nothing selected, the call delegates to get with the same request and parameters,
    	// so the user lands on the thumbnail listing.
    	return this.get(request, response);
    }

    return mv;
  }
  
  /**
   * Get the difference in fields in the media attached to the record
   * @param request
   * @param response
   * @return ModelAndView
   * @throws Exception 
   */
  @RequestMapping("/getRecordMediaChangeInfo")
  public ModelAndView getRecordMediaChangeInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
  	
  	// Returns one JSON object through JsonView under "object", merging the record field
  	// differences with the media field differences for the same mixed id.
  	User user = controllerHelper.getUser(request);
    String id = request.getParameter("id");
    LunaCollectionId lunaCollectionId = InscribeMedia.getCollectionId(id);
    String recordId = InscribeMedia.getRecordId(id, true);
    
    ModelAndView mv = new ModelAndView(new JsonView());
    
    JSONObject changesMade = new JSONObject();
    
    Record recordDraft = null;
    if (StringUtils.isNotEmpty(recordId)) {
    	recordDraft = inscribe.getRecord(lunaCollectionId, recordId, user, true);
    	Record committedRecord = inscribe.getRecord(lunaCollectionId, recordId, user);
    	// The record differences are computed only when a committed record exists; otherwise only
    	// media differences can appear.
    	JSONObject fieldsComparison = committedRecord == null ? null : committedRecord.compareFields(recordDraft);
    	if(fieldsComparison != null) {
    		changesMade.accumulateAll(fieldsComparison);
    	}
    }
    
    String mediaId = InscribeMedia.getMediaId(id, true);
    if (StringUtils.isNotEmpty(mediaId)) {
    	MediaVo mediaDraft = inscribe.getMediaXml(lunaCollectionId, mediaId, false);
    	MediaVo mediaRecordCommitted = inscribe.getMediaXml(lunaCollectionId, mediaId, true);
    	if (mediaRecordCommitted != null) {
    		// The media differences are added only when a committed media copy exists. Because
    		// accumulateAll accumulates, a key that appears in both diffs ends up holding several
    		// values.
    		changesMade.accumulateAll(mediaRecordCommitted.compareFields(mediaDraft));
    	}
    }
    
    mv.addObject("object", changesMade);
    
    return mv;
  }
  
  /**
   * Commits or reverts a record together with its media
   * @param request
   * @param response
   * @throws Exception
   */
  @RequestMapping("/saveRecord")
  public void saveRecord(HttpServletRequest request, HttpServletResponse response) throws Exception {
  	
  	// Applies the action to the record and then to the media of the same id, record first. Any
  	// action other than commit or revert does nothing, and no response body is written either way.
  	User user = controllerHelper.getUser(request);
    String id = request.getParameter("id");
    LunaCollectionId lunaCollectionId = InscribeMedia.getCollectionId(id);
    String recordId = InscribeMedia.getRecordId(id, true);
    String mediaId = InscribeMedia.getMediaId(id, true);
    String action = request.getParameter("action");
    
    if (StringUtils.isNotEmpty(action)) {
    	if (action.equals("commit")) {
    		inscribe.commitRecord(lunaCollectionId, Template.entityType.Record, recordId, user);
    		inscribe.commitRecord(lunaCollectionId, Template.entityType.Media, mediaId, user);
    	}
    	else if (action.equals("revert")) {
    		inscribe.revertRecord(lunaCollectionId, Template.entityType.Record, recordId, user);
    		inscribe.revertRecord(lunaCollectionId, Template.entityType.Media, mediaId, user);
    	}
    } 
  }

  /**
   * This endpoint will delete a media with given mediaId from the collection as specified
   * by CollectionId. The media delete will be permitted after verifying the user making
   * the request has "delete:media:[collectionId]" permission
   * 
   * @param request
   * @param response
   * @throws Exception
   */
  @RequestMapping(value="/delete", method=RequestMethod.POST)
  public void delete(HttpServletRequest request, HttpServletResponse response) throws Exception {

  	// Accepts POST only. It deletes only when mediaId is non-empty and the Shiro subject has the
  	// "delete:media:<collection id>" permission; otherwise it does nothing and writes no response.
  	User user = controllerHelper.getUser(request);
    String mediaId = request.getParameter("mediaId");
    LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
    
    //check user's permission to delete media
    Subject subject = SecurityUtils.getSubject();
		
    // Thanks to short-circuit evaluation, the collection id is converted to a string only after
    // mediaId is known to be non-empty.
    if (StringUtils.isNotEmpty(mediaId) && subject.isPermitted("delete:media:" + lunaCollectionId.toString())) {
    	
    	//delete the media from the collection
    	inscribe.deleteMedia(lunaCollectionId, mediaId, user);
    	
    	// commit index changes
    	inscribe.commitIndex();
    }
  }
  
  /**
   * This endpoint updates the media status, or saves, commits or reverts the
   * media field and access changes.
   * 
   * @param request
   * @param response
   * @throws Exception
   */
  @RequestMapping("/saveMediaDetails")
  public void saveMediaDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {

  	// Has two modes: a status parameter triggers a status-only update, and otherwise a JSON
  	// "value" carries fields, access and an action. output stays "Failed" unless the JSON path
  	// completes.
  	String output = "Failed";
  	User user = controllerHelper.getUser(request);
  	LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
  	
  	// A missing or invalid collection falls back to the collection with unique id 0, as in
  	// getMediaEdit.
  	if (lunaCollectionId == null || !lunaCollectionId.isValid()) {
  	  lunaCollectionId = CollectionService.getCollectionByUniqueId(0).getId();
  	}
  	
  	String mediaId = null;
  	String action = null;
  	
  	String status = request.getParameter("status");
  	// In status mode with a mediaId, the draft copy is checked first and then the committed copy.
  	// A user who is not a super admin must own the media or it must allow public edit, otherwise
  	// the call returns without writing a response. In status mode the method always returns before
  	// writing any response.
  	if (StringUtils.isNotEmpty(status)) {
  		mediaId = request.getParameter("mediaId");
  		List<String> mediaIdList = null;
  		if (StringUtils.isNotEmpty(mediaId)) {
  			MediaVo statusMedia = inscribe.getMediaXml(lunaCollectionId, mediaId, false);
  			if (statusMedia == null) {
  				statusMedia = inscribe.getMediaXml(lunaCollectionId, mediaId, true);
  			}
  			//only the owner, an editor of public-edit media or a super admin can change the media status
  			if (!SecurityUtils.getSubject().hasRole(PermissionManager.getRoleSuperAdmin())
  					&& (statusMedia == null || !(String.valueOf(user.getId()).equals(statusMedia.getOwner()) || statusMedia.isPublicEdit()))) {
  				return;
  			}
  			// Without a mediaId, mediaIdList stays null and is passed to updateMediaStatus as it
  			// is.
  			mediaIdList = new ArrayList<String>();
    		mediaIdList.add(mediaId);
  		}  		
  		inscribe.updateMediaStatus(lunaCollectionId, user, mediaIdList, status);
    	inscribe.commitIndex();
    	return;
  	}else{
  	
  		try {
  			String data = request.getParameter("value");
  			JSONObject mediaJson = JSONObject.fromObject(data);
  			mediaId = mediaJson.get("mediaId").toString();

  			if (StringUtils.isNotEmpty(mediaId)) {
  				Map<String, String> fieldMap = new HashMap<String, String>();
  				JSONArray fieldArray = mediaJson.getJSONArray("fields");
  				
  				//get the required media object
  				MediaVo mediaRecord = inscribe.getMediaXml(lunaCollectionId, mediaId, false);
  				if (mediaRecord == null) {
  					mediaRecord = inscribe.getMediaXml(lunaCollectionId, mediaId, true);
  				}
  				   // remove all exiting fields 
  				if (mediaRecord == null || !(String.valueOf(user.getId()).equals(mediaRecord.getOwner()) || mediaRecord.isPublicEdit())) {
  					throw new Exception("Media cannot be edited by this user");
  				}
  				// Every field is removed first and then rebuilt from the posted list, so any field
  				// missing from the request is deleted from the media.
  				mediaRecord.removeAllFields();
  				
  				int n = fieldArray.size();
  				for (int i = 0; i < n; i++) {
  					// Index 0 of each pair is the field name. The value is taken from index 1 only
  					// when the array has exactly 3 elements, and is otherwise empty. For example
  					// ["title","x",true] gives title=x, and ["title"] gives title="". Pairs with
  					// an empty name are skipped.
  					JSONArray fieldNameValuePair = (((JSONObject)fieldArray.get(i)).getJSONArray("field_name_value_pair"));
  					String fieldName = fieldNameValuePair.getString(0);

  					if (StringUtils.isNotEmpty(fieldName)) {
  						String fieldValue = "";
  						if (fieldNameValuePair.size() == 3) {
  							fieldValue = fieldNameValuePair.getString(1);
  						}
  						mediaRecord.addField(fieldName, fieldValue); 
  						fieldMap.put(fieldName, fieldValue);
  					}
  				}

  				action = mediaJson.get("actionReq").toString();

  				//set access permission for the record
  				boolean isPublic = false;
  				boolean isPublicRead = false;
  				boolean isPublicEdit = false;
  				boolean isPublicDelete = false;

  				// When "access" is an array, the media becomes public and elements 1 to 3 set
  				// read, edit and delete. Any other value makes it non-public and leaves those
  				// three flags as they were.
  				if (mediaJson.get("access") instanceof JSONArray) {
  					JSONArray accessPermissionValue = (JSONArray)mediaJson.get("access");
  					isPublic = true;
  					if (accessPermissionValue.getBoolean(1)) {
  						isPublicRead = true;
  					}
  					if (accessPermissionValue.getBoolean(2)) {
  						isPublicEdit = true;
  					}
  					if (accessPermissionValue.getBoolean(3)) {
  						isPublicDelete = true;
  					}
  				}

  				mediaRecord.setPublic(isPublic);

  				if (isPublic) {
  					mediaRecord.setPublicRead(isPublicRead);
  					mediaRecord.setPublicEdit(isPublicEdit);
  					mediaRecord.setPublicDelete(isPublicDelete);
  				}

  				//save the media 
  				if ("commit".equals(action)) {
  					inscribe.saveMedia(lunaCollectionId, mediaRecord, user, "Media fields edited", true);
  				} else if("saveDraft".equals(action)) {
        		inscribe.saveMedia(lunaCollectionId, mediaRecord, user, "Media fields edited", false);
        	} else if("rollback".equals(action)) {
        		inscribe.revertRecord(lunaCollectionId, Template.entityType.Media, mediaId, user);
        	}
  				output = "Saved";
  			} 

  		} catch (Exception e){
  			logger.error("Media update failed ", e);
  		}
  	
  	}
  	
  	//send response back to the caller
  	try {
  		// When a mediaId was read, the body is the current media JSON (draft preferred, committed
  		// as fallback) with isDraft, not the {"output": ...} object. A failure after mediaId was
  		// read therefore still returns media JSON.
  		OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream());
  		JSONObject jsonOutput = new JSONObject();
  		jsonOutput.put("output", output);
  		
  		boolean isDraft = true;
			MediaVo mediaRecord = StringUtils.isEmpty(mediaId) ? null : inscribe.getMediaXml(lunaCollectionId, mediaId, false);
			MediaVo mediaRecordCommitted = null;
			mediaRecordCommitted = StringUtils.isEmpty(mediaId) ? null : inscribe.getMediaXml(lunaCollectionId, mediaId, true);
			
			// fall back to the committed record when no draft exists
			if (mediaRecord == null && mediaRecordCommitted != null) {
				mediaRecord = mediaRecordCommitted; 
				isDraft = false;
			}
  		
  		if (mediaRecord == null) {
  			outToCaller.write(jsonOutput.toString());
  		} else {
  			JSONObject mediaJson = mediaRecord.toJSONForm(lunaCollectionId, inscribe, mediaRecordCommitted);
  			mediaJson.accumulate("isDraft", isDraft);
  			outToCaller.write(mediaJson.toString());
  		}
	
  		outToCaller.flush();
  		outToCaller.close();
  	} catch(IOException e) {
  		// Only IOException is caught here; other exceptions from the media lookups propagate out
  		// of the handler.
  		logger.error("Error while sending the response", e);
  	}
  }
   
  /**
   * Writes the media fields and metadata as JSON to the response
   * @param request
   * @param response
   * @throws Exception
   */
  @RequestMapping(value="getMediaMetaData", method = RequestMethod.GET)
  public void getMediaMetaData(HttpServletRequest request, HttpServletResponse response) throws Exception {
  	
  	// Loads the draft first and falls back to the committed copy, using the default collection
  	// when none is valid. The media must exist, because its fields are read without a null check.
  	String mediaId = request.getParameter("mediaId");
    LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
    MediaVo mediaXml = null;
    
    if (lunaCollectionId == null || !lunaCollectionId.isValid()) {
      lunaCollectionId = CollectionService.getCollectionByUniqueId(0).getId();
    }
    
    mediaXml = inscribe.getMediaXml(lunaCollectionId, mediaId, false);
    if (mediaXml == null) {
      mediaXml = inscribe.getMediaXml(lunaCollectionId, mediaId, true);
    }
    
    OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream());
    
    // custom fields followed by the media metadata
    JSONObject mediaMetadata = new JSONObject();
    JSONObject mediaFields = mediaXml.getFieldMapJson();
    
    if (mediaFields != null) {
      // Custom fields are nested under a localized title key, while the metadata from
      // getMetaData(true) is merged at the top level.
      mediaMetadata.accumulate(WebMessageManager.getMessage(MessageManager.MessageKeys.MEDIA_INFO_CUSTOM_FIELDS_TITLE, request), mediaFields);
    }
    
    mediaMetadata.accumulateAll(mediaXml.getMetaData(true));
    
    outToCaller.write(mediaMetadata.toString());
    outToCaller.flush();
    outToCaller.close();
  }
  
	/**
   * Add the given media to a label
   * 
   * @param mediaIdsToLabel
   * @param labelId
   * @param label
   * @param type
   * @param user
   * @throws Exception 
   */
  private void addMediaToLabel(String[] mediaIdsToLabel, int labelId, String label, Label.labelType type, User user) throws Exception {

   // Runs only when there are ids and either a label name or a positive label id. The final true
   // argument adds the media to the label.
   if(mediaIdsToLabel != null && mediaIdsToLabel.length > 0 && (StringUtils.isNotEmpty(label) || labelId > 0)) {
     inscribe.updateMediaLabel(user, Arrays.asList(mediaIdsToLabel), labelId, label, type, true);
   }
   
  }
  
  /**
   * Remove the given media from a label
   * 
   * @param mediaIds
   * @param labelId
   * @param type
   * @param user
   * @throws Exception 
   */
  private void removeMediaFromLabel(String[] mediaIds, int labelId, Label.labelType type, User user) throws Exception {
    
    // Needs a positive label id, so a missing starred label (id -1) removes nothing. The final
    // false argument removes the media.
    if(mediaIds != null && mediaIds.length > 0 && labelId > 0) {
      inscribe.updateMediaLabel(user, Arrays.asList(mediaIds), labelId, null, type, false);
    } 
  }

  /**
   * Returns a JSON array of matching media. When nothing matches or no branch applies, the body is
   * empty.
   */
  @RequestMapping(value="searchMedia", method= RequestMethod.GET)
  public void searchMedia(HttpServletRequest request, HttpServletResponse response) {
    
    User user = controllerHelper.getUser(request);
    LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
    int pageOffset = ParameterManager.getPageOffset(request, 0);
    int pageSize = SessionManager.getPageSize(request);
    InscribeMediaSearchResult mediaSearchResult = null;
  
    try {
      
      String field = request.getParameter("field");
      String value = request.getParameter("value");
    	
    	//if value has no query syntax characters wrap value in quotes
    	 value = (StringUtils.isNotEmpty(value) && StringUtils.containsNone(value, new char[]{'+', '-', '&', '|', '!', '(', ')', '{', '}', '[', ']', '^', '"', '~', '*', '?', ':', '\\'})) ? "\"" + value + "\"" : value;
    	
      if(StringUtils.isNotEmpty(value)) {
      	   	
      	// Without a field, the value alone is the query. Only the media id, filename, size-0 URL
      	// and media type fields are returned.
      	String searchQuery = StringUtils.isEmpty(field) ? value : field + ":" + value;
      	List<String> fields = new ArrayList<String>();
        fields.add(SearchDAO.INTERNAL._MEDIAID.toString());
        fields.add(MediaVo.INDEX_FIELD.FILENAME.toString());
        fields.add(MediaVo.INDEX_FIELD.URLSIZE0.toString());
        fields.add(MediaVo.INDEX_FIELD.MEDIA_TYPE.toString());
        
        mediaSearchResult = inscribe.findMedia(lunaCollectionId, searchQuery, fields, null, null);
      }
      else {
        
        if(request.getParameter("label") != null) {
          
          Label labelDetails = inscribe.getLabel(Integer.parseInt(request.getParameter("label")), user);
          
          if(labelDetails != null && labelDetails.getMediaIds() != null) {
          	
            List<String> mediaIds = new ArrayList<String>(); 		
            for(String id : labelDetails.getMediaIds()) {
        			
            	// An id that does not start with "-" is cut so that it starts at its first "-".
            	// For example "abc-12" becomes "-12". Duplicates are then dropped.
            	if(!id.startsWith("-")) {
            	  id = id.substring(id.indexOf("-"));
            	}
            	
              if (!mediaIds.contains(id)) {
                mediaIds.add(id);
              }
        		}
            mediaSearchResult = inscribe.getMediaList(mediaIds, pageOffset, pageSize);
          }
        }
        
        else if (request.getParameter("filter") != null && request.getParameter("filter").equals(Project.systemLabels.ORPHAN_MEDIA.toString())) {
        	
        	List<String> fields = new ArrayList<String>();
          fields.add(SearchDAO.INTERNAL._MEDIAID.toString());
          fields.add(MediaVo.INDEX_FIELD.FILENAME.toString());
          fields.add(MediaVo.INDEX_FIELD.URLSIZE0.toString());
          fields.add(MediaVo.INDEX_FIELD.MEDIA_TYPE.toString());
          // Lists all media-type entries, passing start 0 and -1 as the trailing limit arguments.
          mediaSearchResult = inscribe.findMedia(lunaCollectionId, SearchDAO.INTERNAL._TYPE.toString() + ":" + Template.entityType.Media.toString(), fields, null, null, 0, -1);  
        	
        }
      }
    	
      //write results back to json view
      OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream());
      if (mediaSearchResult != null && CollectionUtils.isNotEmpty(mediaSearchResult.getMediaList())) {
      	outToCaller.write(JSONArray.fromObject(mediaSearchResult.getMediaList()).toString());
      }
      
      outToCaller.flush();
      outToCaller.close();  
    
    }
    catch(Exception e) {
      e.printStackTrace();
      System.err.println(e);
    }
  }
  
  /**
   * Searches records and media in the given collections
   * @param searchQuery
   * @param includeMediaFilter
   * @param excludeMediaFilter
   * @param user
   * @param collectionIds
   * @param isQuickSearch
   * @param start
   * @param maxResults
   * @param displayFields
   * @param sortFields
   * @return InscribeMediaSearchResult, or null if no collections are given
   * @throws Exception
   */
  private InscribeMediaSearchResult handleSearch(String searchQuery, String includeMediaFilter, String excludeMediaFilter,
      User user, List<LunaCollectionId> collectionIds, boolean isQuickSearch, int start, int maxResults,
      Map<LunaCollectionId, List<String>> displayFields, List<String> sortFields) throws Exception {
    
    // Returns null for a null or empty list, so callers get no results instead of a search.
    if(collectionIds == null || collectionIds.isEmpty()) {
      return null;
    }
    
    // build the list of field names to include in the search results
    List<String> fields = new ArrayList<String>();
    fields.add(SearchDAO.INTERNAL._ID.toString());
    fields.add(SearchDAO.INTERNAL._COLLECTION.toString());
    
    if(CollectionUtils.isNotEmpty(collectionIds)) {
      // add the display fields for each collection
      for(LunaCollectionId lunaCollectionId : collectionIds) {
        // displayFields must be non-null, since it is read for every collection. Fields shared by
        // several collections are added again, because the list does not remove duplicates.
        if(CollectionUtils.isNotEmpty(displayFields.get(lunaCollectionId))) {
          fields.addAll(displayFields.get(lunaCollectionId));
        }
      }
    }
    
    // facet on the media id
    List<String> mediaFaucets = new ArrayList<String>(1);
    mediaFaucets.add(SearchDAO.INTERNAL._MEDIAID.toString().toString());
    
    // The media id list is passed as the facet fields, and start and maxResults give the page
    // window.
    return inscribe.findRecordMedia(collectionIds, user, searchQuery, includeMediaFilter, excludeMediaFilter, isQuickSearch, fields, displayFields, sortFields, mediaFaucets, start, maxResults);
  }
  
  /**
   * Adds the selected media to a label, or stars / unstars them
   * @param request
   * @param response
   * @throws Exception
   */
  @RequestMapping(value="processEntity", method=RequestMethod.POST)
  public void processEntity(HttpServletRequest request, HttpServletResponse response) throws Exception {
    
    // Always answers {"response":"saved"} unless an exception is raised, in which case it is
    // logged and rethrown.
    String objectId[] = request.getParameterValues("activeIds");
    
    String labelId = request.getParameter("labelId");
    String action = request.getParameter("actionReq");

    try {
      
      User user = controllerHelper.getUser(request);
      
      //starring uses the user's single starred label
      if(StringUtils.isNotEmpty(labelId)) {
        // A labelId takes priority over any action: the media are added to that label as a SYSTEM
        // label type.
        addMediaToLabel(objectId, Integer.parseInt(labelId), null, Label.labelType.SYSTEM, user);
      }
      else if(action != null && (action.equals("star") || action.equals("xstar"))) {
        Label label = inscribe.getSystemLabelByUser(user, Label.systemLabel.STARRED);
        // With no starred label, the id is -1. star still adds, because the STARRED name is
        // passed, while xstar removes nothing because of removeMediaFromLabel's positive-id check.
        int starredLabelId = label == null ? -1 : label.getId();
        
        if(action.equals("star")) {
          addMediaToLabel(objectId, starredLabelId, Label.systemLabel.STARRED.toString(), Label.labelType.SYSTEM, user);
        } 
        else if(action.equals("xstar")) {
          removeMediaFromLabel(objectId, starredLabelId, Label.labelType.SYSTEM, user);
        }
      }
      
      //json response
      OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream());
      JSONObject json = new JSONObject();
      json.put("response", "saved");
      outToCaller.write(json.toString());
      
      outToCaller.flush();
      outToCaller.close();
      
    } catch (Exception e) {
    	e.printStackTrace();
      logger.error(e.toString());
      throw e;
    }
  }
  
  /**
   * Deletes a filter
   * @param request
   * @param response
   * @throws Exception
   */
  @RequestMapping(value="updateFilter", method=RequestMethod.POST)
  public void updateFilter(HttpServletRequest request, HttpServletResponse response) throws Exception {
    
    // Only actionReq=delete does anything. The filter is deleted only when inscribe.getFilter
    // returns it for the current user. No response body is written.
    String filterId = request.getParameter("id");
    String action = request.getParameter("actionReq");
    MediaFilterService filterService = new MediaFilterService();
    if(action != null && StringUtils.isNotEmpty(filterId)) {
      if(action.equals("delete") && inscribe.getFilter(Integer.parseInt(filterId), controllerHelper.getUser(request)) != null) {
        filterService.deleteFilter(Integer.parseInt(filterId));
      }
    }
  }
  
  /**
   * Deletes the selected media, records, or both, depending on the target
   * @param deleteTarget
   * @param selectedIds
   * @param user
   * @return true if every permitted delete succeeded
   */
  private boolean deleteRequest(String deleteTarget, String[] selectedIds, User user) {
  	
  	// Returns false when the target is empty or no ids are given. Otherwise it starts at true and
  	// ANDs in each delete result, so one failure makes the result false while later ids are still
  	// processed. For example, with three ids and the second failing, the result is false and the
  	// third is still deleted.
  	boolean isDeleted = false;
    Subject subject = SecurityUtils.getSubject();
    LunaCollectionId lunaCollectionId = null;
      
    if (StringUtils.isNotEmpty(deleteTarget) && selectedIds != null && selectedIds.length > 0) {
    		
    	isDeleted = true;
    	
      //check whether the delete request if for Media, Record or Media and Record
    	for (String id : selectedIds) {
    		
    		String mediaId = InscribeMedia.getMediaId(id, true);
    		String recordId = InscribeMedia.getRecordId(id, true);
    		lunaCollectionId = InscribeMedia.getCollectionId(id);

    		// Ids whose collection lacks the needed permission are skipped and do not change the
    		// result. An unknown target deletes nothing and still returns true.
    		if (deleteTarget.equals("Media") && subject.isPermitted("delete:media:" + lunaCollectionId.toString())) {	
    			try {
    				isDeleted = (inscribe.deleteMedia(lunaCollectionId, mediaId, user) && isDeleted);
    			} catch (Exception e) {
    				isDeleted = false;
    				logger.error("Error while deleting media- " + mediaId, e);
    			}
    		}
    		else if (deleteTarget.equals("Record") && subject.isPermitted("delete:entity:" + lunaCollectionId.toString())) {
    			try {
    				isDeleted = (inscribe.deleteRecord(lunaCollectionId, recordId, user) && isDeleted);
    			} catch (Exception e) {
    				isDeleted = false;
    				logger.error("Error while deleting record- " + recordId, e);
    			}
    		}
    		else if (deleteTarget.equals("xMediaRec") && 
    				subject.isPermitted("delete:entity:" + lunaCollectionId.toString()) && subject.isPermitted("delete:media:" + lunaCollectionId.toString())) {
    			try {
            // xMediaRec needs both the entity and the media delete permission. It deletes both
            // parts together when both exist, or just the part that exists; an id with neither
            // part is left alone.
            if (StringUtils.isNotEmpty(recordId) && StringUtils.isNotEmpty(mediaId)) {
              isDeleted = (inscribe.deleteRecordAndMedia(lunaCollectionId, recordId, mediaId, user) && isDeleted);
            } else if (StringUtils.isNotEmpty(recordId)) {
              isDeleted = (inscribe.deleteRecord(lunaCollectionId, recordId, user) && isDeleted);
            } else if (StringUtils.isNotEmpty(mediaId)) {
              isDeleted = (inscribe.deleteMedia(lunaCollectionId, mediaId, user) && isDeleted);
            }
    			} catch (Exception e) {
    				isDeleted = false;
    				logger.error("Error while deleting media- " + mediaId, e);
    			}
    		}
    	}
    }
    
    //commit index changes
  	inscribe.commitIndex();
  	
  	return isDeleted;
  }
  
  /**
   * Copies the selected media to the destination collection
   * @param request
   * @param response
   * @throws Exception
   */
  @RequestMapping("/copy")
  public void copy(HttpServletRequest request, HttpServletResponse response) throws Exception {
    
    // Copies each distinct media of the selection into the collection named by destCollId. Without
    // destCollId or activeIds, nothing is copied and no response is written.
    String copyToCollIdString = request.getParameter("destCollId");
    String[] selectedIds = request.getParameterValues("activeIds");
    User user = controllerHelper.getUser(request);
    
    if(copyToCollIdString != null && selectedIds != null) {
      
      //get all unique media ids
    	List<String> mediaIds = new ArrayList<String>();
    	
      for (String id : selectedIds) {  		
    		String mediaId = InscribeMedia.getMediaId(id, true);
    		if (StringUtils.isNotEmpty(mediaId)) {
    			// Ids are rebuilt from collection and media id alone, so two selections that point
    			// at the same media of different records are copied once.
    			String uniqueMediaId = InscribeMedia.constructId(InscribeMedia.getCollectionId(id), null, mediaId);
    			if (!mediaIds.contains(uniqueMediaId)) {
    				mediaIds.add(uniqueMediaId);
    			}
        }
      }
      
      List<String> failedIds = new ArrayList<String>();
      //copy them to collection id passed in request
      for (String id : mediaIds) {
      	try {
      		// get the source media info and it's media object reference
      		String mediaId = InscribeMedia.getMediaId(id, true);
      		MediaVo srcMedia = null;
      		LunaCollectionId lunaCollectionId = null;
      		if (StringUtils.isNotEmpty(mediaId)) {
      			lunaCollectionId = InscribeMedia.getCollectionId(id);
      			// The source is read from its committed copy. Without one, the id counts as
      			// failed.
      			srcMedia = inscribe.getMediaXml(lunaCollectionId, mediaId, true);
      		}
        	
      		if (srcMedia != null) {
      			MediaServiceFacade mediaServiceFacade = MediaServiceFacade.getInstance();
      			Media media = mediaServiceFacade.getMediaById(lunaCollectionId.getUniqueCollectionId(), Long.parseLong(mediaId));
      			// The Media object is repointed at the destination collection before copyMedia,
      			// and the same object is then wrapped in the new MediaVo.
      			media.setCollectionId(new LunaCollectionId(copyToCollIdString).getUniqueCollectionId());
      			long newMediaId = mediaServiceFacade.copyMedia(media);

      			// A negative id from copyMedia is turned into an exception, which the catch below
      			// records as a failed id.
      			if (newMediaId < 0) {
      				throw new Exception("media copy failed");
      			}

      			MediaVo copiedMedia = new MediaVo(media);
      			// The copy is owned by the requesting user, not by the source's owner, and keeps
      			// the source filename.
      			copiedMedia.setOwner(user.getId());
      			copiedMedia.setFileName(srcMedia.getFileName());
      			
      			Map<String, String> fieldMap = srcMedia.getFieldMap();
      			//copy media fields
        		if (fieldMap != null && !fieldMap.isEmpty()) {
        			for (String key : fieldMap.keySet()) {
        				copiedMedia.addField(key, fieldMap.get(key));
        			}
        		}

        		Map<String, String> metadataSummary = srcMedia.getMetadataSummaryMap();
        		if (metadataSummary != null && !metadataSummary.isEmpty()) {
        			JSONObject metadataSummaryJson = new JSONObject();
        			metadataSummaryJson.accumulateAll(metadataSummary);
        			// The summary map is copied through addMetadata with the true flag, and the
        			// full metadata from getMetaData(false) is added separately below.
        			copiedMedia.addMetadata(metadataSummaryJson, true);
        		}

        		JSONObject metadataJson = srcMedia.getMetaData(false);
        		if (metadataJson != null && !metadataJson.isEmpty()) {
        			copiedMedia.addMetadata(metadataJson);
        		}

            String originalMediaId = srcMedia.getOriginalMediaId();
            if (originalMediaId == null) {
            	// When the source has no original media id, its own id becomes the original. A
            	// copy of a copy therefore still points at the first source.
            	originalMediaId = InscribeMedia.constructId(lunaCollectionId, null, mediaId);
            }
            copiedMedia.addOriginalMediaId(originalMediaId);
            
            //update STATUS to live
            copiedMedia.setStatus("1");
            
            // Saved as committed in the destination collection, with a change note that names the
            // source id.
            inscribe.saveMedia(new LunaCollectionId(copyToCollIdString), copiedMedia, user, "Media copied from " + id, true);
            
      		} else {
      			failedIds.add(id);
      		}
      		
      	} catch (Exception e) {
      		failedIds.add(id);
      		logger.error("Copy failed for media " + id, e);
      	}
      }
     
      //write the response back to user
      String responseText = "Successfully copied";
      
      if (!failedIds.isEmpty()) {
      	// One failed id switches the whole response to the failure text, while the other copies
      	// stay saved.
      	responseText = "Records cannot be copied to a different collection";
      }
      
      OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream());
      JSONObject json = new JSONObject();
      json.put("response", responseText);
      outToCaller.write(json.toString());
      outToCaller.flush();
      outToCaller.close();  
    }
  }
  
  /**
   * Prepares the group editor for the selected media
   * @param request
   * @param response
   * @return ModelAndView
   */
  @RequestMapping("/groupEdit")
  public ModelAndView groupEdit(HttpServletRequest request, HttpServletResponse response) {

  	// Builds the group editor model: the union of field names seen on the selected media, the
  	// media split into own, shared and uneditable lists, and a count of drafts. activeIds must be
  	// present, since the loop reads it without a null check.
  	ModelAndView mv = new ModelAndView("groupMediaEditorView");
  	controllerHelper.populateModelForUserSettings(request, mv);
  	
  	LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
  	mv.addObject(ControllerHelper.params.LUNA_COLLECTION_ID.toString(), lunaCollectionId);
    User user = controllerHelper.getUser(request);
  	
    Collection collection = CollectionService.getCollectionById(lunaCollectionId);
  	
  	String[] mediaIds = request.getParameterValues("activeIds");
  	
  	//collect the unique media ids of the selection
  	List<String> mediaIdList = new ArrayList<String>();
  	for (String eachid : mediaIds) {
  		String mediaId = InscribeMedia.getMediaId(eachid, true);
  		if (StringUtils.isNotEmpty(mediaId)) {
  			// Media parts are de-duplicated, while ids without a media part are added as they are,
  			// even when repeated.
  			if (!mediaIdList.contains(mediaId)) {
  				mediaIdList.add(mediaId);
  			}
  		}
  		else {
  			mediaIdList.add(eachid);
  		}
  	}

  	StringBuffer query = null;
  	if(mediaIdList != null && !mediaIdList.isEmpty()) {
  	  // Matches the typed media ids with one _ID clause. For an invalid collection it also
  	  // requires the user as creator or a match on the IS_PUBLIC prefix.
  	  query = new StringBuffer(SearchDAO.INTERNAL._ID.toString() + ":(");
  	  for(String id : mediaIdList) {
  		  query.append(CollectionTools.constructId(Template.entityType.Media, id));
  		  query.append(" ");
  	  }
  	  query.append(")");
  	  
      if (lunaCollectionId != null && !lunaCollectionId.isValidCollection()) {
        query.append(" AND (" + SearchDAO.INTERNAL._MEDIA_CREATED_BY + ":" + user.getId() + " OR ");
        query.append(MediaVo.INDEX_FIELD.IS_PUBLIC + ":111*)");
      }
  	}
  	
  	//get the media fields available in the collection
  	List<String> mediaFieldList = new ArrayList<String>();
  	List<String> defaultMediaList  = inscribe.getRepository().getMediaFields(lunaCollectionId);
  	
  	if (defaultMediaList != null) {
  		mediaFieldList.addAll(defaultMediaList);
  	}
 
  	List<InscribeMedia> myMedia = new ArrayList<InscribeMedia>();
  	List<InscribeMedia> sharedMedia = new ArrayList<InscribeMedia>();
  	List<InscribeMedia> unEditableMedia = new ArrayList<InscribeMedia>();
  	List<String> editMediaIds= new ArrayList<String>();
  	int totalDraft = 0;

  	// search the selected media, collect their fields and sort them by ownership
  	try {
  		
  		// The result count is capped at the number of selected ids. Any failure in this block is
  		// logged, and the view is returned without the field and media data.
  		SearchResponseDAO searchResults  = inscribe.findRecords(lunaCollectionId, Template.entityType.Media, null, query.toString(), null, null, null, 0, mediaIdList.size());  
    	
    	if (searchResults != null && searchResults.size() > 0) {
    		editMediaIds = new ArrayList<String>();
    		int n = searchResults.size();
    		for (int i = 0; i < n; i++) {
    			boolean commit = true;
    			for (String key : searchResults.getResults(i).keySet()) {
    				// Each "field_" key not ending in "_autocomplete" gives a display name made by
    				// dropping the first 6 and last 2 characters, turning underscores into spaces
    				// and capitalizing. For example "field_photo_date_s" becomes "Photo Date".
    				if (key.toLowerCase().startsWith("field_") && !key.toLowerCase().endsWith("_autocomplete")) {
    					if (!mediaFieldList.contains(key)) {
    						String display = WordUtils.capitalize(StringUtils.replace(key.substring(6, key.length() - 2), "_", " "));
    						if (!mediaFieldList.contains(display)) {
    							mediaFieldList.add(display);
    						}
    					}
    				}
    			}
    			
    			// The first _COMMIT value decides draft state. Only drafts in the own and shared
    			// lists are counted in totalDraft.
    			commit = Boolean.parseBoolean((String) ((List) searchResults.getResults(i).get(SearchDAO.INTERNAL._COMMIT.toString())).get(0));
    			
      		InscribeMedia thisMedia = inscribe.constructMedia(searchResults.getResults(i), collection);
      		editMediaIds.add(String.valueOf(thisMedia.getMediaId()));
      		// Media created by the user go to myMedia. Otherwise a '1' as the third character of
      		// the first IS_PUBLIC value puts the media in sharedMedia, and anything else puts it
      		// in unEditableMedia.
      		if (String.valueOf(user.getId()).equals((String) ((List) searchResults.getResults(i).get(SearchDAO.INTERNAL._MEDIA_CREATED_BY.toString())).get(0))) {
      			myMedia.add(thisMedia);
      			if (!commit) {
      				++totalDraft;
      			}
      		} 
      		else {
            String publicAccess = (String) ((List) searchResults.getResults(i).get(MediaVo.INDEX_FIELD.IS_PUBLIC.toString())).get(0);
            if (publicAccess.charAt(2) == '1') {
            	sharedMedia.add(thisMedia);
            	if (!commit) {
            		++totalDraft;
          		}
            }
            else {
          		unEditableMedia.add(thisMedia);
          	}
      		}
      	}
      }
    	
  		// format field data to JSON Array  
  		JSONArray fieldNameValueObject = null;
  		JSONArray fieldList = new JSONArray();
  		
  		// create JSONArray for field name to be displayed
  		if (mediaFieldList != null && !mediaFieldList.isEmpty()) {
  			for (String eachField : mediaFieldList) {
  				fieldNameValueObject = new JSONArray();
  				fieldNameValueObject.add(eachField);
  				// Each field becomes {"field_name_value_pair": [name]}, the same shape that
  				// saveMediaDetails reads, here with a name and no value.
  				fieldList.add(new JSONObject().accumulate("field_name_value_pair", fieldNameValueObject));
  			}	 
  		}
  		
  		JSONObject mediaJson = new JSONObject();
  		mediaJson.accumulate("fields", fieldList);
  		mv.addObject("mediaFields", mediaJson.toString());
  		// The total counts every media found, including uneditable ones, and editMediaIds lists
  		// them all.
  		mv.addObject("total", editMediaIds.size());
  		mv.addObject("activeIds", editMediaIds);
  		if (!myMedia.isEmpty()) {
  			mv.addObject("myMedia", myMedia);
  		}
  		if (!sharedMedia.isEmpty()) {
  			mv.addObject("sharedMedia", sharedMedia);
  		}
  		if (!unEditableMedia.isEmpty()) {
  			mv.addObject("unEditableMedia", unEditableMedia);
  		}
  		if (totalDraft > 0) {
  		  mv.addObject("totalDraft", String.valueOf(totalDraft));
  		}
    }
    catch(Exception e) {
    	logger.error("Failed to retreive the medias ", e);
    }
  	
  	return mv;
  }

  /**
   * Saves the group edits of fields, access and status
   * @param request
   * @param response
   * @throws Exception
   */
  @RequestMapping(value="/groupSave", method=RequestMethod.POST)
  public void groupSave(HttpServletRequest request, HttpServletResponse response) throws Exception {
 
  	// Reads one JSON "value" holding the ids, the fields, deleted fields, access and status. An
  	// empty record_status becomes null, which means the status is left unchanged, and only
  	// actionReq=commit saves as committed.
  	LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
  	User user = controllerHelper.getUser(request);
  	Subject subject = SecurityUtils.getSubject();
  	
  	String data = request.getParameter("value");
    JSONObject jsonObj = JSONObject.fromObject(data);
  	String mediaIds = jsonObj.get("activeIds").toString();
  	boolean commit = false;
  	String action = jsonObj.get("actionReq").toString();
  	String status = jsonObj.get("record_status").toString();
    
    if (StringUtils.isEmpty(status)) {
    	status = null;
    }
    
    if ("commit".equals(action)) {
      commit = true;
    } 
    
    if (StringUtils.isNotEmpty(mediaIds)) {
        
      // The first and last characters are dropped and the rest is split on commas, so "[m1, m2]"
      // gives ["m1", " m2"]. Entries are trimmed where they are used.
      String[] recordIdArray = mediaIds.substring(1, mediaIds.length() - 1).split(",");

      // Objects that contains the list of fields/values for record/media
      Map<String, String> fieldMap = new LinkedHashMap<String, String>();
      
      // List to store fields to be removed
      List<String> removeFieldList = new ArrayList<String>();
      
      JSONArray fieldJsonArray = (JSONArray) jsonObj.get("fields");
      JSONArray deletedFields = (JSONArray) jsonObj.get("deletedFields");
      JSONArray accessPermission = (JSONArray) jsonObj.get("accessCombine");
      
      if (fieldJsonArray != null) {
        // Get all fields that needs to be updated
        int n = fieldJsonArray.size();
        for (int i = 0; i < n; i++) {
          
          // Each entry is an array [new name, value, updated flag, old name]. Only flagged entries
          // are applied, and when the name changed the old name is queued for removal. For example
          // ["Title","x",true,"Caption"] sets Title=x and removes Caption. LinkedHashMap keeps the
          // posted order.
          Iterator<Map.Entry<String, JSONArray>> fieldUpdateJsonIt = ((JSONObject)fieldJsonArray.get(i)).entrySet().iterator();
          while (fieldUpdateJsonIt.hasNext()) {
            
            // fieldUpdateJson contains name, value, isUpdated or isChecked, field selected or deselected
            Map.Entry<String, JSONArray> fieldEntry = fieldUpdateJsonIt.next();
            JSONArray fieldUpdateJson = fieldEntry.getValue();
            
            if (fieldUpdateJson != null && !fieldUpdateJson.isEmpty()) {
              if (fieldUpdateJson.getBoolean(2)) {
                fieldMap.put(fieldUpdateJson.getString(0), fieldUpdateJson.getString(1));
                if (!fieldUpdateJson.getString(0).equals(fieldUpdateJson.getString(3))) {
                  removeFieldList.add(fieldUpdateJson.getString(3));
                }
              }
            }
          }
        }
      }

      if ((deletedFields != null && !deletedFields.isEmpty())) {
        int n = deletedFields.size();
        for (int i = 0; i < n; i++) {
          removeFieldList.add(deletedFields.getString(i));
        }
      }
      
      // access permission flags to apply to the media
      boolean updateAccess = false;
      boolean isPublic = false;
      boolean isPublicRead = false;
      boolean isPublicEdit = false;
      boolean isPublicDelete = false;
      // accessCombine is required. Index 1 says whether to apply access at all, and an array at
      // index 0 makes the media public with read, edit and delete taken from that array's indices
      // 1 to 3.
      if (accessPermission.getBoolean(1)) {
      	updateAccess = true;
      	if (accessPermission.get(0) instanceof JSONArray) {
          isPublic = true;
          JSONArray accessPermissionValue = accessPermission.getJSONArray(0);
          if (accessPermissionValue.getBoolean(1)) {
            isPublicRead = true;
          }
          if (accessPermissionValue.getBoolean(2)) {
            isPublicEdit = true;
          }
          if (accessPermissionValue.getBoolean(3)) {
            isPublicDelete = true;
          } 
        }
      }
      
      // if no edits to any fields or nothing checked in access panel, then just change media status and return
      if (fieldMap.isEmpty() && removeFieldList.isEmpty() && !updateAccess) {
    	  if (status != null) {
    	    List<String> mediaIdList = new ArrayList<String>();
    	    
    	    List<String> fields = new ArrayList<String>();
  			  fields.add(SearchDAO.INTERNAL._MEDIAID.toString());
    	    
    	    // if user is superadmin, there is no need to query the index, just change the status of all ids to the given status
    	    if (!subject.hasRole(PermissionManager.getRoleSuperAdmin())) {
    	      StringBuilder query = new StringBuilder(SearchDAO.INTERNAL._MEDIAID.toString());
    	      query.append(":(");
    	      for(String id : recordIdArray) {
    	      	id = CollectionTools.stripType(Template.entityType.Media, id.trim());
    			  query.append(id).append(" ");
    			}
    			query.append(")");
    			query.append(" AND ").append(SearchDAO.INTERNAL._MEDIA_CREATED_BY.toString()).append(":").append(user.getId());
    				
    	    	SearchResponseDAO sr  = inscribe.findRecords(lunaCollectionId, Template.entityType.Media, null, query.toString(), fields, null, null, 0, recordIdArray.length);  
    	    	if (sr != null && sr.size() > 0) {
    	        for (int i = 0; i < sr.size(); i++) {
    	          String id = (String) ((java.util.Collection) sr.getResults(i).get(SearchDAO.INTERNAL._MEDIAID.toString())).iterator().next();
    	       	  mediaIdList.add(id); 
    	        }
    			}
    	      
    		  } else { 
    		    for (String id : recordIdArray) {
      	      id = CollectionTools.stripType(Template.entityType.Media, id.trim());
      			  mediaIdList.add(id);
      		  }
    		  }
          
          inscribe.updateMediaStatus(lunaCollectionId, user, mediaIdList, status);
          inscribe.commitIndex();
        }
    	  
      } else {
        
        // Field and access edits are applied only when the collection defines media fields;
        // otherwise nothing is saved on this path.
        List<String> mediaFields = inscribe.getRepository().getMediaFields(lunaCollectionId);
        if (mediaFields != null && !mediaFields.isEmpty()) {
          
          for (String id : recordIdArray) {
          	
            //get the current media data for the media
            MediaVo media = inscribe.getMediaXml(lunaCollectionId, id.trim(), false);
            if (media == null) {
              media = inscribe.getMediaXml(lunaCollectionId, id.trim(), true);
            }

            // Each media is edited only by its owner or when it allows public edit; other ids are
            // skipped silently.
            if (media != null && (String.valueOf(user.getId()).equals(media.getOwner()) || media.isPublicEdit())) {

              if (!fieldMap.isEmpty() || !removeFieldList.isEmpty()) {
                //add all default fields to the media if it doesn't not have fields
                if (!media.hasFields()) {
                  // A media with no fields first gets every collection field with an empty value,
                  // so the edits apply to a full field set.
                  for (String eachField : mediaFields) {
                    media.addField(eachField, "");
                  }
                }
                //remove the fields
                for (String removeField : removeFieldList) {
                  // Removals run before additions, so with a rename Caption→Title the old field is
                  // removed and the new one kept, and a field both deleted and set ends up set.
                  media.removeField(removeField);
                }
                //add new or edited field values
                for (Map.Entry<String, String> fieldEntry : fieldMap.entrySet()) {
                  media.addField(fieldEntry.getKey(), fieldEntry.getValue());
                }
              } 
              
              if (updateAccess) {
                media.setPublic(isPublic);
                if (isPublic) {
                  media.setPublicRead(isPublicRead);
                  media.setPublicEdit(isPublicEdit);
                  media.setPublicDelete(isPublicDelete);
                }
              }
              //only the creator can change the record's status
              if (String.valueOf(user.getId()).equals(media.getOwner()) && status != null) {
        				media.setStatus(status);
        			}
              //save the media
              inscribe.saveMedia(lunaCollectionId, media, user, "group edited", commit);
            }
          }
        }
      }
    }
  }
  
  //no last-modified support
  @Override
  public long getLastModified(HttpServletRequest request) {
    
    // In the servlet contract, -1 means the modification time is unknown, so requests are never
    // answered as not modified on this basis.
    return -1;
  }

	/**
	 * Injection point for projectEditor, which get needs whenever it builds a search.
	 */
	public void setProjectEditor(ProjectEditor projectEditor) {
		this.projectEditor = projectEditor;
	}
}
