/*
 * Serves the admin pages and endpoints that create, list and remove per-collection role permission
 * sets. These sets are edited as RoleProperties objects and stored as RolePermission rows through
 * RolePermissionService. Role names take the form "<lcid>:<role>", so collection "c1" with role
 * "ADMIN" gives "c1:ADMIN", and the list page keeps only names that contain a colon. Both the form
 * POST and the default-profile POST write in the same order: delete the rows for the role name,
 * update the collection default when the role is marked default, then add the rows built by
 * WebAdminUtils.constructRolePermissionList. The services, marshaller and message source come in
 * through setters and must be set before any handler runs, because every handler uses them without
 * null checks.
 */
package com.talrabex.webadmin.control;

import com.talrabex.webadmin.domain.Credential;
import com.talrabex.webadmin.domain.CredentialCollectionMap;
import com.talrabex.webadmin.domain.CredentialRole;
import com.talrabex.webadmin.domain.FormFieldProperties;
import com.talrabex.webadmin.domain.MediaCollection;
import com.talrabex.webadmin.domain.RolePermission;
import com.talrabex.webadmin.domain.RoleProperties;
import com.talrabex.webadmin.domain.User;
import com.talrabex.webadmin.service.CredentialCollectionMapService;
import com.talrabex.webadmin.service.CredentialRoleService;
import com.talrabex.webadmin.service.CredentialService;
import com.talrabex.webadmin.service.MediaCollectionService;
import com.talrabex.webadmin.service.RolePermissionService;
import com.talrabex.webadmin.service.UserService;
import com.talrabex.webadmin.util.LunaSecurityUtils;
import com.talrabex.webadmin.util.WebAdminUtils;
import com.talrabex.webadmin.view.JsonView;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * This class is used to process the requests related to the Role Properties.
 * 
 * Functionalities provided by Role Properties: - view list of Role Properties.
 * - add Role Properties. - set default values for Role Properties for creation.
 * - delete single Role Properties. - delete Role Properties as per collection.
 *
 */

@Controller
public class RolePropertiesController implements MessageSourceAware {
    /**
     * Each service stays null until Spring calls the matching autowired setter further down, and
     * the handlers call these fields directly.
     */
    private CredentialService credentialService = null;
    private MediaCollectionService mediaCollectionService = null;
    private RolePermissionService rolePermissionService = null;
    private CredentialRoleService credentialRoleService = null;
    private CredentialCollectionMapService credentialCollectionMapService = null;
    private UserService userService = null;
    private MessageSource messageSource;
    /**
     * Used only by createDefaultRoleProperties to turn the XML text of the mediaCollection request
     * parameter into the core MediaCollection type.
     */
    private Jaxb2Marshaller jaxb2Marshaller = null;

    /**
     * Filled by a SpEL expression that points at the bean named defaultProfiles. Each value is a
     * template role whose collection fields and role name createDefaultRoleProperties overwrites
     * in place for every collection it sets up. The map keys are only iterated over and never
     * read.
     */
    @Value("#{defaultProfiles}")
    private Map<String, RoleProperties> defaultProfiles = null;

    /**
     * Passed to the list view as maxPageSize.
     */
    private static final int RESULT_SIZE = 10000;
    /**
     * Export limit stored when a role's maxExportResolution is "SOURCE". It equals the highest
     * numeric option, 8, in the form's resolution list.
     */
    private static final int MAX_EXPORT_RES = 8;
    /**
     * Viewable limit stored when a role's maxViewableResolution is "SOURCE". It mirrors
     * MAX_EXPORT_RES and also equals the top numeric option, 8.
     */
    private static final int MAX_VIEWABLE_RES = 8;
    private static final Logger logger = LoggerFactory.getLogger(RolePropertiesController.class);

