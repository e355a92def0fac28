/*
 * Spring MVC controller that shows the credential-to-collection mappings. GET
 * /listcredentialcollectionmaps fetches all mappings from CredentialCollectionMapService and
 * renders them in the credentialCollectionMaps view. The view also gets descriptors for a
 * credentialId and collectionId form. Spring sets the service and the MessageSource through the
 * setters below before requests arrive.
 */
package com.talrabex.webadmin.control;

import com.talrabex.webadmin.domain.CredentialCollectionMap;
import com.talrabex.webadmin.domain.FormFieldProperties;
import com.talrabex.webadmin.service.CredentialCollectionMapService;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class CredentialCollectionMapController implements MessageSourceAware{

    protected CredentialCollectionMapService credentialCollectionMapService = null;
    private static final Logger logger = LoggerFactory.getLogger(CredentialCollectionMapController.class);
    private MessageSource messageSource;
    
	@RequestMapping(value = "/listcredentialcollectionmaps", method = RequestMethod.GET)
	public ModelAndView listCredentialCollectionMaps() {
		logger.info("Welcome credentialcollectionmap!");
		ModelAndView mv = new ModelAndView("credentialCollectionMaps");
		List<CredentialCollectionMap> creds = credentialCollectionMapService.listCredentialCollectionMaps();
		// The descriptors are rebuilt on each request, with labels resolved in the JVM default
		// locale. A missing message key makes getMessage throw, which fails the request.
		FormFieldProperties [] ffp=  {
    		new FormFieldProperties("credentialId","credentialId",messageSource.getMessage("form.field.credentialCollectionMaps.credentialId", null,Locale.getDefault()),"text","false"),
    		new FormFieldProperties("collectionId","collectionId",messageSource.getMessage("form.field.credentialCollectionMaps.collectionId", null,Locale.getDefault()),"text","false")
    	};

		mv.addObject("credentialCollectionMapList",creds);
		mv.addObject("formFields", ffp);
		return mv;
	}

	/**
	 * The injected service is kept in a protected field, so subclasses read the same instance.
	 */
	@Autowired 
	public void setCredentialCollectionMapService(CredentialCollectionMapService credentialCollectionMap) {
		this.credentialCollectionMapService = credentialCollectionMap;
	}

	@Override
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;		
	}
}
