/*
 * Reads and stores per-user display preferences for any path ending in settings. The set action
 * stores page size and resolution size, savePref stores up to four sort or thumbnail field names
 * for the request's collection, and get returns JSON listing the collection's available fields
 * plus the stored sort and thumbnail choices. All preference state goes through SessionManager,
 * keyed by the request, the collection id and, for authority entries, an entity name. The
 * collection id comes from the inherited controllerHelper, and field lists come from the inherited
 * inscribe service.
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
@RequestMapping(value = {"**/settings"})
public class UserController extends CollectionAwareMultiActionController {

    private static final Logger logger = Logger.getLogger(UserController.class);

    public UserController() {
        super();
    }

    @RequestMapping(value = "/set")
    public void set(HttpServletRequest request, HttpServletResponse response) {
        // The -1 defaults mark a missing parameter. Page size is stored only when above zero, but
        // resolution size is stored from zero up. So pageSize=0 leaves the session alone, while
        // resSize=0 is saved.
        int resSize = ParameterManager.getResolutionSize(request, -1);
        int pageSize = ParameterManager.getPageSize(request, -1);

        if (pageSize > 0)
            SessionManager.setPageSize(request, pageSize);

        if (resSize >= 0)
            SessionManager.setResolutionSize(request, resSize);
    }

    @RequestMapping(value = "/get")
    public ModelAndView get(HttpServletRequest request, HttpServletResponse response) {
        // The same JsonView-backed model is returned on success and on failure. On failure it
        // carries no object and the status is 500.
        ModelAndView mv = new ModelAndView(new JsonView());

        try {
            Map<String, String> fieldMap = new HashMap<String, String>();
            // With no collection id, fields stays an empty map, and the session lookups below are
            // made with a null id.
            LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
            if (lunaCollectionId != null) {
                // A valid collection supplies the record fields of its schema. Any other id
                // supplies the collection's media fields instead.
                if (lunaCollectionId.isValidCollection()) {
                    Map<String, String> thisRecordFieldList = inscribe.getRecordFields(inscribe.getSchema(lunaCollectionId), null, true);
                    if (thisRecordFieldList != null && !thisRecordFieldList.isEmpty())
                        fieldMap.putAll(thisRecordFieldList);
                } else {
                    Map<String, String> mediaFields = inscribe.getCollectionMediaFields(lunaCollectionId);
                    if (mediaFields != null)
                        fieldMap.putAll(mediaFields);
                }
            }

            JSONObject returnData = new JSONObject();
            // Each key is accumulated only once on a fresh JSONObject, so it holds the value
            // itself rather than an array of values.
            returnData.accumulate("fields", fieldMap);

            List<String> selectedSortFields = SessionManager.getUserSortFields(request, lunaCollectionId);
            // Keys are left out, not written as null, when nothing is stored, so clients must
            // handle a missing selectedSort or selectedThumbnailField.
            if (selectedSortFields != null)
                returnData.accumulate("selectedSort", selectedSortFields);

            List<String> selectedThumbnailFields = SessionManager.getUserThumbnailFields(request, lunaCollectionId);
            if (selectedThumbnailFields != null)
                returnData.accumulate("selectedThumbnailField", selectedThumbnailFields);
            mv.addObject(JsonView.OBJECT, returnData);
        } catch (Exception e) {
            // Any exception is logged and turned into a 500 response with an empty model rather
            // than propagated.
            logger.error("Unable to load user settings", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        return mv;
    }

    @RequestMapping(value = "/savePref")
    public void savePref(HttpServletRequest request, HttpServletResponse response) {
        // Nothing is stored unless both target and a collection id are present. A target other
        // than sort or display is ignored.
        LunaCollectionId collId = controllerHelper.getCollectionId(request);

        String target = request.getParameter("target");
        String entityName = request.getParameter("entityName");//used for Authority collections only
        if (target != null && collId != null) {
            if (target.equals("sort")) {
                // The parameters are read in order 1 to 4 and missing ones are skipped, so the
                // list closes up. Sending only sortField_1=a and sortField_3=c stores [a, c]. A
                // present but empty value is kept.
                List<String> sortFields = new ArrayList<>();
                if (request.getParameter("sortField_1") != null)
                    sortFields.add(request.getParameter("sortField_1"));

                if (request.getParameter("sortField_2") != null)
                    sortFields.add(request.getParameter("sortField_2"));

                if (request.getParameter("sortField_3") != null)
                    sortFields.add(request.getParameter("sortField_3"));

                if (request.getParameter("sortField_4") != null)
                    sortFields.add(request.getParameter("sortField_4"));

                // A non-null entityName sends the list to the authority store for that entity.
                // Otherwise it goes to the user's per-collection store.
                if (entityName != null)
                    SessionManager.setAuthoritySortFields(request, collId, entityName, sortFields);
                else
                    SessionManager.setUserSortFields(request, collId, sortFields);

            } else if (target.equals("display")) {
                List<String> displayFields = new ArrayList<>();
                if (request.getParameter("thumbnailField_1") != null)
                    displayFields.add(request.getParameter("thumbnailField_1"));

                if (request.getParameter("thumbnailField_2") != null)
                    displayFields.add(request.getParameter("thumbnailField_2"));

                if (request.getParameter("thumbnailField_3") != null)
                    displayFields.add(request.getParameter("thumbnailField_3"));

                if (request.getParameter("thumbnailField_4") != null)
                    displayFields.add(request.getParameter("thumbnailField_4"));

                // For ids that are not a valid collection, the filename field is appended after
                // the chosen fields, even if it was already chosen. The list can therefore hold
                // five entries.
                if (collId != null && !collId.isValidCollection()) {
                    //media fields - add the filename as a default display field
                    displayFields.add(MediaVo.INDEX_FIELD.FILENAME.toString());
                }

                if (entityName != null)
                    SessionManager.setAuthorityDisplayFields(request, collId, entityName, displayFields);
                else
                    SessionManager.setUserThumbnailFields(request, collId, displayFields);
            }
        }
    }

    // Returns no model or view; requests on the mapped paths are served by the annotated methods
    // above.
    @Override
    protected ModelAndView handleRequestInternal(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception {
        return null;
    }
}
