/*
 * Lets an administrator trigger maintenance on a separate server over HTTP. GET reads the
 * application configuration list and prefills the page with the lunaServerAddress, lunaServerPort
 * and maintenanceGuid values. POST builds a URL from the submitted address, the optional port and
 * the URL-encoded guid, opens it, and reads the whole response before redirecting back. If
 * anything throws, it shows the error view instead. The configuration service and message source
 * are injected by setters.
 */
package com.talrabex.webadmin.control;

import com.talrabex.webadmin.domain.ApplicationConfiguration;
import com.talrabex.webadmin.domain.FormFieldProperties;
import com.talrabex.webadmin.service.ApplicationConfigurationService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class MaintenanceModeController implements MessageSourceAware
{
    /**
     * Set by setApplicationConfigurationServiceService and null until Spring wiring runs.
     */
    private ApplicationConfigurationService applicationConfigurationServiceService = null;
    private static final Logger logger = LoggerFactory.getLogger(MaintenanceModeController.class);
    private static final String VIEW_NAME ="maintenanceMode";
    private MessageSource messageSource;
    
    @RequestMapping(value = "/maintenancemode", method = RequestMethod.GET)
    public ModelAndView maintenancemode()
    {
        ModelAndView mv = new ModelAndView(VIEW_NAME);
        List<ApplicationConfiguration> appConfigs = applicationConfigurationServiceService.listApplicationConfigurations();
        String serverAddress = "";
        String serverPort = "";
        String maintenanceGuid = "";
        // Attribute names match case-insensitively. If several entries share a name the last one
        // wins, and a missing entry leaves the empty string.
        for(ApplicationConfiguration ap : appConfigs)
        {
            if (ap.getAttribute().equalsIgnoreCase("lunaServerAddress"))
                serverAddress = ap.getAttributeValue();
            if (ap.getAttribute().equalsIgnoreCase("lunaServerPort"))
                serverPort = ap.getAttributeValue();
            if (ap.getAttribute().equalsIgnoreCase("maintenanceGuid"))
                maintenanceGuid = ap.getAttributeValue();
        }
        mv.addObject("lunaServerAddress",serverAddress);
        mv.addObject("lunaServerPort",serverPort);
        mv.addObject("VIEW_NAME",VIEW_NAME);
        mv.addObject("maintenanceGuid",maintenanceGuid);
        return mv;
    }
    
    @RequestMapping(value = "/runmaintenancemode", method = RequestMethod.POST)
    public String runmaintenancemode(@RequestParam(value = "lunaServerAddress", required = false,
            defaultValue = "") final String serverAddress,
            @RequestParam(value = "lunaServerPort", required = false,
            defaultValue = "") final String serverPort,
            @RequestParam(value = "maintenanceGuid", required = false,
            defaultValue = "") final String maintenanceGuid, Model model)
    {
        // The port may be empty but the address and guid may not. Because the defaults are empty
        // strings, missing parameters arrive as empty strings and are caught by the length checks.
        if (serverAddress == null || maintenanceGuid == null || serverAddress.length() <= 0 || maintenanceGuid.length() <= 0)
        {
            // nothing entered 
            return "redirect:/maintenancemode";
        }
        BufferedReader in = null;
        try
        {
            String url = "http://" + serverAddress + (StringUtils.isBlank(serverPort)? 
                    "" : (":" + serverPort)) + "/luna/servlet?smguid=" + URLEncoder.encode(maintenanceGuid, "UTF-8");
            URL luna = new URL(url);
            logger.info("Opening: " + url);
            // openConnection does not send anything yet; getInputStream below makes the request
            // and throws on a connection failure or an HTTP error status.
            URLConnection yc = luna.openConnection();
            in = new BufferedReader(new InputStreamReader(
                                    yc.getInputStream()));
    
            String inputLine;
            while ((inputLine = in.readLine()) != null) 
            {
                //Nothing to do here, but we need to iterate through in order to wait for completion.
            }
        }
        catch(Exception e)
        {
            // Any failure, including a malformed URL or an unreachable server, is shown to the
            // user with the exception text and a link back to this page.
            logger.error("Exception in sendRequest():" + e, e);
            model.addAttribute("errorMsgs", Collections.singletonList("Maintenance mode did not run: " + e));
            model.addAttribute("returnUrl", "/webadmin/maintenancemode");
            return "error";
        }
        finally
        {
            // Closing happens in finally, so the stream is released on both the success and the
            // error path; a close failure is only logged and does not change the returned view.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch(IOException e)
                {
                    logger.warn("Could not close connection stream: " + e);
                }
            }
        }
        return "redirect:/maintenancemode";
    }
   
    
    /**
     * Field descriptions for the three inputs, with labels resolved in the JVM default locale.
     */
    private FormFieldProperties[] getFormProperties()
    {
        FormFieldProperties[] ffp = {
                new FormFieldProperties("lunaServerAddress",
                        "lunaServerAddress",
                        messageSource.getMessage("form.field.maintenancemode.lunaServerAddress",null,Locale.getDefault()),
                        "text","false"
                        ),
                new FormFieldProperties("lunaServerPort",
                        "lunaServerPort",
                        messageSource.getMessage("form.field.maintenancemode.lunaServerPort",null,Locale.getDefault()),
                        "text","false"
                        ),
                new FormFieldProperties("maintenanceGuid",
                        "maintenanceGuid",
                        messageSource.getMessage("form.field.maintenancemode.maintenanceGuid",null,Locale.getDefault()),
                        "text","false"
                        ),
        };
        return ffp;
    }
    @Autowired
    public void setApplicationConfigurationServiceService(
            ApplicationConfigurationService applicationConfigurationServiceService)
    {
        this.applicationConfigurationServiceService = applicationConfigurationServiceService;
    }
    public void setMessageSource(MessageSource messageSource)
    {
        this.messageSource = messageSource;
    }
}
