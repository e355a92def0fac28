/*
 * Wires the editor's Spring context for Apache Shiro security and for outbound REST calls. Each
 * request passes through the shiroFilter chain map, which picks a filter chain by URL and relies
 * on the security manager. That manager finds sessions through a cookie and asks the web-service
 * realm for identity and permissions. The realm and the shared RestTemplate call remote services
 * through message converters that share one JAXB marshaller and one JSON converter. Because the
 * class is a @Configuration, a bean method called from another bean method returns the container's
 * single instance, so cache manager, converters and templates are shared rather than duplicated.
 */
package com.selmevia.orion.editor.config;

import com.selmevia.inscribe.domain.BatchRestrictionOptions;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.FileImportStatus;
import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.Lps;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.domain.PublishEntity;
import com.selmevia.inscribe.domain.Sps;
import com.selmevia.inscribe.domain.jaxb.CollectionList;
import com.selmevia.inscribe.domain.jaxb.FileImportStatusList;
import com.selmevia.inscribe.domain.jaxb.ImageResFileList;
import com.selmevia.inscribe.domain.jaxb.MediaBatchList;
import com.selmevia.inscribe.domain.jaxb.MediaList;
import com.selmevia.inscribe.domain.jaxb.StringMap;
import com.selmevia.inscribe.domain.rest.RestError;
import com.selmevia.inscribe.domain.rest.RestResult;
import com.selmevia.inscribe.domain.rest.RestResults;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.InscribeMediaRecord;
import com.selmevia.orion.editor.domain.InscribeMediaSearchResult;
import com.selmevia.orion.editor.domain.jaxb.BatchSupplMediaList;
import com.selmevia.orion.editor.domain.jaxb.InscribeMediaList;
import com.selmevia.orion.editor.domain.jaxb.InscribeMediaRecordList;
import com.selmevia.orion.editor.domain.jaxb.ResultList;
import com.selmevia.orion.editor.domain.jaxb.StringList;
import com.selmevia.orion.editor.security.LunaShiroFilterFactoryBean;
import com.selmevia.orion.editor.web.filter.PermissionsAuthorizationFilter;
import com.selmevia.orion.editor.web.filter.TrustedCallerFilter;
import com.selmevia.security.LunaAuthenticationInfo;
import com.selmevia.security.LunaAuthorizationInfo;
import com.selmevia.security.LunaToken;
import com.selmevia.security.client.LunaClientHttpRequestFactory;
import com.selmevia.security.client.filter.ConditionalSslFilter;
import com.selmevia.security.client.realm.LunaSecurityHttpClientFactory;
import com.selmevia.security.client.realm.WebServiceClientRealm;
import com.selmevia.security.mgt.CookieOnlyWebSessionManager;
import com.selmevia.security.mgt.LunaWebSecurityManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.Filter;

import org.apache.shiro.cache.MemoryConstrainedCacheManager;
import org.apache.shiro.cache.ehcache.EhCacheManager;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.UnknownSessionException;
import org.apache.shiro.session.mgt.SessionKey;
import org.apache.shiro.session.mgt.eis.EnterpriseCacheSessionDAO;
import org.apache.shiro.spring.LifecycleBeanPostProcessor;
import org.apache.shiro.spring.security.interceptor.AuthorizationAttributeSourceAdvisor;
import org.apache.shiro.spring.web.ShiroFilterFactoryBean;
import org.apache.shiro.web.servlet.SimpleCookie;
import org.apache.shiro.web.session.mgt.DefaultWebSessionManager;
import org.springframework.aop.framework.autoproxy.DefaultAdvisorAutoProxyCreator;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.xml.MarshallingHttpMessageConverter;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.web.client.RestTemplate;

@Configuration
public class SecurityConfig {

	/**
	 * Shiro LifecycleBeanPostProcessor for spring bean life cycle.
	 */
	@Bean
	public LifecycleBeanPostProcessor lifecycleBeanPostProcessor() {
		// Shiro's post-processor runs init and destroy on Shiro beans that implement its lifecycle
		// interfaces, so it must exist before those beans start.
		return new LifecycleBeanPostProcessor();
	}
	
