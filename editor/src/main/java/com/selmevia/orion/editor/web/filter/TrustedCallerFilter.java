/*
 * Shiro access filter configured through its setters: the allowlist, the proxy rule and the name
 * used in log lines. For each request Shiro's AccessControlFilter first asks isAccessAllowed; when
 * that returns false it calls onAccessDenied, which logs the caller with the allowlist name and
 * sends the error.
 */
package com.selmevia.orion.editor.web.filter;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.web.filter.AccessControlFilter;

/**
 * Lets only the callers of an allowlist (remote addresses) through, and with rejectProxiedRequests
 * none that came through a proxy (X-Forwarded-For or Forwarded set); others get 403.
 */
public class TrustedCallerFilter extends AccessControlFilter {

    private static final Logger logger = Logger.getLogger(TrustedCallerFilter.class);

    private final Set<String> trustedCallerIps = new HashSet<String>();
    private boolean rejectProxiedRequests = true;
    private String allowlistName = "trustedCallerIps";

    /**
     * Each call replaces the whole set. A null argument counts as empty, which leaves the set
     * empty so every caller is refused. Entries are split on commas, blank ones are dropped and
     * the rest trimmed, so "a, ,b " gives the two entries a and b.
     */
    public void setTrustedCallerIps(String ips) {
        trustedCallerIps.clear();
        for (String ip : StringUtils.split(StringUtils.defaultString(ips), ",")) {
            if (StringUtils.isNotBlank(ip)) trustedCallerIps.add(ip.trim());
        }
    }

    public void setRejectProxiedRequests(boolean rejectProxiedRequests) {
        this.rejectProxiedRequests = rejectProxiedRequests;
    }

    public void setAllowlistName(String allowlistName) {
        this.allowlistName = allowlistName;
    }

    @Override
    protected boolean isAccessAllowed(ServletRequest request, ServletResponse response, Object mappedValue) {
        HttpServletRequest http = (HttpServletRequest) request;
        // The proxy check runs before the allowlist, so even a listed address is refused when the
        // request carries either header. Only the header's presence is tested.
        if (rejectProxiedRequests && (http.getHeader("X-Forwarded-For") != null || http.getHeader("Forwarded") != null)) {
            return false;
        }
        // Plain string equality with the container's remote address, so a listed entry must be
        // written in the same form the container reports.
        return trustedCallerIps.contains(request.getRemoteAddr());
    }

    @Override
    protected boolean onAccessDenied(ServletRequest request, ServletResponse response) throws Exception {
        logger.warn("caller " + request.getRemoteAddr() + " is not in " + allowlistName);
        ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN);
        // Returning false ends the filter chain here, after the 403 has been sent.
        return false;
    }
}
