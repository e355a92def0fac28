/*
 * Shows and processes the admin login form with Apache Shiro. GET returns the login view with four
 * field descriptions, a label and an input for username and for password. POST builds a token from
 * the username, the password and the client IP, logs in the current subject, and records the
 * username in the HTTP session on success. A failed login sets a request error attribute and
 * answers with status 401 and the login view. A successful one goes to the request Shiro saved
 * before the login, or to users when none was saved.
 */
package com.talrabex.webadmin.control;

import com.talrabex.webadmin.domain.FormFieldProperties;
import com.selmevia.security.IpAddressUsernamePasswordToken;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.util.SavedRequest;
import org.apache.shiro.web.util.WebUtils;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.SimpleFormController;

@Controller
public class LoginController extends SimpleFormController implements MessageSourceAware{
		
	protected final Log logger = LogFactory.getLog(getClass());
	private MessageSource messageSource;

	/**
	 * Label entries have an empty name and type, and input entries have an empty label, which
	 * yields a label-then-input pair for each credential.
	 */
	private FormFieldProperties[] getFormProperties(){
		FormFieldProperties[] ffp = {
				new FormFieldProperties("",
						"username",
						messageSource.getMessage("form.field.login.username",null,Locale.getDefault()),
						"","false"
						),
				new FormFieldProperties(
						"username",
						"username",
						"",
						"text","false"
						),
				new FormFieldProperties("",
				        "password",
				        messageSource.getMessage("form.field.login.password",null,Locale.getDefault()),
				        "","false"
				        ),
				new FormFieldProperties(
				        "password",
				        "password",
				        "",
				        "password","false"
				        )
		};
		return ffp;
	}
	 /**
	  * Overrides of the SimpleFormController hooks that return an empty command object and empty
	  * reference data.
	  */
	 protected Object formBackingObject(HttpServletRequest request)
	            throws Exception {
		
        return new Object();
    }
	
	protected Map<String, Object> referenceData(HttpServletRequest request) throws Exception {
		return new HashMap<String, Object>();
	}
	
	@RequestMapping(value = "/login.htm", method = RequestMethod.GET)
	public ModelAndView processRequest(){	
		String url = "login";
		Map<String, Object> map = new HashMap<String, Object>();
        // The model carries an empty map under the key "map", plus the form fields.
        ModelAndView mv = new ModelAndView(url,"map", map);
        mv.addObject("formFields", getFormProperties());
        return mv;

	}
	
	@RequestMapping(value = "/login.htm", method = RequestMethod.POST)
	public ModelAndView onSubmit(HttpServletRequest request,
            HttpServletResponse response, Object command)throws Exception {
		String url="login";
		// get credentials from request
		String username = request.getParameter("username");
		String password = request.getParameter("password");
		// autoLogin later decides between rendering the target as a view name and sending a
		// browser redirect.
		String autoLogin = request.getParameter("autoLogin");

		logger.debug("username = "+username);
		IpAddressUsernamePasswordToken token = new IpAddressUsernamePasswordToken(username,password);
		// The token carries the client's remote address along with the credentials.
		token.setIpAddress(request.getRemoteAddr());

		Subject subject = SecurityUtils.getSubject();
		try{
			// Shiro's login throws on failure rather than returning false, so the session
			// attribute is set only when no exception occurs.
			subject.login(token);
			subject.isAuthenticated();
			// just use this to persist username in session
			request.getSession().setAttribute("USERNAME", username);
		}catch (UnknownAccountException ex)	{
			// Unknown-account and wrong-password failures pass the exception message to the view
			// as "error"; any other exception shows the generic "Login invalid" text.
			request.setAttribute("error",ex.getMessage());
		} catch (IncorrectCredentialsException ex) {
			request.setAttribute("error",ex.getMessage());
		} catch (Exception ex) { // catches all other types
			request.setAttribute("error","Login invalid");
			ex.printStackTrace();
		} finally{
			// Clears the token's credentials whether or not the login succeeded.
			token.clear();
		}

		if(!subject.isAuthenticated()){
			// if the subject was not authenticated then reply with 401
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			ModelAndView mv = new ModelAndView("login");
			return mv;
		}else{
			// "redirect" to the saved request
			SavedRequest savedRequest = WebUtils.getAndClearSavedRequest(request);
			String requestUrl = "";
			if(savedRequest == null){
				requestUrl = "users";
			}
			else{
				requestUrl = savedRequest.getRequestUrl();
			}
			// Example: autoLogin=TRUE matches case-insensitively and renders requestUrl as a view
			// name. Any other value, or no value, sends a redirect and returns null, which tells
			// Spring the response is already handled.
			if(autoLogin != null && autoLogin.equalsIgnoreCase("true")){
				ModelAndView mv = new ModelAndView(requestUrl);
				return mv;
			}
			else {
				response.sendRedirect(requestUrl);
				return null;
			}

		}
    }
	public void setMessageSource(MessageSource messageSource){
		this.messageSource = messageSource;
	}
}
