package com.selmevia.security.client.filter;

import com.selmevia.security.mgt.LunaWebSecurityManager;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.web.filter.authz.SslFilter;

/**
 * Shiro filter of the login path: it sends a plain-HTTP request over to HTTPS only when the
 * sign-in service says logins must use SSL (the realm's SSL check).
 */
public class ConditionalSslFilter extends SslFilter {

	@Override
	protected boolean isAccessAllowed(ServletRequest request, ServletResponse response, Object mappedValue) throws Exception {
		if (request.isSecure()) {
			return true;
		}
		SecurityManager sm = SecurityUtils.getSecurityManager();
		if (sm instanceof LunaWebSecurityManager && ((LunaWebSecurityManager) sm).getWebServiceClientRealm() != null) {
			return !((LunaWebSecurityManager) sm).getWebServiceClientRealm().isSslRequired();
		}
		return super.isAccessAllowed(request, response, mappedValue);
	}
}
