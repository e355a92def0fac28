/*
 * Serves the admin page for per-collection display settings. A GET lists every
 * ExtendedCollectionProperties record, fills in each record's collection display name from the
 * media collection list, and adds the form field descriptions the view renders. A POST validates a
 * submitted record, stores it through the service and redirects back to the list. Both services
 * and the message source are injected through setters after construction, so every handler and
 * getFormProperties depend on that wiring having run first.
 */
package com.talrabex.webadmin.control;

import com.talrabex.webadmin.domain.ExtendedCollectionProperties;
import com.talrabex.webadmin.domain.FormFieldProperties;
import com.talrabex.webadmin.domain.MediaCollection;
import com.talrabex.webadmin.service.ExtendedCollectionPropertiesService;
import com.talrabex.webadmin.service.MediaCollectionService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class ExtendedCollectionPropertiesController implements MessageSourceAware{

	/**
	 * Set by setExtendedCollectionPropertiesService and null until Spring wires it, so a request
	 * handled before wiring would throw NullPointerException on first use.
	 */
	private ExtendedCollectionPropertiesService extendedCollectionPropertiesService=null;
	private MediaCollectionService mediaCollectionService=null;
	/**
	 * Reported to the view as maxPageSize; it matches the default of the pgs request parameter.
	 */
	private static final int RESULT_SIZE = 10000;
	/**
	 * Logical view name of the list page, also exposed to the view under the model key VIEW_NAME.
	 */
	private static final String VIEW_NAME ="extendedcollectionproperties";
	private static final Logger logger = LoggerFactory.getLogger(ExtendedCollectionPropertiesController.class);

	/**
	 * Set by Spring through MessageSourceAware; getFormProperties resolves every field label from
	 * it.
	 */
	private MessageSource messageSource;
	
	@RequestMapping(value = "/extendedcollectionproperties", method = RequestMethod.GET)
	public ModelAndView listExtendedCollectionProperties(@RequestParam(value="os", required=false, defaultValue="0")int offset,
	        @RequestParam(value="pgs", required=false, defaultValue="10000")int pageSize) {
	    ModelAndView mv = new ModelAndView(VIEW_NAME);
	    List<ExtendedCollectionProperties> ecps = extendedCollectionPropertiesService.listExtendedCollectionProperties();
	    List<MediaCollection> mcs = mediaCollectionService.listMediaCollections();
	    // Maps collection id to display name in the order the service returned collections; if two
	    // collections share an id, the later name replaces the earlier one.
	    LinkedHashMap<String, String> collNameList = new LinkedHashMap<String, String>();
	    for(MediaCollection mc : mcs)
	    {
	    	collNameList.put(mc.getId(),mc.getCollectionName());
	    }
	    for(ExtendedCollectionProperties ecp : ecps)
	    {
	    	// Looks up the name by collection id. A record whose collectionId matches no listed
	    	// collection gets a null name, because LinkedHashMap.get returns null for a missing
	    	// key. Example: collections {c1: "Maps"} and a record with collectionId c1 give that
	    	// record the name "Maps".
	    	ecp.setCollectionName(collNameList.get(ecp.getCollectionId()));
	    }
		// The os offset is passed to the view unchanged; the record list itself is the full
		// service result.
		mv.addObject("offset", offset);
		mv.addObject("maxPageSize", RESULT_SIZE);
		mv.addObject("ecpsList", ecps);
		mv.addObject("VIEW_NAME",VIEW_NAME);
		mv.addObject("formFields", getFormProperties());
		return mv;
	}
	/**
	 * The POST path is camel-cased, unlike the lowercase GET path, so forms must post to this
	 * exact spelling.
	 */
	@RequestMapping(value = "/extendedCollectionProperties", method = RequestMethod.POST)
	public ModelAndView editExtendedCollectionProperties(@Valid @ModelAttribute("extendedCollectionProperties") ExtendedCollectionProperties ecp, BindingResult result) 		 {
		
		// With @Valid and a BindingResult parameter, validation failures land in result instead of
		// throwing. Each FieldError becomes a "field message" line, object-level errors are left
		// out of the list, and the error view gets a returnUrl back to the list page.
		if(result.hasErrors()) {
			ModelAndView mv = new ModelAndView("error");
			List<String> errorMsgs = new ArrayList<String>();
			for (Object object : result.getAllErrors()) {
		        if(object instanceof FieldError) {
		            FieldError fieldError = (FieldError) object;
		            errorMsgs.add(fieldError.getField() + " " + fieldError.getDefaultMessage());
		        }
		    }
			mv.addObject("errorMsgs", errorMsgs);
			mv.addObject("returnUrl","/webadmin/extendedcollectionproperties");
			return mv;
		}

		// Saves the bound record through the service's add method; the redirect target has no
		// leading slash, so it resolves against the current request path.
		extendedCollectionPropertiesService.addExtendedCollectionProperties(ecp);
		return new ModelAndView("redirect:extendedcollectionproperties");
	}
	
	private FormFieldProperties[] getFormProperties(){
		// Five field descriptions in display order, with labels resolved in the JVM default locale
		// rather than the request locale; Spring throws NoSuchMessageException if a key is
		// missing. The collectionId field is hidden with an empty label, so it carries the
		// record's collection link through the form without being shown.
		FormFieldProperties[] ffp = {
			new FormFieldProperties("introductionText",
					"introductionText",
					messageSource.getMessage("form.field.extendedcollectionproperties.introductionText",null,Locale.getDefault()),
					"textarea","false"
					),
			new FormFieldProperties("homeGraphicUrl",
					"homeGraphicUrl",
					messageSource.getMessage("form.field.extendedcollectionproperties.homeGraphicUrl",null,Locale.getDefault()),
					"text","false"
					),
			new FormFieldProperties("headerGraphicUrl",
					"headerGraphicUrl",
					messageSource.getMessage("form.field.extendedcollectionproperties.headerGraphicUrl",null,Locale.getDefault()),
					"text","false"
					),
			new FormFieldProperties("useAsDefault",
					"useAsDefault",
					messageSource.getMessage("form.field.extendedcollectionproperties.useAsDefault",null,Locale.getDefault()),
					"checkbox","false"
					),
			new FormFieldProperties("collectionId",
					"collectionId",
					"",
					"hidden","false"
					)
		};
		return ffp;
	}
	/**
	 * Setter injection; the class has no constructor that takes its services.
	 */
	@Autowired
	public void setExtendedCollectionPropertiesService(
			ExtendedCollectionPropertiesService extendedCollectionPropertiesService) {
		this.extendedCollectionPropertiesService = extendedCollectionPropertiesService;
	}
    @Autowired
    public void setMediaCollectionService(
        MediaCollectionService mediaCollectionService) {
                this.mediaCollectionService = mediaCollectionService;
    }
	public void setMessageSource(MessageSource messageSource){
		this.messageSource = messageSource;
	}
}
