package com.selmevia.orion.editor.web.filter;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.web.filter.AccessControlFilter;
import org.apache.shiro.web.util.WebUtils;

/**
 * Lets a request through only when it comes from one of the trusted caller addresses (a comma
 * separated allowlist) and, when proxied requests are refused, carries no proxy forwarding
 * header; others get 403.
 */
public class TrustedCallerFilter extends AccessControlFilter {

	private static final String[] PROXY_HEADERS = { "X-Forwarded-For", "Forwarded", "Via", "X-Real-IP" };

	protected final Log logger = LogFactory.getLog(getClass());

	private String allowlistName;
	private boolean rejectProxiedRequests;
	private List<InetAddress> trustedCallers = new ArrayList<>();

	@Override
	protected boolean isAccessAllowed(ServletRequest request, ServletResponse response, Object mappedValue) throws Exception {
		HttpServletRequest http = WebUtils.toHttp(request);
		if (rejectProxiedRequests) {
			for (String header : PROXY_HEADERS) {
				if (http.getHeader(header) != null) {
					return false;
				}
			}
		}
		return trustedCallers.contains(InetAddress.getByName(request.getRemoteAddr()));
	}

	@Override
	protected boolean onAccessDenied(ServletRequest request, ServletResponse response) throws Exception {
		logger.warn("Caller " + request.getRemoteAddr() + " refused: not in " + allowlistName);
		WebUtils.toHttp(response).sendError(403);
		return false;
	}

	public void setAllowlistName(String allowlistName) {
		this.allowlistName = allowlistName;
	}

	public void setRejectProxiedRequests(boolean rejectProxiedRequests) {
		this.rejectProxiedRequests = rejectProxiedRequests;
	}

	/** Comma separated IP addresses, e.g. {@code 127.0.0.1,::1}. */
	public void setTrustedCallerIps(String ips) {
		List<InetAddress> list = new ArrayList<>();
		for (String ip : ips.split(",")) {
			if (!ip.trim().isEmpty()) {
				try {
					list.add(InetAddress.getByName(ip.trim()));
				} catch (UnknownHostException e) {
					throw new IllegalArgumentException("Not an address in " + allowlistName + ": " + ip, e);
				}
			}
		}
		trustedCallers = list;
	}
}