    /**
     * Show Role Properties list
     * 
     * @param offset
     *            - result list offset
     * @param pageSize
     *            - max page size
     * @return ModelAndView
     */
    @RequestMapping(value = "/roleproperties", method = RequestMethod.GET)
    public ModelAndView listRolePermissions(
            @RequestParam(value = "os", required = false, defaultValue = "0") int offset,
            @RequestParam(value = "pgs", required = false, defaultValue = "10000") int pageSize) {
        // Model for the "roleProperties" view, filled with the lists, paging values and form
        // definitions below.
        ModelAndView mv = new ModelAndView("roleProperties");

        logger.info("listRolePermissions");
        // Get all credentials
        List<Credential> credentials = credentialService.listCredentials();
        // Get all media collections
        List<MediaCollection> mcs = mediaCollectionService
                .listMediaCollections();

        // Every stored permission row is read, then WebAdminUtils combines the rows with the media
        // collections into RoleProperties entries for display.
        List<RolePermission> rolePermissions = rolePermissionService
                .listRolePermissions();
        List<RoleProperties> roleProperties = WebAdminUtils
                .constructRolePropertiesList(rolePermissions, mcs);
        // An explicit Iterator lets the loop drop entries through i.remove() while it walks the
        // list, which a for-each loop does not allow.
        Iterator<RoleProperties> i = roleProperties.iterator();
        while (i.hasNext()) {
            RoleProperties rp = i.next();
            // Reverses the expansion done in addRoleProperties. A role with both create and edit
            // set shows the single combined checkbox as checked. For example, create true and edit
            // false leaves the combined flag as the builder set it.
            if (rp.isEditorEntityCreate() && rp.isEditorEntityEdit()) {
                rp.setEditorEntityAddEditCombined(true);
            }
            if (rp.isEditorMediaCreate() && rp.isEditorMediaEdit()) {
                rp.setEditorMediaAddEditCombined(true);
            }
            // Only collection-scoped roles ("<lcid>:<role>") are listed
            if (!StringUtils.contains(rp.getRoleName(), ":")) {
                i.remove();
            }
        }
        // The offset is passed back unchanged so the view can keep its paging position.
        mv.addObject("offset", offset);
        mv.addObject("maxPageSize", RESULT_SIZE);
        mv.addObject("credentialList", credentials);
        mv.addObject("mediaCollectionList", mcs);
        mv.addObject("rolePropertiesList", roleProperties);
        // The form definitions are rebuilt on each request, so a media collection added since the
        // last call appears in the collection select.
        mv.addObject("formFields", getFormProperties());

        return mv;

    }

