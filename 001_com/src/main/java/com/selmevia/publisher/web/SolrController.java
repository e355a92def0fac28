/*
 * Spring MVC controller contract that maps HTTP GET on /record to record(), which receives the raw
 * servlet request and returns a ModelAndView.
 */
package com.selmevia.publisher.web;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public interface SolrController {

    @RequestMapping(value = "/record", method = RequestMethod.GET)
    public ModelAndView record(HttpServletRequest request);

}
