/*
 * Runs before each method matched by the referenced control-handle pointcut and throws an
 * LASException when the first argument is an HTTP request with neither credential or session id
 * parameters nor a login session attribute; setOrder sets the order value that getOrder reports to
 * Spring.
 */
package com.talrabex.las.web.aop;

import com.talrabex.las.LASException;
import com.talrabex.las.util.ExceptionUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.core.Ordered;

	@Aspect
	public class AuthenticationAspect implements Ordered {
		
		/** The logger */
		protected final Log logger = LogFactory.getLog(getClass());
		
		/** The execution order */
		protected int order = 0;
	
		public AuthenticationAspect() {
		}
		
		
		
		// This is the pointcut path
		@Before("com.talrabex.las.web.aop.WebPointcutsAspect.inControlHandleLayer()")
		public void authenticateHandle(JoinPoint jp) throws LASException {
			// Calls without a request as first argument pass unchecked.
			if ((null == jp.getArgs()) || (0 == jp.getArgs().length) || !(jp.getArgs()[0] instanceof HttpServletRequest)) {
				return;
			}
	        HttpServletRequest servletRequest = (HttpServletRequest)jp.getArgs()[0];
	        Object userName = servletRequest.getParameter("userName");
	        Object password = servletRequest.getParameter("password");
	        Object sessionId = servletRequest.getParameter("sessionId");
	        // && binds tighter than ||, so sessionId alone, or userName with password, skips the
	        // login check.
	        if ((null != userName) && (null != password) || (null != sessionId)) {
	        	logger.debug("");
	        	// do nothing for now
	        } else {
		        // getSession(true) creates a missing session, so a fresh request reaches the null
		        // check and fails.
		        Object loginObj = servletRequest.getSession(true).getAttribute("login");
		    	logger.debug("test " + loginObj);
		        if (loginObj == null) {
		        	ExceptionUtil.throwLASException("error.invalid-login");
		        }
	        }
	        
	        
		}
		
		public void setOrder(int i) {
			order = i;
		}
		
	    public int getOrder() {
	        return this.order;
	    }
		
	}
