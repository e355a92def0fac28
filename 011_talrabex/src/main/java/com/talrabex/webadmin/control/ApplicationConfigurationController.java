/*
 * Spring MVC controller for application configuration entries, each edited through an attribute
 * field and an attributeValue field. GET /appconfigs renders the full list together with form
 * field descriptors. POST /appconfig validates and stores a new entry, and DELETE /appconfig
 * removes the entry bound from the request. All data work goes through
 * ApplicationConfigurationService. Spring supplies both the service and the MessageSource through
 * setters before any request uses them.
 */
package com.talrabex.webadmin.control;

import com.talrabex.webadmin.domain.ApplicationConfiguration;
import com.talrabex.webadmin.domain.FormFieldProperties;
import com.talrabex.webadmin.service.ApplicationConfigurationService;
import com.talrabex.webadmin.view.JsonView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class ApplicationConfigurationController  implements  MessageSourceAware{

	private ApplicationConfigurationService applicationConfigurationServiceService = null;
    private static final int RESULT_SIZE = 10000;
    private static final String VIEW_NAME = "applicationConfigurations";
    private static final Logger logger = LoggerFactory.getLogger(ApplicationConfigurationController.class);  
    private MessageSource messageSource;
    
	/**
	 * The whole list is fetched from the service, and offset is echoed to the view with the fixed
	 * maximum as maxPageSize. The pgs default RESULT_SIZE+"" is a compile-time constant, so the
	 * annotation receives the string "10000".
	 */
	@RequestMapping(value = "/appconfigs", method = RequestMethod.GET)
	public ModelAndView listappconfigs(@RequestParam(value = "os", required = false, defaultValue = "0") int offset, 
        	   							@RequestParam(value = "pgs", required = false, defaultValue = RESULT_SIZE+"") int pageSize) {
		ModelAndView mv = new ModelAndView(VIEW_NAME);
		List<ApplicationConfiguration> appConfigs = applicationConfigurationServiceService.listApplicationConfigurations();
		mv.addObject("offset", offset);
        mv.addObject("maxPageSize", RESULT_SIZE);
		mv.addObject("appConfigList",appConfigs);
		mv.addObject("VIEW_NAME", VIEW_NAME);
		mv.addObject("formFields", getFormProperties());
		return mv;
	}

	/**
	 * On any binding or validation error, the error view gets one "field message" string per
	 * FieldError; for example, field attribute with default message M gives "attribute M". Errors
	 * not tied to a field are left out of the list. returnUrl points the error page back to the
	 * list.
	 */
	@RequestMapping(value = "/appconfig", method = RequestMethod.POST)
	public ModelAndView addApplicationConfiguration(@Valid @ModelAttribute("appconfig") ApplicationConfiguration appConfig, BindingResult result) {
		if (result.hasErrors()) {
			ModelAndView mv = new ModelAndView("error");
			List<String> errorMsgs = new ArrayList<String>();
			for (ObjectError oe: result.getAllErrors()) {
				if (oe instanceof FieldError) 
					errorMsgs.add(((FieldError)oe).getField() + " " + ((FieldError)oe).getDefaultMessage());			
			}
			mv.addObject("errorMsgs", errorMsgs); 
			mv.addObject("returnUrl", "/webadmin/appconfigs");
			return mv;
		}
		applicationConfigurationServiceService.addApplicationConfiguration(appConfig);
		// A relative redirect after storing, so the browser fetches the list with GET and a
		// refresh does not repost the form.
		return new ModelAndView("redirect:appconfigs");
	}
    
    /**
     * The entity to delete is bound from request parameters. An empty string is rendered through
     * JsonView unless the service throws.
     */
    @RequestMapping(value = "/appconfig", method = RequestMethod.DELETE)
    public Object deleteApplicationConfiguration (@ModelAttribute(value = "appconfig") ApplicationConfiguration appConfig, HttpServletRequest request, HttpServletResponse response) { 
        applicationConfigurationServiceService.deleteApplicationConfiguration(appConfig);
        return JsonView.Render("",request,response);
    }
    
    /**
     * Labels are resolved in the JVM default locale, not the request's locale. A missing key makes
     * getMessage throw NoSuchMessageException, which fails the list request. Both descriptors use
     * input type "text".
     */
    private FormFieldProperties[] getFormProperties() {
    	
    	FormFieldProperties [] ffp = {
     		new FormFieldProperties("attribute","attribute",messageSource.getMessage("form.field.appconfig.attribute", null,Locale.getDefault()),"text","false"),
    		new FormFieldProperties("attributeValue","attributeValue",messageSource.getMessage("form.field.appconfig.attributeValue", null,Locale.getDefault()),"text","false")
    	};
    
	   return ffp;
    }

	/**
	 * Spring calls this setter to inject the service; every handler depends on it being set.
	 */
	@Autowired 
	public void setApplicationConfigurationServiceService(ApplicationConfigurationService applicationConfigurationServiceService) {
		this.applicationConfigurationServiceService = applicationConfigurationServiceService;
	}

	@Override
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;		
	}
}