	/**
	 * Session DAO used by the web session manager.
	 */
	@Bean
	public EnterpriseCacheSessionDAO sessionDAO() {
		return new EnterpriseCacheSessionDAO();
	}
	
	/**
	 * Defines the cookie that carries the session id; only its name, path and secure flag are set
	 * here.
	 */
	@Bean
	public SimpleCookie simpleCookie(@Value("${cookie.secure.enabled:true}") boolean secure) {
		SimpleCookie cookie = new SimpleCookie("SSOcookie");
		// A root path makes the browser send the cookie for every path, including /e, /solr and
		// /login.
		cookie.setPath("/");
		// The property defaults to true when absent, so browsers return the cookie only over HTTPS
		// unless it is explicitly turned off.
		cookie.setSecure(secure);
		return cookie;
	}
	
	/**
	 * Configured session manager that uses the session DAO.  This is the only place the base web session timeout 
	 * is configured.  A session that cannot be retrieved is treated as absent (null).
	 */
	@Bean 
	public DefaultWebSessionManager webSessionManager(SimpleCookie simpleCookie) {
		// Anonymous subclass so that session lookup failures can be caught in one place instead of
		// escaping to the filters.
		DefaultWebSessionManager mgr = new CookieOnlyWebSessionManager() {
			@Override
			protected Session retrieveSession(SessionKey sessionKey) throws UnknownSessionException {
				try {
					return super.retrieveSession(sessionKey);
				} catch (Exception e) {
					return null;
				}
			}
		};
		// sessionDAO() goes through the configuration proxy and returns the same DAO bean the
		// container holds.
		mgr.setSessionDAO(sessionDAO());
		mgr.setSessionIdCookie(simpleCookie);
		// 1000*60*60*8 = 28,800,000 ms; the product is computed in int, which stays under
		// Integer.MAX_VALUE only up to about 24.8 days.
		mgr.setGlobalSessionTimeout(1000*60*60*8);  // default / max  timeout for session (8 hours)...
		return mgr;
	}
	
	
	/**
	 * In-memory cache manager for Shiro.
	 */
	@Bean
	public MemoryConstrainedCacheManager shiroCacheManager() {
		return new MemoryConstrainedCacheManager();
	}
	
	/**
	 * The WebServiceClientRealm, for which there is only one instance in this realm stack, uses 
	 * the EHCache cache manager.
	 */
	@Bean
	public EhCacheManager ssoCacheManager() {
		// One shared instance: the realm and the security manager both receive it through
		// ssoCacheManager().
		EhCacheManager eh = new EhCacheManager();
		// Cache regions come from ehcache.xml on the classpath, so startup needs that file.
		eh.setCacheManagerConfigFile("classpath:ehcache.xml");
		return eh;
	}
	
	/**
	 * Builds the only realm, which authenticates users and loads their permissions by calling
	 * remote web services at the configured URLs, authenticating itself with the sys.username and
	 * sys.password account.
	 */
	@Bean
	public WebServiceClientRealm webServiceClientRealm(
			@Value("${webServiceClientRealm.authenticationWebServiceURL}") String authenticationWsUrl,
			@Value("${webServiceClientRealm.authorizationWebServiceURL}") String authorizationWsUrl,
			@Value("${webServiceClientRealm.userInfoWebServiceURL}") String userInfoWsUrl,
			@Value("${webServiceClientRealm.sslCheckURL}") String sslCheckUrl,
			@Value("${webServiceClientRealm.authorizationCacheWebServiceURL}") String authorizationCacheWsUrl,
			@Value("${webServiceClientRealm.authenticationCacheWebServiceURL}") String authenticationCacheWsUrl,
			@Value("${sys.username}") String authUsername, 
			@Value("${sys.password}") String authPassword,
			@Value("${webServiceClientRealm.authorizationCachingEnabled}") boolean authorizationCachingEnabled
			) {
		WebServiceClientRealm realm = new WebServiceClientRealm();
		// The realm uses the shared RestTemplate, with its Luna request factory and four
		// converters, rather than the AI Book template.
		realm.setRestTemplate(restTemplate());
		realm.setCacheManager(ssoCacheManager());
		realm.setAuthenticationWebServiceURL(authenticationWsUrl);
		realm.setAuthorizationWebServiceURL(authorizationWsUrl);
		realm.setUserInfoWebServiceURL(userInfoWsUrl);
		realm.setSslCheckURL(sslCheckUrl);
		realm.setAuthorizationCacheWebServiceURL(authorizationCacheWsUrl);
		realm.setAuthenticationCacheWebServiceURL(authenticationCacheWsUrl);
		// The HTTP client factory gets three converters, without the form converter that the
		// RestTemplate also has.
		realm.setHttpClientFactory(httpClientSecurityFactory());
		realm.setAuthUsername(authUsername);
		realm.setAuthPassword(authPassword);
		realm.setAuthorizationCachingEnabled(authorizationCachingEnabled);
		
		return realm;
	}
	
