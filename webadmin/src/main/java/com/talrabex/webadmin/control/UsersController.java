/*
 * Spring MVC handlers for the users page and for JSON lookups over users, credentials and
 * collections. The users page puts lists into a model. The JSON handlers write their body through
 * JsonView.Render and return its null, which marks the request as answered. The extensions lookup
 * follows a user to its credential. The three services arrive through the autowired setters and
 * must be set before any request is served.
 */
package com.talrabex.webadmin.control;

import com.talrabex.webadmin.domain.Credential;
import com.talrabex.webadmin.domain.MediaCollection;
import com.talrabex.webadmin.domain.User;
import com.talrabex.webadmin.service.CredentialService;
import com.talrabex.webadmin.service.MediaCollectionService;
import com.talrabex.webadmin.service.UserService;
import com.talrabex.webadmin.view.JsonView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * The users page (LoginController's target) and the calls the other apps make on webadmin: the
 * editor's user service (getuser, getlibraryusers, file/extensions/allowed) and
 * PermissionSetupRequester (findusers, listcredentials, category/collection purge). Users and
 * credentials are answered as JSON without their passwords.
 */
@Controller
public class UsersController {

    /**
     * Records collection removals.
     */
    private static final Logger logger = LoggerFactory.getLogger(UsersController.class);

    /**
     * Set by the autowired setters below; null until Spring wires them.
     */
    private UserService userService = null;
    private CredentialService credentialService = null;
    private MediaCollectionService mediaCollectionService = null;

    @RequestMapping(value = "/users", method = RequestMethod.GET)
    public ModelAndView listUsers() {
        // Renders the view named users with every user and every credential.
        ModelAndView mv = new ModelAndView("users");
        mv.addObject("userList", userService.listUsers());
        mv.addObject("credentialList", credentialService.listCredentials());
        return mv;
    }

    @RequestMapping(value = "/getuser", method = RequestMethod.GET)
    public Object getUser(@RequestParam("username") String username, HttpServletRequest request,
            HttpServletResponse response) {
        User user = userService.getUser(username);
        // The password is cleared on the returned object before serialization; an unknown user is
        // rendered as JSON null.
        if (user != null) {
            user.setPassword(null);
        }
        return JsonView.Render(user, request, response);
    }

    /** {"usersSummary": [...]}: the users of the given ids, or every user. */
    @RequestMapping(value = "/getlibraryusers", method = RequestMethod.GET)
    public Object getLibraryUsers(@RequestParam(value = "userid", required = false) Integer[] userIds,
            HttpServletRequest request, HttpServletResponse response) {
        // userIds is null when no userid parameter is sent; several userid parameters bind into
        // one array.
        List<User> users = userService.listUsers(null, null, userIds);
        // Each password is cleared before the list is written.
        for (User user : users) {
            user.setPassword(null);
        }
        return JsonView.Render(Collections.singletonMap("usersSummary", users), request, response);
    }

    /** The upload formats of the user's credential ("pdf;jpg;..."), or "" for an unknown user. */
    @RequestMapping(value = "/file/extensions/allowed", method = RequestMethod.GET)
    @ResponseBody
    public String getAllowedFileExtensions(@RequestParam("username") String username) {
        User user = userService.getUser(username);
        // Any broken link in the chain falls through to the empty string: an unknown user, a user
        // without a credential id, or an unknown credential.
        Credential credential = user == null || user.getCredentialsId() == null ? null
                : credentialService.getCredential(user.getCredentialsId());
        return credential == null || credential.getSupportedUploadFormats() == null ? "" : credential.getSupportedUploadFormats();
    }

    /** The usernames that start with the prefix (any case), as a JSON array. */
    @RequestMapping(value = "/findusers", method = RequestMethod.GET)
    public Object findUsers(@RequestParam(value = "prefix", required = false, defaultValue = "") String prefix,
            HttpServletRequest request, HttpServletResponse response) {
        List<String> usernames = new ArrayList<String>();
        // Filters in memory over the whole user list with both sides lowercased. The default empty
        // prefix matches every non-null username, and prefix "Ad" matches admin.
        for (User user : userService.listUsers()) {
            if (user.getUsername() != null && user.getUsername().toLowerCase().startsWith(prefix.toLowerCase())) {
                usernames.add(user.getUsername());
            }
        }
        return JsonView.Render(usernames, request, response);
    }

    @RequestMapping(value = "/listcredentials", method = RequestMethod.GET)
    public Object listCredentials(HttpServletRequest request, HttpServletResponse response) {
        // The credential list is written as the service returns it.
        return JsonView.Render(credentialService.listCredentials(), request, response);
    }

    /** Removes a (shared) collection from webadmin's collections. */
    @RequestMapping(value = "/category/collection/{lcid}", method = RequestMethod.DELETE)
    public ResponseEntity<String> purgeCategoryCollection(@PathVariable("lcid") String lcid) {
        // An unknown id is skipped, so the answer is the same whether or not the collection
        // existed.
        MediaCollection mc = mediaCollectionService.getMediaCollection(lcid);
        if (mc != null) {
            logger.info("Removing collection " + lcid);
            mediaCollectionService.deleteMediaCollection(mc);
        }
        HttpHeaders responseHeaders = new HttpHeaders();
        // Always 200 with an empty body and a LunaStatus header of success.
        responseHeaders.set("LunaStatus", "success");
        return new ResponseEntity<String>("", responseHeaders, HttpStatus.OK);
    }

    /**
     * Setter injection; each setter runs once when Spring creates the controller.
     */
    @Autowired
    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    @Autowired
    public void setCredentialService(CredentialService credentialService) {
        this.credentialService = credentialService;
    }

    @Autowired
    public void setMediaCollectionService(MediaCollectionService mediaCollectionService) {
        this.mediaCollectionService = mediaCollectionService;
    }
}
