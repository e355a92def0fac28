/*
 * Runs before each handleInternal call whose handler is a method of UploaderWebServiceController
 * or UploaderFileReceiveController. Every such request must carry a ticket, except those whose
 * path ends in /getPrivateKey. The ticket is checked through UploaderSecurityService together with
 * the client's remote address. On an invalid ticket, the response gets a 403 status, a LunaStatus
 * header and a body line, and a ResponseStatusException stops the handler. On a valid ticket, the
 * username is resolved, the user is stored through SessionManager when found, and the ticket is
 * then removed.
 */
package com.selmevia.orion.editor.web.aop;

import com.selmevia.inscribe.service.UploaderSecurityService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.controllers.UploaderFileReceiveController;
import com.selmevia.orion.editor.controllers.UploaderWebServiceController;
import com.selmevia.orion.editor.domain.service.UserService;
import com.selmevia.orion.editor.web.SessionManager;

import java.io.PrintWriter;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.http.HttpStatus;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.server.ResponseStatusException;

@Aspect
public class UploaderTicketsAspect implements Ordered {

	private final Log logger = LogFactory.getLog(getClass());
	
	private int order = 0;
	private UploaderSecurityService uploaderSecurityService;
	private UserService userService;
	
	@Before("execution(* org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter.handleInternal(..))")
	public void beforeControllerExecution(JoinPoint jp) throws Exception {
		Object[] args = jp.getArgs();
		if(args == null || args.length < 3) {
			return;
		}
		
        HttpServletRequest request = (HttpServletRequest)args[0];
        HttpServletResponse response = (HttpServletResponse)args[1];
        Object handler = args[2];
        if(!(handler instanceof HandlerMethod)) {
        	return;
        }
        
        HandlerMethod hm = (HandlerMethod)handler;
        Class<?> beanType = hm.getBeanType();
        // Exact class equality, so only these two controller classes trigger the check.
        if(!beanType.equals(UploaderWebServiceController.class) && !beanType.equals(UploaderFileReceiveController.class)) {
        	return;
        }
        logger.info("UploaderTicketsAspect triggered on: " + hm.getMethod().toGenericString());
        // Logs every join-point argument at debug level, including the request and the response.
        logger.debug("Args: " + Arrays.toString(args));
        
        // verify ticket
        String ticket = request.getParameter("ticket");
        // The request parameter takes precedence. The header is read only when no ticket parameter
        // is present, and a request with neither passes a null ticket to the validator.
        if(ticket == null) {
        	ticket = request.getHeader("ticket");
        }
        // Servlet path "/uploader" with path info "/getPrivateKey" gives
        // "/uploader/getPrivateKey", which is exempt. Without path info, only the servlet path is
        // tested.
        String requestPath = request.getServletPath() + (request.getPathInfo() != null ? request.getPathInfo() : "");
        if (!StringUtils.endsWith(requestPath, "/getPrivateKey")
		) {
            if (!uploaderSecurityService.isTicketValid(ticket, null, request.getRemoteAddr())) {
                // Status, header and body are written before the throw, so the client still gets
                // the forbidden text when the exception aborts the handler.
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                response.setHeader("LunaStatus", "Invalid Ticket!");
                PrintWriter out = response.getWriter();
                out.println("Invalid request.");
                throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Invalid Ticket!");
            }

			// A failed user lookup is only logged. The request goes on without an authenticated
			// entity, and the ticket is still removed below.
			try {
				String username = uploaderSecurityService.getUsername(ticket, null, request.getRemoteAddr());
				User user = userService.getUser(username);
				if(user != null) {
					SessionManager.setAuthenticatedEntity(request, user);
				}
			} catch (Exception e) {
				logger.error("Getting user detail failed ", e);
			}

			// Removal runs after the ticket has been validated, so it happens at most once for
			// each request that passes the check.
			uploaderSecurityService.removeTicket(ticket,null,request.getRemoteAddr());
        }
	}

	@Override
	public int getOrder() {
		return order;
	}
	public void setOrder(int order) {
		this.order = order;
	}
	@Autowired
	public void setUploaderSecurityService(UploaderSecurityService uploaderSecurityService) {
		this.uploaderSecurityService = uploaderSecurityService;
	}

	@Autowired
	public void setUserService(UserService userService) {
		this.userService = userService;
	}
}