	/**
	 * Converter order matters: Spring tries converters in list order and uses the first that can
	 * handle the type and media type.
	 */
	@Bean
	public LunaSecurityHttpClientFactory httpClientSecurityFactory() {
		LunaSecurityHttpClientFactory f = new LunaSecurityHttpClientFactory();
		f.setMessageConverters(Arrays.asList(stringHttpMessageConverter(), marshallingConverter(), jsonConverter()));
		return f;
	}
	
	@Bean
	public LunaWebSecurityManager securityManager(WebServiceClientRealm realm, DefaultWebSessionManager webSessionManager) {
		LunaWebSecurityManager mgr = new LunaWebSecurityManager();
		mgr.setRealm(realm);
		mgr.setCacheManager(ssoCacheManager());
		mgr.setSessionManager(webSessionManager);
		// With no remember-me manager, identity comes only from a live session found by the
		// session cookie.
		mgr.setRememberMeManager(null);  // disable remember me
		return mgr;
	}
	
	/**
	 * Named shiroFilter so the servlet filter delegating to Spring can find it by that bean name.
	 */
	@Bean(name="shiroFilter")
	public ShiroFilterFactoryBean shiroFilter(
			LunaWebSecurityManager securityManager, 
			PermissionsAuthorizationFilter permsFilter,
			ConditionalSslFilter loginFilter,
			@Qualifier("libraryTrustedCallerFilter") TrustedCallerFilter libraryTrustedCallerFilter,
			@Qualifier("uploaderTrustedCallerFilter") TrustedCallerFilter uploaderTrustedCallerFilter
			) {
		// The login URL is the target that Shiro access-control filters such as authc redirect to
		// when a caller is not authenticated.
		ShiroFilterFactoryBean bean = new LunaShiroFilterFactoryBean();
		bean.setSecurityManager(securityManager);		
		bean.setLoginUrl("/e/login");
		
		// Keys are the names used in the chain definitions below; "perms" replaces Shiro's
		// built-in filter of that name, while "anon" and "authc" stay Shiro's defaults.
		Map<String, Filter> filters = new HashMap<>();
		filters.put("perms", permsFilter);
		filters.put("login", loginFilter);
		filters.put("trustedCaller", libraryTrustedCallerFilter);
		filters.put("uploaderTrustedCaller", uploaderTrustedCallerFilter);
		
		bean.setFilters(filters);
		
		// Shiro uses the first pattern that matches a request, so insertion order is the
		// precedence order; a LinkedHashMap keeps it.
		Map<String, String> chains = new LinkedHashMap<>();
		
		// Uploader and library endpoints are gated by caller IP, not by user session.
		chains.put("/e/uploaderwebservice/**", "uploaderTrustedCaller");
		chains.put("/e/uploaderfilereceiver/**", "uploaderTrustedCaller");
		chains.put("/e/oauth/**", "anon");
		chains.put("/e/api/**", "anon");
		chains.put("/e/library/**", "trustedCaller");
		
		chains.put("/e/security/**", "anon");

		// Route-level permissions
		chains.put("/e/edit/*/new", "authc, perms[create:entity]");
		chains.put("/e/edit/**", "authc, perms[read:entity]");
		chains.put("/e/replace/**", "authc, perms[edit:entity]");
		chains.put("/e/*/media/getMediaEdit", "authc, perms[view:media]");
		chains.put("/e/*/media/media/saveMediaDetails", "authc, perms[edit:media]");
		chains.put("/e/*/media/deleteSuppl", "authc, perms[delete:source]");
		chains.put("/e/*/media/supplemental", "authc, perms[create:source]");
		chains.put("/e/*/media/**", "authc, perms[view:media]");
		chains.put("/e/media/**", "authc");
		
		chains.put("/e/*/record/get/**", "authc, perms[read:entity]");
		chains.put("/e/*/record/delete/**", "authc, perms[delete:entity]");
		chains.put("/e/*/record/copy/**", "authc, perms[create:entity]");
		chains.put("/e/*/record/save/**", "authc, perms[edit:entity]");
		
		// Both permissions are passed as one bracketed argument to the custom perms filter.
		chains.put("/e/import/**", "authc, perms[edit:media,create:media]");
		
		chains.put("/e/template/add**", "authc, perms[create:template]");
		chains.put("/e/template/delete**", "authc, perms[delete:template]");
		chains.put("/e/template/edit/**", "authc, perms[edit:template]");
		
		// Distribution endpoints open without authentication
		chains.put("/e/distribution/template**", "anon");
		chains.put("/e/collection/distribution**", "anon");
		chains.put("/e/record/distribution/all", "anon");
		// the generic authc filter lets in any validated sessions; catch-all for the remaining paths
		chains.put("/e/**", "authc");

		chains.put("/solr/**", "authc");

		// The "login" key maps to the conditional SSL filter registered above.
		chains.put("/login", "login");
		
		bean.setFilterChainDefinitionMap(chains);
		return bean;
	}
	
