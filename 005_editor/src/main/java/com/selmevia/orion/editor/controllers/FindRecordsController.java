/*
 * Registers a Spring MVC controller whose request handling comes entirely from its superclass.
 */
package com.selmevia.orion.editor.controllers;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/find/**")
public class FindRecordsController extends AbstractFindRecordsController
{
	
}
