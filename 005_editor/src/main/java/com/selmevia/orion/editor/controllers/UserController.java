/*
 * Stores a user's viewing preferences in the HTTP session and returns them as JSON. The stored
 * values are page size, resolution size, and per-collection lists of sort and thumbnail fields.
 * get combines the collection's available fields with the lists saved by savePref, which
 * SessionManager keys by collection id. The collection id is resolved through the inherited
 * controllerHelper, and field lookups go through the inherited inscribe editor.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.views.JsonView;
import com.selmevia.orion.editor.web.ParameterManager;
import com.selmevia.orion.editor.web.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("**/settings")
public class UserController extends CollectionAwareMultiActionController{
    
    private final static Logger logger = Logger.getLogger(UserController.class);
    
    /**
     * No response body is written; the request only updates the session.
     */
    @RequestMapping("/set")
    public void set(HttpServletRequest request, HttpServletResponse response) {
        
        // -1 means the parameter was absent. Page size is stored only when above 0, while
        // resolution size is stored for 0 and above.
        int resSize = ParameterManager.getResolutionSize(request, -1);
        int pageSize = ParameterManager.getPageSize(request, -1);
        
        if (pageSize > 0) {
            SessionManager.setPageSize(request, pageSize);
        }
        
        if (resSize >= 0) {
            SessionManager.setResolutionSize(request, resSize);
        }
        
    }
    
    @RequestMapping("/get")
    public ModelAndView get(HttpServletRequest request, HttpServletResponse response) {
        
        ModelAndView mv = new ModelAndView(new JsonView());
        
        try {
            
            Map<String, String> fieldMap =  new HashMap<String, String>();
            // A null id leaves fieldMap empty, and the session lookups below run with a null key.
            LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);

            if(lunaCollectionId != null){

                // For a valid collection the fields come from its schema's record fields;
                // otherwise the collection's media fields are used.
                if(lunaCollectionId.isValidCollection()){

                    Map<String, String> thisRecordFieldList = inscribe.getRecordFields(inscribe.getSchema(lunaCollectionId), null, true);

                    if(thisRecordFieldList != null && !thisRecordFieldList.isEmpty()){
                        fieldMap.putAll(thisRecordFieldList);
                    }

                }else{
                    fieldMap.putAll(inscribe.getCollectionMediaFields(lunaCollectionId));
                }

            }

            JSONObject returnData = new JSONObject();
            // Sends "fields" always, and "selectedSort" and "selectedThumbnailField" only when a
            // list is stored in the session.
            returnData.accumulate("fields", fieldMap);

            List<String> selectedSortFields  = SessionManager.getUserSortFields(request, lunaCollectionId);
            if(selectedSortFields != null){
                returnData.accumulate("selectedSort", selectedSortFields);
            }
            
            List<String> selectedThumbnailFields = SessionManager.getUserThumbnailFields(request, lunaCollectionId);
            if(selectedThumbnailFields != null){
                returnData.accumulate("selectedThumbnailField", selectedThumbnailFields);
            }
            
            mv.addObject("object", returnData);
            
        } catch (Exception e) {
           // On any failure the status is set to 500 and the view is returned without an "object"
           // entry.
           logger.error(e);
           response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
                
        return mv;
        
    }
    

    @RequestMapping("/savePref")
    public void savePref(HttpServletRequest request, HttpServletResponse response){
            
            LunaCollectionId collId = controllerHelper.getCollectionId(request);
            String target = request.getParameter("target");
            
            
            // Nothing is saved unless both target and collection id are present; a target other
            // than "sort" or "display" is ignored.
            if(target != null && collId != null){
                
                if(target.equals("sort")){
                
                    // Up to four fields are collected in order, and missing ones are skipped.
                    // Example: only sortField_1 and sortField_3 sent gives a two-item list, so the
                    // positions close up.
                    List<String> sortFields = new ArrayList<>();

                    if(request.getParameter("sortField_1") != null){
                        sortFields.add(request.getParameter("sortField_1"));
                    }

                    if(request.getParameter("sortField_2") != null){
                        sortFields.add(request.getParameter("sortField_2"));
                    }

                    if(request.getParameter("sortField_3") != null){
                        sortFields.add(request.getParameter("sortField_3"));
                    }

                    if(request.getParameter("sortField_4") != null){
                        sortFields.add(request.getParameter("sortField_4"));
                    }
                                    
                   SessionManager.setUserSortFields(request, collId, sortFields);
                   
                } else if(target.equals("display")){
                    
                    List<String> thumbnailDisplayFields = new ArrayList<>();
                    
                    if(request.getParameter("thumbnailField_1") != null){
                        thumbnailDisplayFields.add(request.getParameter("thumbnailField_1"));
                    }
                    
                    if(request.getParameter("thumbnailField_2") != null){
                        thumbnailDisplayFields.add(request.getParameter("thumbnailField_2"));
                    }
                    
                    if(request.getParameter("thumbnailField_3") != null){
                        thumbnailDisplayFields.add(request.getParameter("thumbnailField_3"));
                    }

                    if(request.getParameter("thumbnailField_4") != null){
                        thumbnailDisplayFields.add(request.getParameter("thumbnailField_4"));
                    }
                    
                    // Collections that are not valid record collections always get FILENAME
                    // appended after the chosen thumbnail fields.
                    if(collId != null && !collId.isValidCollection()){
                       thumbnailDisplayFields.add(MediaVo.INDEX_FIELD.FILENAME.toString());
                    }
                    
                    
                   // Replaces whatever thumbnail list was stored for this collection.
                   SessionManager.setUserThumbnailFields(request, collId, thumbnailDisplayFields);
                   
                }
            
            }
            
    }
    
}