	/**
	 * Bean for the permissions authorization filter.
	 */
	@Bean
	public PermissionsAuthorizationFilter lunaPermissionsAuthorizationFilter() {
		return new PermissionsAuthorizationFilter();
	}
	
	/**
	 * Bean for conditional SSL restriction (login path)
	 */
	@Bean
	public ConditionalSslFilter loginConditionalSslFilter() {
		return new ConditionalSslFilter();
	}
	
	/**
	 * Specific white list of library API allowable locations
	 */
	@Bean
	public TrustedCallerFilter libraryTrustedCallerFilter(
			@Value("${library.trustedCallerIps:127.0.0.1,::1}") String ips,
			@Value("${library.rejectProxiedRequests:true}") boolean rejectProxied
			) {
		// Each allowlist filter gets the property key as its name; ips default to the loopback
		// addresses for IPv4 and IPv6.
		TrustedCallerFilter filter = new TrustedCallerFilter();
		filter.setAllowlistName("library.trustedCallerIps");
		// Proxied requests are rejected unless the property is set to false.
		filter.setRejectProxiedRequests(rejectProxied);
		filter.setTrustedCallerIps(ips);
		return filter;				
	}
	
	/**
	 * Specific white list of uploaderwebservice and uploaderfilereceiver API allowable locations.
	 */
	@Bean
	public TrustedCallerFilter uploaderTrustedCallerFilter(
			@Value("${uploader.trustedCallerIps:127.0.0.1,::1}") String ips,
			@Value("${uploader.rejectProxiedRequests:true}") boolean rejectProxied
			) {
		// A second bean of the same type, so injection points must pick one with @Qualifier, as
		// shiroFilter does.
		TrustedCallerFilter filter = new TrustedCallerFilter();
		filter.setAllowlistName("uploader.trustedCallerIps");
		filter.setRejectProxiedRequests(rejectProxied);
		filter.setTrustedCallerIps(ips);
		return filter;				
	}
	
	@Bean
	public RestTemplate restTemplate() {
		// Shared by the realm and any bean that injects RestTemplate without a qualifier.
		RestTemplate rt = new RestTemplate();
		rt.setRequestFactory(commonsClientHttpRequestFactory());
		// String first, then JAXB XML, then JSON, then form data; the form converter is what
		// allows multipart and form-encoded request bodies.
		rt.setMessageConverters(Arrays.asList(stringHttpMessageConverter(), marshallingConverter(), jsonConverter(), formHttpMessageConverter()));
		return rt;
	}

