/*
 * Admin endpoints for IP range records. GET lists all ranges together with the form field
 * descriptions. POST /iprange validates and adds a new range, while POST /editiprange copies
 * submitted values onto an existing stored range. DELETE /iprange removes the bound range and
 * returns JsonView's rendering of an empty string. The two Boolean flags differ between add and
 * edit: add turns a missing flag into false, while edit keeps the stored flag when the submitted
 * one is null.
 */
package com.talrabex.webadmin.control;

import com.talrabex.webadmin.domain.FormFieldProperties;
import com.talrabex.webadmin.domain.IpRange;
import com.talrabex.webadmin.service.IpRangeService;
import com.talrabex.webadmin.view.JsonView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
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
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class IpRangesController implements MessageSourceAware{

	private static final Logger logger = LoggerFactory.getLogger(IpRangesController.class);

	/**
	 * Set by setIpRangeService and null until Spring wiring runs; every handler uses it.
	 */
	protected IpRangeService ipRangeService=null;
	private MessageSource messageSource;
	private static final String VIEW_NAME ="ipranges";
	/**
	 * Reported to the view as maxPageSize; it equals the pgs default.
	 */
	private static final int RESULT_SIZE = 10000;

	@RequestMapping(value = "/ipranges", method = RequestMethod.GET)
	public ModelAndView listIpRanges(@RequestParam(value="os", required=false, defaultValue="0")int offset,
    @RequestParam(value="pgs", required=false, defaultValue="10000")int pageSize) {
        // The os offset goes to the view unchanged; the list holds everything the service returns.
        ModelAndView mv = new ModelAndView(VIEW_NAME);
        List<IpRange> iprs = ipRangeService.listIpRanges();
        mv.addObject("offset", offset);
		mv.addObject("maxPageSize", RESULT_SIZE);
        mv.addObject("ipRangeList", iprs);
        mv.addObject("formFields", getFormProperties());
        mv.addObject("VIEW_NAME",VIEW_NAME);
		return mv;
	}
	@RequestMapping(value = "/iprange", method = RequestMethod.POST)
	public ModelAndView addIpRange(@Valid @ModelAttribute("iprange") IpRange iprange, BindingResult result) 		 {

		// Only FieldErrors become messages, each formatted as the field name, a space and the
		// default message; object-level errors are dropped from the list.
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
			mv.addObject("returnUrl","/webadmin/ipranges");
			return mv;
		}

		// An unchecked HTML checkbox submits no value, which leaves these Boolean wrappers null;
		// new ranges are stored with false instead. Example: a form posting only startIp and endIp
		// yields minimalClientSide=false and setAsDefault=false.
		if(iprange.getMinimalClientSide() ==  null){
		    iprange.setMinimalClientSide(false);
		}
		if(iprange.getSetAsDefault() == null){
		    iprange.setSetAsDefault(false);
		}
		ipRangeService.addIpRange(iprange);
		return new ModelAndView("redirect:ipranges");
	}
	
	/**
	 * The submitted object is only a source of values: the stored range is loaded by id, updated
	 * field by field and saved, so fields not copied here keep their stored values.
	 */
	@RequestMapping(value = "/editiprange", method = RequestMethod.POST)
    public ModelAndView editIpRange(@Valid @ModelAttribute("iprange") IpRange ipr, BindingResult result){
	
		if (result.hasErrors()) {
			ModelAndView mv = new ModelAndView("error");
			List<String> errorMsgs = new ArrayList<String>();
			for (Object object : result.getAllErrors()) {
		        if(object instanceof FieldError) {
		            FieldError fieldError = (FieldError) object;
		            errorMsgs.add(fieldError.getField() + " " + fieldError.getDefaultMessage());
		        }
		    }
			mv.addObject("errorMsgs", errorMsgs);
			mv.addObject("returnUrl","/webadmin/ipranges");
			return mv;
		}
		else{
		    // If no stored range has this id, the request ends in a redirect with nothing saved,
		    // so an edit never creates a range.
		    IpRange existingIpr = ipRangeService.getIpRange(ipr.getId());
		    if (existingIpr == null)
		        return new ModelAndView ("redirect:/ipranges");

		        //only allow editing if an iprange already exists.
	        existingIpr.setCredentialsId(ipr.getCredentialsId());
	        // The text fields from credentialsId through startIp are copied unconditionally, so a
	        // null or blank submitted value replaces the stored one.
	        existingIpr.setLocation(ipr.getLocation());
	        existingIpr.setDescription(ipr.getDescription());
	        existingIpr.setEndIp(ipr.getEndIp());
	        existingIpr.setStartIp(ipr.getStartIp());
	        // Each flag is copied only when present, so a null flag keeps the stored value.
	        // Example: a stored setAsDefault of true stays true when the form omits it.
	        if (ipr.getSetAsDefault()!=null)
	            existingIpr.setSetAsDefault(ipr.getSetAsDefault());
	        if (ipr.getMinimalClientSide()!=null)
	            existingIpr.setMinimalClientSide(ipr.getMinimalClientSide());
            ipRangeService.editIpRange(existingIpr);
        }
        // Both the missing-range path and the success path redirect to a path with a leading
        // slash, which Spring resolves against the application context path.
        return new ModelAndView ("redirect:/ipranges");
    }
	@RequestMapping(value = "/iprange", method = RequestMethod.DELETE)
	public Object deleteIpRange(@ModelAttribute("iprange")IpRange ipRange,
	        HttpServletRequest request, HttpServletResponse response) {
	    ipRangeService.deleteIpRange(ipRange);
	    Object output = JsonView.Render("", request, response);
	    return output;
	}
	/**
	 * Builds eight field descriptions in display order, with labels in the JVM default locale. The
	 * two checkbox fields also get an options map of "true" and "false"; LinkedHashMap keeps
	 * insertion order, so "true" comes first.
	 */
	private List<FormFieldProperties> getFormProperties(){
		LinkedHashMap<String, String> minimalClientSide = new LinkedHashMap<String, String>();
		minimalClientSide.put("true", "true");
		minimalClientSide.put("false", "false");
		
        LinkedHashMap<String, String> setAsDefault = new LinkedHashMap<String, String>();
        setAsDefault.put("true", "true");
        setAsDefault.put("false", "false");
        
        List<FormFieldProperties> ffp = new ArrayList<FormFieldProperties>();
		// Hidden field for the id property, which editIpRange uses to find the stored range.
		ffp.add(new FormFieldProperties("iprange",
		        "id",
		        messageSource.getMessage("form.field.ipranges.id",null,Locale.getDefault()),
		        "hidden","false"
		        ));
		ffp.add(new FormFieldProperties("credentialsid",
				"credentialsId",
				messageSource.getMessage("form.field.ipranges.credentialsId",null,Locale.getDefault()),
				"text","false"
		        ));
		ffp.add(new FormFieldProperties("location",
				"location",
				messageSource.getMessage("form.field.ipranges.location",null,Locale.getDefault()),
				"text","false"
				));
		ffp.add(new FormFieldProperties("description",
				"description",
				messageSource.getMessage("form.field.ipranges.description",null,Locale.getDefault()),
				"text","false"
				));
		ffp.add(new FormFieldProperties("startIp",
                "startIp",
                messageSource.getMessage("form.field.ipranges.startIp",null,Locale.getDefault()),
                "text","false"
                ));
		ffp.add(new FormFieldProperties("endIp",
                "endIp",
                messageSource.getMessage("form.field.ipranges.endIp",null,Locale.getDefault()),
                "text","false"
                ));
		ffp.add(new FormFieldProperties("setAsDefault",
                "setAsDefault",
                messageSource.getMessage("form.field.ipranges.setAsDefault",null,Locale.getDefault()),
                "checkbox","false",setAsDefault
                ));
		ffp.add(new FormFieldProperties("minimalClientSide",
		        "minimalClientSide",
		        messageSource.getMessage("form.field.ipranges.minimalClientSideSetting",null,Locale.getDefault()),
		        "checkbox","false",minimalClientSide
		        ));
		return ffp;
	}
	@Autowired
	public void setIpRangeService(IpRangeService ipRangeService){
	    this.ipRangeService = ipRangeService;
	}
	public void setMessageSource(MessageSource messageSource){
		this.messageSource = messageSource;
	}
}
