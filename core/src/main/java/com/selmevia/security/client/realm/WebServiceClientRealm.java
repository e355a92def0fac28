package com.selmevia.security.client.realm;

import com.selmevia.insight.core.domain.User;
import com.selmevia.security.CredentialsAuthenticationInfo;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.LunaAuthenticationInfo;
import com.selmevia.security.LunaAuthorizationInfo;
import com.selmevia.security.LunaToken;

import java.nio.charset.Charset;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Shiro realm that signs users in and reads their roles and permissions through the sign-in web
 * services, over HTTP at the addresses it is given:
 * <ul>
 * <li>authentication: POST of a {@link LunaToken} (XML), answered by a
 * {@link LunaAuthenticationInfo}, or 404 (unknown user) / 401 (wrong password);</li>
 * <li>authorization: GET {@code ?username=}, answered by a {@link LunaAuthorizationInfo};</li>
 * <li>user info: GET {@code ?username=}, answered by the {@link User} (JSON or XML);</li>
 * <li>SSL check: GET, answered by {@code true} or {@code false} (whether logins must use HTTPS);</li>
 * <li>authorization / authentication cache: POST {@code ?username=}, drops what the service holds
 * for that user.</li>
 * </ul>
 * Each call carries the system account ({@code authUsername}/{@code authPassword}) as HTTP Basic
 * authentication. The RestTemplate needs converters for XML (JAXB) and plain text; the user info
 * client comes from the {@link LunaSecurityHttpClientFactory}.
 */
public class WebServiceClientRealm extends AuthorizingRealm {

	protected final Log logger = LogFactory.getLog(getClass());

	private RestTemplate restTemplate;
	private LunaSecurityHttpClientFactory httpClientFactory;
	private String authenticationWebServiceURL;
	private String authorizationWebServiceURL;
	private String userInfoWebServiceURL;
	private String sslCheckURL;
	private String authorizationCacheWebServiceURL;
	private String authenticationCacheWebServiceURL;
	private String authUsername;
	private String authPassword;

	public WebServiceClientRealm() {
		setAuthenticationTokenClass(UsernamePasswordToken.class);
	}

	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
		UsernamePasswordToken upt = (UsernamePasswordToken) token;
		String password = upt.getPassword() == null ? null : new String(upt.getPassword());
		String ip = upt instanceof IpAddressUsernamePasswordToken
				? ((IpAddressUsernamePasswordToken) upt).getIpAddress() : upt.getHost();
		LunaAuthenticationInfo info;
		try {
			info = restTemplate.exchange(authenticationWebServiceURL, HttpMethod.POST,
					new HttpEntity<LunaToken>(new LunaToken(upt.getUsername(), password, ip), systemHeaders()),
					LunaAuthenticationInfo.class).getBody();
		} catch (HttpClientErrorException e) {
			int status = e.getStatusCode().value();
			if (status == 404) {
				throw new UnknownAccountException("Unknown user: " + upt.getUsername());
			}
			if (status == 401) {
				throw new IncorrectCredentialsException("Wrong password for user: " + upt.getUsername());
			}
			throw new AuthenticationException("Sign-in service refused the login: " + status, e);
		} catch (RestClientException e) {
			throw new AuthenticationException("Sign-in service not reachable", e);
		}
		// The service checked the password; the info holds the same one, so Shiro's matcher agrees.
		return new CredentialsAuthenticationInfo(info.getUsername(), upt.getPassword(), getName(),
				getUser(info.getUsername()));
	}

	@Override
	protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
		String username = String.valueOf(getAvailablePrincipal(principals));
		return restTemplate.exchange(authorizationWebServiceURL + "?username={username}", HttpMethod.GET,
				new HttpEntity<Object>(systemHeaders()), LunaAuthorizationInfo.class, username).getBody();
	}

	/** The user the sign-in service knows by this name, or null when it knows none. */
	public User getUser(String username) {
		try {
			return httpClientFactory.newInstance().exchange(userInfoWebServiceURL + "?username={username}",
					HttpMethod.GET, new HttpEntity<Object>(systemHeaders()), User.class, username).getBody();
		} catch (HttpClientErrorException e) {
			if (e.getStatusCode().value() == 404) {
				return null;
			}
			throw e;
		}
	}

	/** Whether the sign-in service wants logins over HTTPS only. */
	public boolean isSslRequired() {
		String answer = restTemplate.exchange(sslCheckURL, HttpMethod.GET,
				new HttpEntity<Object>(systemHeaders()), String.class).getBody();
		return answer != null && Boolean.parseBoolean(answer.trim());
	}

	@Override
	protected void clearCachedAuthorizationInfo(PrincipalCollection principals) {
		super.clearCachedAuthorizationInfo(principals);
		clearServiceCache(authorizationCacheWebServiceURL, principals);
	}

	@Override
	protected void clearCachedAuthenticationInfo(PrincipalCollection principals) {
		super.clearCachedAuthenticationInfo(principals);
		clearServiceCache(authenticationCacheWebServiceURL, principals);
	}

	private void clearServiceCache(String url, PrincipalCollection principals) {
		if (url == null || principals == null || principals.isEmpty()) {
			return;
		}
		try {
			restTemplate.exchange(url + "?username={username}", HttpMethod.POST,
					new HttpEntity<Object>(systemHeaders()), String.class, String.valueOf(getAvailablePrincipal(principals)));
		} catch (RestClientException e) {
			logger.warn("Sign-in service cache not cleared at " + url + ": " + e.getMessage());
		}
	}

	private HttpHeaders systemHeaders() {
		HttpHeaders headers = new HttpHeaders();
		String basic = authUsername + ":" + authPassword;
		headers.set("Authorization", "Basic " + DatatypeConverter.printBase64Binary(basic.getBytes(Charset.forName("UTF-8"))));
		return headers;
	}

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public void setHttpClientFactory(LunaSecurityHttpClientFactory httpClientFactory) {
		this.httpClientFactory = httpClientFactory;
	}

	public void setAuthenticationWebServiceURL(String authenticationWebServiceURL) {
		this.authenticationWebServiceURL = authenticationWebServiceURL;
	}

	public void setAuthorizationWebServiceURL(String authorizationWebServiceURL) {
		this.authorizationWebServiceURL = authorizationWebServiceURL;
	}

	public void setUserInfoWebServiceURL(String userInfoWebServiceURL) {
		this.userInfoWebServiceURL = userInfoWebServiceURL;
	}

	public void setSslCheckURL(String sslCheckURL) {
		this.sslCheckURL = sslCheckURL;
	}

	public void setAuthorizationCacheWebServiceURL(String authorizationCacheWebServiceURL) {
		this.authorizationCacheWebServiceURL = authorizationCacheWebServiceURL;
	}

	public void setAuthenticationCacheWebServiceURL(String authenticationCacheWebServiceURL) {
		this.authenticationCacheWebServiceURL = authenticationCacheWebServiceURL;
	}

	public void setAuthUsername(String authUsername) {
		this.authUsername = authUsername;
	}

	public void setAuthPassword(String authPassword) {
		this.authPassword = authPassword;
	}
}