	/**
	 * RestTemplate for AI Book packages.
	 * Uses simple factory (HttpURLConnection) with explicit timeouts.
	 */
	@Bean(name = "aiBookPackageRestTemplate")
	public RestTemplate aiBookPackageRestTemplate() {
		// Plain HttpURLConnection: 5 s to connect and 30 s to read, so a slow package service
		// fails with an exception rather than hanging a request thread.
		SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
		factory.setConnectTimeout(5000);
		factory.setReadTimeout(30000);
		RestTemplate rt = new RestTemplate(factory);
		// Only string and JSON converters, so XML bodies can be read here only as raw strings.
		rt.setMessageConverters(Arrays.asList(stringHttpMessageConverter(), jsonConverter()));
		return rt;
	}

	@Bean
	public LunaClientHttpRequestFactory commonsClientHttpRequestFactory() {
		return new LunaClientHttpRequestFactory();
	}

	@Bean
	public StringHttpMessageConverter stringHttpMessageConverter() {
		return new StringHttpMessageConverter();
	}

	/* XML converter backed by the JAXB marshaller */
	@Bean
	public MarshallingHttpMessageConverter marshallingConverter() {
		// Reads and writes XML only for the classes bound in the JAXB marshaller.
		return new MarshallingHttpMessageConverter(jaxbMarshaller());
	}

	/* restricts the supported Content-Type to application/json */
	@Bean
	public MappingJackson2HttpMessageConverter jsonConverter() {
		MappingJackson2HttpMessageConverter c = new MappingJackson2HttpMessageConverter();
		// Replaces Jackson's default media types, so a type like application/problem+json is no
		// longer handled by this converter.
		c.setSupportedMediaTypes(Arrays.asList(MediaType.APPLICATION_JSON));
		return c;
	}
	
	@Bean
	public FormHttpMessageConverter formHttpMessageConverter() {
		return new FormHttpMessageConverter();
	}
	
	/* registers classes that can be marshalled from XML to Java objects and vice-versa */	
	@Bean
	public Jaxb2Marshaller jaxbMarshaller() {
		// JAXB can marshal only the classes listed here; any new XML payload type must be added,
		// or converting it fails at runtime.
		Jaxb2Marshaller m = new Jaxb2Marshaller();
		m.setClassesToBeBound(
				User.class, 
				MediaCollection.class, 
				LunaAuthenticationInfo.class,
				LunaAuthorizationInfo.class,
				LunaToken.class,
				Collection.class,
				FileImportStatus.class,
				ImageResFile.class,
				Lps.class,
				LunaCollectionId.class,
				Media.class,
				MediaBatch.class,
				MediaBatchElement.class,
				Sps.class,
				BatchRestrictionOptions.class,
				CollectionList.class,
				FileImportStatusList.class,
				ImageResFileList.class,
				MediaBatchList.class,
				MediaList.class,
				StringMap.class,
				PublishEntity.class,
				InscribeMedia.class,
				InscribeMediaRecord.class,
				BatchSupplMediaList.class,
				InscribeMediaList.class,
				InscribeMediaRecordList.class,
				StringList.class,
				ResultList.class,
				InscribeMediaSearchResult.class,
				RestError.class,
				RestResult.class,
				RestResults.class
			);
		return m;
	}
	
	/**
	 * Spring AOP auto-proxy creator used by Shiro's annotation advisor.
	 */
	@Bean
	public DefaultAdvisorAutoProxyCreator defaultAdvisorAutoProxyCreator() {
	    // Applies every advisor in the context, including Shiro's, by creating proxies around
	    // matching beans.
	    DefaultAdvisorAutoProxyCreator proxyCreator = new DefaultAdvisorAutoProxyCreator();
	    // Class-based proxies keep beans injectable by their concrete class and let method
	    // annotations on classes be seen.
	    proxyCreator.setProxyTargetClass(true);
	    return proxyCreator;
	}

	/**
	 * Shiro annotation authorization AOP integration
	 */
	@Bean
	public AuthorizationAttributeSourceAdvisor authorizationAdvisor(LunaWebSecurityManager securityManager) {
		// Adds checks for Shiro annotations such as permission requirements on methods, evaluated
		// against the given security manager; it takes effect only through the auto-proxy creator
		// above.
		AuthorizationAttributeSourceAdvisor advisor = new AuthorizationAttributeSourceAdvisor();
		advisor.setSecurityManager(securityManager);
		return advisor;	
	}
}
