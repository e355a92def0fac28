/*
 * Shows and submits a find-and-replace form for one collection. Both handlers resolve the
 * collection id string and the part, load the schema, and put the searchable fields into the model
 * as FIELDS. On submit, a FindAndReplaceTask is filled from the request, first by controllerHelper
 * and then by the task itself. A valid task is registered with inscribe as an event, and the
 * browser is redirected to the watch page for the returned job id. An invalid task raises an
 * exception instead of redisplaying the form.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.jobs.FindAndReplaceTask;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindException;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/replace/**")
public class FindAndReplaceController extends CollectionAwareSimpleFormController
{
	private static final Logger log = Logger.getLogger(FindAndReplaceController.class);
	/**
	 * Adds the collection cache and the collection id string to the model so the form can show its
	 * collection context.
	 */
	@Override
	protected ModelAndView showForm(HttpServletRequest request, HttpServletResponse response, BindException errors) throws Exception {
		ModelAndView mv = new ModelAndView(getFormView());
		controllerHelper.populateModelFromQS(request, mv);
		
		String lunaCollectionId = controllerHelper.getCollectionIdString(request);

		Schema schema = inscribe.getSchema(lunaCollectionId);		
		
		String part = controllerHelper.getPart(request);		
		Map<String, String> fields=getSearchFields(schema, part);
		mv.addObject("FIELDS", fields);
		
		mv.addObject("collectionsInContext", inscribe.getCollectionCache());
		mv.addObject(ControllerHelper.params.LUNA_COLLECTION_ID.toString(), lunaCollectionId);
		
		return mv;
	}


	/**
	 * The form view with FIELDS is built first but is replaced by the redirect whenever the task
	 * is valid.
	 */
	@Override
	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws ServletException, IOException, Exception {

		ModelAndView mod;
		
		String lunaCollectionId = controllerHelper.getCollectionIdString(request);
		Schema schema = inscribe.getSchema(lunaCollectionId);
		String part = controllerHelper.getPart(request);
		
		
		mod = new ModelAndView(getFormView());
		Map<String, String> fields=getSearchFields(schema, part);
		mod.addObject("FIELDS", fields);
		
		FindAndReplaceTask frt = new FindAndReplaceTask();
		controllerHelper.populateTask(request, frt);
		frt.populateFromRequest(request);

		// Only valid tasks are registered; any other submission ends in a generic exception rather
		// than a returned view.
		if(frt.isValid()){
			try {
				String jobid = inscribe.registerEvent(lunaCollectionId, frt);
				// For servlet path "/editor" and job id "12", this yields
				// "redirect:/editor/watch/Find_and_Replace/12".
				mod = new ModelAndView("redirect:" + request.getServletPath() + "/watch/Find_and_Replace/"+jobid);
			} catch (Exception e) {
				// The failure is logged with its collection id and then rethrown, so the caller
				// still sees it.
				log.error("Failed to register find and replace job for collection " + lunaCollectionId, e);
				throw e;
			}

			mod.addObject("collectionsInContext", inscribe.getCollectionCache());			
			mod.addObject(ControllerHelper.params.LUNA_COLLECTION_ID.toString(), lunaCollectionId);
			
			return mod;
		}
		else
			throw new Exception("find and replace missing require parameter");
	}
	
	/**
	 * A valid collection offers the record fields of the given part; any other collection id falls
	 * back to the collection's media fields.
	 */
	private Map<String, String> getSearchFields(Schema schema, String part){
		Map<String, String> fields=null;
		if(schema.getLunaCollectionId().isValidCollection()){
			fields=inscribe.getRecordFields(schema, part);
		}
		else{
			fields=inscribe.getCollectionMediaFields(schema.getLunaCollectionId());
		}	
		return fields;
	}
}
