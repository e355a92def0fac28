/*
 * Spring MVC controller that lists credential roles and replaces the roles of one credential. GET
 * /listcredentialroles renders every CredentialRole in the CredentialRoles view, together with
 * form descriptors. POST /addcredentialroles deletes the credential's existing roles and inserts
 * the submitted ones. It then clears the authorization cache through LunaSecurityUtils and renders
 * the list again. The service and the MessageSource are injected through setters.
 */
package com.talrabex.webadmin.control;

import com.talrabex.webadmin.domain.Credential;
import com.talrabex.webadmin.domain.CredentialRole;
import com.talrabex.webadmin.domain.FormFieldProperties;
import com.talrabex.webadmin.service.CredentialRoleService;
import com.talrabex.webadmin.util.LunaSecurityUtils;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class CredentialRolesController implements MessageSourceAware {

	private CredentialRoleService credentialRoleService = null;
    private static final int RESULT_SIZE = 10000;
    private static final Logger logger = LoggerFactory.getLogger(CredentialRolesController.class);
	private MessageSource messageSource;

    /**
     * The whole list is fetched; offset and the fixed maximum of 10000 are only passed to the
     * view.
     */
    @RequestMapping(value = "/listcredentialroles", method = RequestMethod.GET)
    public ModelAndView listCredentialRoles(@RequestParam(value = "os", required = false, defaultValue = "0") int offset, 
                                               @RequestParam(value = "pgs", required = false, defaultValue = RESULT_SIZE+"") int pageSize) {
        ModelAndView mv = new ModelAndView("CredentialRoles");
        List<CredentialRole> credentialRoles = credentialRoleService.listCredentialRoles();

		FormFieldProperties[] ffp= {
				new FormFieldProperties("credentialsId","credentialsId",messageSource.getMessage("form.field.CredentialRoles.credentialsId", null,Locale.getDefault()),"text","false"),
				new FormFieldProperties("roleName","roleName",messageSource.getMessage("form.field.CredentialRoles.roleName", null,Locale.getDefault()),"text","false")
			};

        mv.addObject("offset", offset);
        mv.addObject("maxPageSize", RESULT_SIZE);
        mv.addObject("credentialRoleList",credentialRoles);
		mv.addObject("formFields", ffp);
        
        return mv;
    }
    /**
     * Deleting before adding is what makes this a replacement; in the reverse order, the delete by
     * credential id would remove the roles just inserted. The result is the list view rendered
     * directly with offset 0 and page size 10000, not a redirect, so refreshing the page posts the
     * form again.
     */
    @RequestMapping(value = "/addcredentialroles", method = RequestMethod.POST)
    public ModelAndView addCredentialRoles(@ModelAttribute("credential") Credential credential) {

        credentialRoleService.deleteCredentialRolesByCredentialId(credential.getId());
       
        credentialRoleService.addAllCredentialRoles(credential.getCredentialRoles());

        // An exception here is logged at debug level and its stack trace printed, but it is not
        // rethrown, so the role changes stand and the list is still returned.
        try {
           LunaSecurityUtils.clearAllCachedAuthorizationInfo();
        } catch (Exception e) {
            logger.debug("Error in clearing security cache!");
            e.printStackTrace();
        }
        return listCredentialRoles(0,RESULT_SIZE);
    }

    @Autowired 
    public void setCredentialRoleService(CredentialRoleService credentialRoleService) {
        this.credentialRoleService = credentialRoleService;
    }

	@Override
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;		
	}

}
