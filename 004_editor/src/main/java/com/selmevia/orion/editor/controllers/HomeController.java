/*
 * Answers requests at the application root with redirects only: "/" or "" goes to "media/get" and
 * "e" goes to "e/media/get". When debug logging is on, each handler logs the context path and
 * servlet path first.
 */
package com.selmevia.orion.editor.controllers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

@Controller("editorHomeController")
@RequestMapping("/")
public class HomeController extends CollectionAwareMultiActionController
{

    String view = "home";

    private static final Logger log = Logger.getLogger(HomeController.class);

    @RequestMapping({"/", ""})
    public ModelAndView home(HttpServletRequest request, HttpServletResponse resp) throws Exception
    {

        // Simply redirect to the default controller then let that handle the request.
        if(log.isDebugEnabled()) {
            String context = request.getContextPath();
            String servlet = request.getServletPath();
            log.debug(" Context = " + context);
            log.debug(" Servlet = " + servlet);
        }

        // The target has no leading slash, so it is resolved against the current request URL
        // rather than the context root.
        ModelAndView mav =  new ModelAndView(new RedirectView("media/get"));
        return mav;
    }

    @RequestMapping("e")
    public ModelAndView home2(HttpServletRequest request, HttpServletResponse resp) throws Exception
    {

        // Simply redirect to the default controller then let that handle the request.
        if(log.isDebugEnabled()) {
          String context = request.getContextPath();
          String servlet = request.getServletPath();
            log.debug(" Context = " + context);
            log.debug(" Servlet = " + servlet);
        }

        // Same redirect as home, but under the "e" prefix, to "e/media/get".
        ModelAndView mav =  new ModelAndView(new RedirectView("e/media/get"));
        return mav;
    }
    
    @Override
    protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response)
                                                                                                          throws Exception
    {
        // Returns null, so this path gives no model or view.
        return null;
    }
}