    /**
     * Prepare Form field properties list
     * 
     * @return FormFieldProperties array
     */
    private FormFieldProperties[] getFormProperties() {
        // LinkedHashMap keeps insertion order, so the select shows SOURCE first and then 8 down to
        // 0. Each key equals its label. These key strings are what assignRoleToCredential later
        // parses, with "SOURCE" mapped to 8.
        LinkedHashMap<String, String> resolutionList = new LinkedHashMap<String, String>();
        resolutionList.put("SOURCE", "SOURCE");
        resolutionList.put("8", "8");
        resolutionList.put("7", "7");
        resolutionList.put("6", "6");
        resolutionList.put("5", "5");
        resolutionList.put("4", "4");
        resolutionList.put("3", "3");
        resolutionList.put("2", "2");
        resolutionList.put("1", "1");
        resolutionList.put("0", "0");

        // Get all media collections
        List<MediaCollection> mcs = mediaCollectionService
                .listMediaCollections();
        // Collection options are keyed by collection id and labelled with the collection name, in
        // the order the service returns them. After the loop the sentinel key DEFAULT~0~0 is added
        // last. When addRoleProperties receives that id, it switches off all entity flags and
        // media commit.
        LinkedHashMap<String, String> collectionList = new LinkedHashMap<String, String>();

        // If an id appears twice, the entry stays in its first position but takes the later name,
        // because put on an existing LinkedHashMap key replaces only the value.
        for (MediaCollection mc : mcs) {
            collectionList.put(mc.getId(), mc.getCollectionName());
        }
        // Default 0 (non-existent)

        collectionList.put("DEFAULT~0~0", "Independent Media Items");

        // The media checkboxes are grouped into an array that becomes the nested
        // editorMediaSettings field. editorMediaAddEditCombined stands for both create and edit,
        // and addRoleProperties splits it into the two flags when the form is saved.
        FormFieldProperties[] mediaSettings = {
                new FormFieldProperties("editorMediaView",
                        "editorMediaView", messageSource.getMessage(
                                "form.field.roleProperties.editorMediaView",
                                null, Locale.getDefault()), "checkbox",
                        "true"),
                new FormFieldProperties(
                        "editorMediaAddEditCombined",
                        "editorMediaAddEditCombined",
                        messageSource
                                .getMessage(
                                        "form.field.roleProperties.editorMediaAddEditCombined",
                                        null, Locale.getDefault()), "checkbox",
                        "true"),
                new FormFieldProperties("editorMediaDelete",
                        "editorMediaDelete", messageSource.getMessage(
                                "form.field.roleProperties.editorMediaDelete",
                                null, Locale.getDefault()), "checkbox", "true") };
        // The entity checkboxes are grouped the same way and nested under editorEntitySettings.
        // editorEntityAddEditCombined is split into entity create and edit when the form is saved.
        FormFieldProperties[] entitySettings = {
                new FormFieldProperties("editorEntityRead",
                        "editorEntityRead", messageSource.getMessage(
                                "form.field.roleProperties.editorEntityRead",
                                null, Locale.getDefault()), "checkbox", "true"),
                new FormFieldProperties(
                        "editorEntityAddEditCombined",
                        "editorEntityAddEditCombined",
                        messageSource
                                .getMessage(
                                        "form.field.roleProperties.editorEntityAddEditCombined",
                                        null, Locale.getDefault()), "checkbox",
                        "true"),
                new FormFieldProperties("editorEntityDelete",
                        "editorEntityDelete", messageSource.getMessage(
                                "form.field.roleProperties.editorEntityDelete",
                                null, Locale.getDefault()), "checkbox", "true") };

        // The export select and the maxViewableResolution select share the same resolutionList
        // instance, so both offer identical options. setTitle adds a second text from its own
        // message key on top of the label.
        FormFieldProperties exportFfp = new FormFieldProperties(
                "maxExportResolution",
                "maxExportResolution",
                messageSource.getMessage(
                        "form.field.roleProperties.maxExportResolution", null,
                        Locale.getDefault()), "select", "true", resolutionList);
        exportFfp.setTitle(messageSource.getMessage(
                "form.field.roleProperties.maxExportResolution.title", null,
                Locale.getDefault()));
        // Header entries have the type formHeader and an empty first argument. Input fields
        // instead repeat the field name in their first two arguments.
        FormFieldProperties recordSettingsFfp = new FormFieldProperties("",
                "recordSettings", messageSource.getMessage(
                        "form.field.roleProperties.recordSettings", null,
                        Locale.getDefault()), "formHeader", "false");
        FormFieldProperties editorEntitySettingsFfp = new FormFieldProperties(
                "editorEntitySettings", "editorEntitySettings", "", "array",
                "true", null, entitySettings);
        FormFieldProperties editorEntityCommitFfp = new FormFieldProperties(
                "editorEntityCommit",
                "editorEntityCommit",
                messageSource.getMessage(
                        "form.field.roleProperties.editorEntityCommit", null,
                        Locale.getDefault()), "checkbox", "false");
        FormFieldProperties editorEntityEnableFfp = new FormFieldProperties(
                "editorEntityEnable",
                "editorEntityEnable",
                messageSource.getMessage(
                        "form.field.roleProperties.editorEntityEnable", null,
                        Locale.getDefault()), "checkbox", "true");
        FormFieldProperties editorEntityExportFfp = new FormFieldProperties(
                "editorEntityExport",
                "editorEntityExport",
                messageSource.getMessage(
                        "form.field.roleProperties.editorEntityExport", null,
                        Locale.getDefault()), "checkbox", "true");
        // The record-settings header and its four entity inputs carry the same row class name,
        // recordSettingsGroup, so the view can pick them out together by that class.
        recordSettingsFfp.setRowClassName("recordSettingsGroup");
        editorEntitySettingsFfp.setRowClassName("recordSettingsGroup");
        editorEntityCommitFfp.setRowClassName("recordSettingsGroup");
        editorEntityEnableFfp.setRowClassName("recordSettingsGroup");
        editorEntityExportFfp.setRowClassName("recordSettingsGroup");

        // The collection select takes its label from the credential form's message key, not from a
        // roleProperties key.
        FormFieldProperties collectionIdFfp = new FormFieldProperties(
                "collectionId",
                "collectionId",
                messageSource.getMessage(
                        "form.field.credential.crCollectionSelection", null,
                        Locale.getDefault()), "select", "false", collectionList);
        FormFieldProperties roleFfp = new FormFieldProperties("role",
                "role",
                messageSource.getMessage("form.field.roleProperties.role",
                        null, Locale.getDefault()), "text", "false");
        // The collection select and the role text field share the row class name
        // collectionRoleGroup.
        collectionIdFfp.setRowClassName("collectionRoleGroup");
        roleFfp.setRowClassName("collectionRoleGroup");
        // The array order is the order the view receives the fields: collection and role, then the
        // library-viewer header with the export limit, then the viewer header with default role,
        // annotations and viewable limit, then the record settings, then the media settings. It
        // ends with the hidden roleName. A non-empty roleName makes addRoleProperties keep that
        // name instead of building a new one.
        FormFieldProperties[] ffp = {
                collectionIdFfp,
                roleFfp,
                new FormFieldProperties(
                        "",
                        "lunaLibraryViewerSettings",
                        messageSource
                                .getMessage(
                                        "form.field.roleProperties.lunaLibraryViewerSettings",
                                        null, Locale.getDefault()),
                        "formHeader", "false"),
                exportFfp,
                new FormFieldProperties(
                        "",
                        "lunaViewerSettings",
                        messageSource.getMessage(
                                "form.field.roleProperties.lunaViewerSettings",
                                null, Locale.getDefault()), "formHeader",
                        "false"),
                new FormFieldProperties("defaultRole", "defaultRole",
                        messageSource.getMessage(
                                "form.field.roleProperties.defaultRole", null,
                                Locale.getDefault()), "checkbox", "false"),
                new FormFieldProperties(
                        "collectionLevelAnnotations",
                        "collectionLevelAnnotations",
                        messageSource
                                .getMessage(
                                        "form.field.roleProperties.collectionLevelAnnotations",
                                        null, Locale.getDefault()), "checkbox",
                        "true"),
                new FormFieldProperties(
                        "maxViewableResolution",
                        "maxViewableResolution",
                        messageSource
                                .getMessage(
                                        "form.field.roleProperties.maxViewableResolution",
                                        null, Locale.getDefault()), "select",
                        "true", resolutionList), recordSettingsFfp,
                editorEntitySettingsFfp, editorEntityCommitFfp,
                editorEntityEnableFfp, editorEntityExportFfp,
                new FormFieldProperties("", "mediaItemSettings",
                        messageSource.getMessage(
                                "form.field.roleProperties.mediaItemSettings",
                                null, Locale.getDefault()), "formHeader",
                        "false"),
                new FormFieldProperties("editorMediaSettings",
                        "editorMediaSettings", "", "array", "true", null,
                        mediaSettings),
                new FormFieldProperties("editorMediaEnable",
                        "editorMediaEnable", messageSource.getMessage(
                                "form.field.roleProperties.editorMediaEnable",
                                null, Locale.getDefault()), "checkbox", "true"),
                new FormFieldProperties("editorMediaCommit",
                        "editorMediaCommit", messageSource.getMessage(
                                "form.field.roleProperties.editorMediaCommit",
                                null, Locale.getDefault()), "checkbox",
                        "false"),
                new FormFieldProperties("roleName", "roleName", messageSource
                        .getMessage("form.field.roleProperties.roleName", null,
                                Locale.getDefault()), "hidden", "false") };
        return ffp;
    }

