package com.talrabex;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class CacheFilter implements Filter{
  FilterConfig fc;
  
  /**
   * Date format used for the Expires header.
   */
  static protected SimpleDateFormat rfc850 = new SimpleDateFormat ("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
  static {
    rfc850.setTimeZone (TimeZone.getTimeZone ("GMT"));
  }
    
	/**
	 * Adds every init parameter of the filter as a response header. The
	 * "max-age" parameter is turned into Cache-Control and Expires headers.
	 * Then the chain is followed.
	 * @param req - ServletRequest
	 * @param res - ServletResponse
	 * @param chain - FilterChain
	 */
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletResponse response = (HttpServletResponse)res;
		Enumeration headerNames = fc.getInitParameterNames ();
		while (headerNames.hasMoreElements()){
			String headerName = (String)headerNames.nextElement();
			if (headerName.equals("max-age")){
			    // If max-age is missing or not a number, the value stays 0, giving "max-age=0" and
			    // an Expires time of now.
			    int cacheAge = 0;
			    try {
			        cacheAge = Integer.parseInt (fc.getInitParameter(headerName));
			    } catch (Exception ex){}
				response.addHeader ("Cache-Control", new StringBuffer ("max-age=")
				        .append (cacheAge)
				        .toString());
				String expires;
				// SimpleDateFormat is not thread-safe and is shared between requests
				synchronized (rfc850) {
				    // The 1000L makes the product a long, so large ages don't overflow int; for
				    // example, 86400 seconds adds 86,400,000 ms.
				    expires = rfc850.format (new Date(System.currentTimeMillis()+(cacheAge*1000L)));
				}
				response.addHeader ("Expires", expires);
			} else {
				// addHeader appends, so existing values with the same name are kept.
				response.addHeader (headerName, fc.getInitParameter(headerName));
			}
		}
		// Headers are added before the chain runs, while the response is not yet committed.
		chain.doFilter(req, response);
	}
	
	/**
	 * Initializes the filter.
	 * @param filterConfig - FilterConfig
	 */
	public void init(FilterConfig filterConfig) {
		fc = filterConfig;
	}
	
	/**
	 * Removes the filter from service.
	 */
	public void destroy() {
		fc = null;
	}
}