    /**
     * Create default role properties for a collection from the configured
     * default profiles
     * 
     * @param request
     *            - HttpServletRequest
     * @param response
     *            - HttpServletResponse
     * @return ResponseEntity<Object>
     */
    @RequestMapping(value = "/default/roleproperties", method = RequestMethod.POST)
    @ResponseBody
    public synchronized ResponseEntity<Object> createDefaultRoleProperties(
            HttpServletRequest request, HttpServletResponse response) {
        // The response body is always empty; the outcome is reported through the status code and
        // the LunaStatus header.
        HttpHeaders responseHeaders = new HttpHeaders();
        ResponseEntity<Object> responseEntity = null;
        // The cast requires a multipart request. Any other request type fails here with
        // ClassCastException, before the try block can turn errors into a failure response.
        MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
        // At runtime the parameter map holds String arrays despite its declared type. Each value
        // is therefore cast to String[], and only its first element is used.
        Map<String, String> paramMap = multipartRequest.getParameterMap();
        Object oUsername = paramMap.get("username");
        Object oMediaCollection = paramMap.get("mediaCollection");
        String sUsername = ((String[]) oUsername)[0];
        String sMediaCollection = ((String[]) oMediaCollection)[0];

        // The mediaCollection parameter carries XML text, which is wrapped in a StringReader so
        // the JAXB marshaller can read it.
        Source source = new StreamSource(new StringReader(sMediaCollection));
        com.selmevia.insight.core.domain.MediaCollection mediaCollection = null;

        User user;
        // The user is looked up by the submitted username. If the lookup gives null, the profiles
        // are still created, but no ADMIN role or collection map is assigned.
        user = userService.getUser(sUsername);

        try {
            // Any exception from unmarshalling or the services leads to the catch block, which
            // answers METHOD_FAILURE with LunaStatus "failed". Roles written by earlier passes of
            // the loop stay in place.
            mediaCollection = (com.selmevia.insight.core.domain.MediaCollection) jaxb2Marshaller
                    .unmarshal(source);
            Map<String, RoleProperties> defaultProfiles = getDefaultProfiles();
            // Iterate through list and create default role-profiles
            // named <lcid>:<role>
            String lcid = mediaCollection.getId();
            // The explicit NullPointerException sends a missing profile map, collection or
            // collection id to the same failure response as the other errors.
            if (defaultProfiles == null || mediaCollection == null
                    || mediaCollection.getCollectionId() == null) {
                throw new NullPointerException(
                        "Media Collection or Default Profiles is null.");
            }
            // Each entry in defaultProfiles produces one role. For example, profiles with roles
            // ADMIN and VIEWER for collection id c1 produce c1:ADMIN and c1:VIEWER. Each rp is the
            // shared configured object, so after the call its collection fields and roleName keep
            // the values for this collection. The synchronized modifier makes overlapping calls on
            // this controller take turns over those objects.
            Iterator<Map.Entry<String, RoleProperties>> entries = defaultProfiles
                    .entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, RoleProperties> entry = entries.next();
                RoleProperties rp = entry.getValue();
                rp.setCollectionId(mediaCollection.getId());
                rp.setCollectionName(mediaCollection.getCollectionName());
                rp.setRoleName(lcid + ":" + rp.getRole());
                logger.info("Adding role: " + rp.getRoleName());
                // Deleting by role name first means that running the endpoint again for the same
                // collection replaces that role's rows instead of adding a second set beside them.
                rolePermissionService.deleteRolePermissionByRoleName(rp
                        .getRoleName());
                if (rp.isDefaultRole()) {
                    rolePermissionService.updateDefaultRoleByCollectionId(rp
                            .getCollectionId());
                }
                rolePermissionService
                        .addAllRolePermissions(WebAdminUtils
                                .constructRolePermissionList(rp));

                // The ADMIN check ignores case. Only that profile is tied to the requesting user's
                // credential, together with a credential collection map built from the profile's
                // limits.
                if (rp.getRole().equalsIgnoreCase("ADMIN") && user != null) {
                    assignRoleToCredential(user.getCredentialsId(), lcid, rp);
                }
            }
            // On success the response is 201 CREATED with LunaStatus "created" and an empty body.
            responseHeaders.set("LunaStatus", "created");
            responseEntity = new ResponseEntity<Object>("", responseHeaders,
                    HttpStatus.CREATED);

        } catch (Exception e) {
            responseHeaders.set("LunaStatus", "failed");
            responseEntity = new ResponseEntity<Object>("", responseHeaders,
                    HttpStatus.METHOD_FAILURE);
            e.printStackTrace();
        }
        return responseEntity;
    }

    /**
     * Advance RolePermission record creation by selecting or defining role
     * names.
     * 
     * Parses RoleProperties object to generate role names and set permissions.
     * 
     * @param roleProperties
     *            - RoleProperties
     * @param result
     *            - BindingResult
     * @return ModelAndView
     */
    @RequestMapping(value = "/roleproperties", method = RequestMethod.POST)
    public ModelAndView addRoleProperties(
            @Valid @ModelAttribute("roleProperties") RoleProperties roleProperties,
            BindingResult result) {
        // On a validation failure the error view gets one "field message" string per field error;
        // object-level errors are left out. returnUrl points back to the role properties list.
        if (result.hasErrors()) {
            ModelAndView mv = new ModelAndView("error");
            List<String> errorMsgs = new ArrayList<String>();
            for (ObjectError oe : result.getAllErrors()) {
                if (oe instanceof FieldError) {
                    errorMsgs.add(((FieldError) oe).getField() + " "
                            + ((FieldError) oe).getDefaultMessage());
                }
            }
            mv.addObject("errorMsgs", errorMsgs);
            mv.addObject("returnUrl", "/webadmin/roleproperties");
            return mv;
        }
        // The combined checkbox sets both create and edit. An unchecked combined box leaves the
        // two flags as they were bound, so it never clears them.
        if (roleProperties.isEditorEntityAddEditCombined()) {
            roleProperties.setEditorEntityCreate(true);
            roleProperties.setEditorEntityEdit(true);
        }
        if (roleProperties.isEditorMediaAddEditCombined()) {
            roleProperties.setEditorMediaCreate(true);
            roleProperties.setEditorMediaEdit(true);
        }
        // A new role has an empty name, so one is built from the collection and role: collectionId
        // "c1" and role "EDITOR" give "c1:EDITOR". A name sent from the hidden roleName field is
        // kept, so editing rewrites the same role.
        if (StringUtils.isEmpty(roleProperties.getRoleName())) {
            roleProperties.setRoleName(roleProperties.getCollectionId() + ":"
                    + roleProperties.getRole());
        }
        // For the Independent Media Items sentinel, every entity flag and media commit are forced
        // off whatever was submitted. The other media flags stay as bound.
        if (roleProperties.getCollectionId().equals("DEFAULT~0~0")) {
            roleProperties.setEditorEntityCreate(false);
            roleProperties.setEditorEntityDelete(false);
            roleProperties.setEditorEntityEdit(false);
            roleProperties.setEditorEntityEnable(false);
            roleProperties.setEditorEntityExport(false);
            roleProperties.setEditorMediaCommit(false);
            roleProperties.setEditorEntityRead(false);
        }
        // The rows for this role name are deleted first, so the save replaces the role rather than
        // adding to it. The default-role update then runs before the new rows are added.
        rolePermissionService.deleteRolePermissionByRoleName(roleProperties
                .getRoleName());
        if (roleProperties.isDefaultRole()) {
            rolePermissionService
                    .updateDefaultRoleByCollectionId(roleProperties
                            .getCollectionId());
        }
        // WebAdminUtils turns the single RoleProperties object into the list of RolePermission
        // rows that is written in one call.
        rolePermissionService.addAllRolePermissions(WebAdminUtils
                .constructRolePermissionList(roleProperties));
        try {
            // Clears the cached authorization info after the write. An exception here is only
            // logged at debug level and printed, and the redirect still happens.
            LunaSecurityUtils.clearAllCachedAuthorizationInfo();
        } catch (Exception e) {
            logger.debug("Error in clearing security cache!");
            e.printStackTrace();
        }
        // The redirect sends the browser back to the list with a GET, so refreshing the page does
        // not post the form again.
        return new ModelAndView("redirect:/roleproperties");
    }

    /**
     * Delete a role properties record
     * 
     * @param roleProperties
     *            - RoleProperties
     * @param request
     *            - HttpServletRequest
     * @param response
     *            - HttpServletResponse
     * @return Object
     */

    @RequestMapping(value = "/roleproperties", method = RequestMethod.DELETE)
    public Object deleteRoleProperties(
            @ModelAttribute("roleProperties") RoleProperties roleProperties,
            HttpServletRequest request, HttpServletResponse response) {
        // The credential-role assignments are deleted before the permission rows, and both
        // deletions use only the role name. Credential collection maps are not touched here.
        logger.info("deleteRoleProperties");
        credentialRoleService.deleteCredentialRolesByRoleName(roleProperties
                .getRoleName());
        rolePermissionService.deleteRolePermissionByRoleName(roleProperties
                .getRoleName());
        try {
            LunaSecurityUtils.clearAllCachedAuthorizationInfo();
        } catch (Exception e) {
            logger.debug("Error in clearing security cache!");
            e.printStackTrace();
        }
        // JsonView renders an empty string as the response.
        return JsonView.Render("", request, response);
    }

    /**
     * Delete role properties (RolePermission, CredentialRole,
     * CredentialCollectionMap) for a collection.
     * 
     * @param lcid
     *            - Luna Collection identifier
     * @param request
     *            - HttpServletRequest
     * @param response
     *            - HttpServletResponse
     * @return ResponseEntity<String>
     */
    @RequestMapping(value = "/collection/all/roleproperties/{lcid}", method = RequestMethod.DELETE)
    public ResponseEntity<String> deleteCollectionRoleProperties(
            @PathVariable("lcid") String lcid, HttpServletRequest request,
            HttpServletResponse response) {
        // Removes the permission rows, credential roles and credential collection maps for one
        // collection, then clears the authorization cache.
        HttpHeaders responseHeaders = new HttpHeaders();
        ResponseEntity<String> responseEntity = null;
        // Loads every credential role and every credential collection map, then filters them in
        // memory by collection id. The work therefore grows with the total number of rows, not
        // with the size of this collection.
        List<CredentialRole> credentialRoles = credentialRoleService
                .listCredentialRoles();
        List<CredentialCollectionMap> ccMaps = credentialCollectionMapService
                .listCredentialCollectionMaps();

        // The permission rows are removed in a single service call by collection id, unlike the
        // other two kinds, which are deleted one at a time.
        rolePermissionService.deleteRolePermissionByCollectionId(lcid);
        Iterator<CredentialRole> iterCr = credentialRoles.iterator();
        while (iterCr.hasNext()) {
            CredentialRole cr = iterCr.next();
            // Credential roles without a collection id are skipped, so equals is never called on a
            // null id.
            if (cr.getCollectionId() != null
                    && cr.getCollectionId().equals(lcid)) {
                credentialRoleService.deleteCredentialRole(cr);
                // iterator.remove only trims the local list; the stored row was already deleted by
                // the service call just above.
                iterCr.remove();
            }
        }

        Iterator<CredentialCollectionMap> iterCcmap = ccMaps.iterator();
        while (iterCcmap.hasNext()) {
            CredentialCollectionMap ccMap = iterCcmap.next();
            // Maps are matched by calling equals on each stored collection id against the path
            // value.
            if (ccMap.getCollectionId().equals(lcid)) {
                credentialCollectionMapService
                        .deleteCredentialCollectionMap(ccMap);
                iterCcmap.remove();
            }
        }
        try {
            LunaSecurityUtils.clearAllCachedAuthorizationInfo();
        } catch (Exception e) {
            logger.debug("Error in clearing security cache!");
            e.printStackTrace();
        }
        // The method reports 200 with LunaStatus "success" whenever it reaches this point. A
        // service exception is not caught and leaves the method instead.
        responseHeaders.set("LunaStatus", "success");
        responseEntity = new ResponseEntity<String>("", responseHeaders,
                HttpStatus.OK);
        return responseEntity;
    }

    /**
     * Setter injection, which keeps each collaborator replaceable, for example in tests that call
     * the setters directly.
     */
    @Autowired
    public void setCredentialService(CredentialService credentialService) {
        this.credentialService = credentialService;
    }

    @Autowired
    public void setMediaCollectionService(
            MediaCollectionService mediaCollectionService) {
        this.mediaCollectionService = mediaCollectionService;
    }

    @Autowired
    public void setRolePermissionService(
            RolePermissionService rolePermissionService) {
        this.rolePermissionService = rolePermissionService;
    }

    @Autowired
    public void setCredentialRoleService(
            CredentialRoleService credentialRoleService) {
        this.credentialRoleService = credentialRoleService;
    }

    /**
     * Autowired credential collection mapping service
     * 
     * @param credentialCollectionMapService
     *            - CredentialCollectionMapService
     */
    @Autowired
    public void setCredentialCollectionMapService(
            CredentialCollectionMapService credentialCollectionMapService) {
        this.credentialCollectionMapService = credentialCollectionMapService;
    }

    /**
     * Autowired user service
     * 
     * @param us
     *            - UserService
     */
    @Autowired
    public void setUserService(UserService us) {
        this.userService = us;
    }

    /**
     * Message source for i18n resource bundle
     */
    @Override
    public void setMessageSource(MessageSource messageSource) {

        // Called by Spring through MessageSourceAware before requests are served. Without it,
        // getFormProperties has no source for its labels.
        this.messageSource = messageSource;

    }

    /**
     * Set JAXB2Marshaller for JAXB serialization
     * 
     * @param marshaller
     */
    @Autowired
    public void setJaxb2Marshaller(Jaxb2Marshaller marshaller) {
        // The marshaller must be set up for the core MediaCollection type, or unmarshalling in
        // createDefaultRoleProperties fails and the endpoint answers METHOD_FAILURE.
        this.jaxb2Marshaller = marshaller;

    }

    /**
     * Set default profiles
     * 
     * @param defaultProfiles
     */
    public void setDefaultProfiles(Map<String, RoleProperties> defaultProfiles) {
        // Replaces the map injected by @Value. createDefaultRoleProperties reads the profiles
        // through the getter below.
        this.defaultProfiles = defaultProfiles;
    }

    /**
     * Get default profiles
     * 
     * @return Map<String, RoleProperties>
     */
    public Map<String, RoleProperties> getDefaultProfiles() {
        return defaultProfiles;
    }

    /**
     * Helper method to assign default roles to user
     * 
     * @param credentialsId
     *            - credential identifier
     * @param collectionId
     *            - Luna Collection identifier
     * @param rp
     *            - RoleProperties
     */
    private void assignRoleToCredential(int credentialsId, String collectionId,
            RoleProperties rp) {
        // Links one credential to one role and rewrites that credential's map for the collection,
        // then clears the authorization cache.
        logger.debug("Assign Role: " + rp.getRoleName() + " to Credential: "
                + credentialsId);
        // The new CredentialRole ties the credential to the full "<lcid>:<role>" name. No check
        // for an identical existing row is made here.
        CredentialRole newCr = new CredentialRole();
        newCr.setCredentialsId(credentialsId);
        newCr.setRoleName(rp.getRoleName());
        credentialRoleService.addCredentialRole(newCr);

        // The current map is read before the new one is built, so it can be deleted afterwards. It
        // is the single map the service returns for this credential and collection.
        CredentialCollectionMap currentCCM = credentialCollectionMapService
                .getCredentialCollectionMap(credentialsId, collectionId);
        CredentialCollectionMap newCCM = new CredentialCollectionMap(
                credentialsId, collectionId);
        // The viewable limit is parsed from the select value. "5" gives 5, "SOURCE" gives
        // MAX_VIEWABLE_RES (8), and any other non-numeric text leaves the default of 0.
        int maxViewRes = 0;
        int maxExportRes = 0;
        try {
            maxViewRes = Integer.valueOf(rp.getMaxViewableResolution());
        } catch (NumberFormatException e) {
            if (rp.getMaxViewableResolution().equalsIgnoreCase("SOURCE")) {
                maxViewRes = MAX_VIEWABLE_RES;
            }
        }

        // The export limit is parsed the same way. "SOURCE" gives MAX_EXPORT_RES (8), and any
        // other non-numeric text leaves 0.
        try {
            maxExportRes = Integer.valueOf(rp.getMaxExportResolution());
        } catch (NumberFormatException e) {
            if (rp.getMaxExportResolution().equalsIgnoreCase("SOURCE")) {
                maxExportRes = MAX_EXPORT_RES;
            }
        }
        // The new map carries the parsed limits and the profile's collection-level annotation
        // flag.
        newCCM.setMaxExportResolution(maxExportRes);
        newCCM.setMaxResolution(maxViewRes);
        newCCM.setAnnotationEnabled(rp.isCollectionLevelAnnotations());

        // Delete old CCMaps if exists
        if (currentCCM != null) {
            // The old map is removed before the new one is added, so the credential ends with one
            // map for this collection holding the new values.
            credentialCollectionMapService
                    .deleteCredentialCollectionMap(currentCCM);
        }
        logger.debug("Adding to CREDENTIALCOLLECTIONMAP: "
                + newCCM.getCollectionId() + "-" + newCCM.getCredentialId());

        // Reassign CCMap
        credentialCollectionMapService.addCredentialCollectionMap(newCCM);
        // The authorization cache is cleared once for each role assigned. A failure is only logged
        // and printed.
        try {
            LunaSecurityUtils.clearAllCachedAuthorizationInfo();
        } catch (Exception e) {
            logger.debug("Error in clearing security cache!");
            e.printStackTrace();
        }

    }
}
