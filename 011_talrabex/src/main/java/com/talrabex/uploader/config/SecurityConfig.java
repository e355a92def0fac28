package com.talrabex.uploader.config;

import com.selmevia.security.LunaAuthenticationInfo;
import com.selmevia.security.LunaAuthorizationInfo;
import com.selmevia.security.LunaToken;
import com.selmevia.security.client.LunaClientHttpRequestFactory;
import com.selmevia.security.client.filter.ConditionalSslFilter;
import com.selmevia.security.client.realm.LunaSecurityHttpClientFactory;
import com.selmevia.security.client.realm.WebServiceClientRealm;
import com.selmevia.security.mgt.LunaWebSecurityManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;

import org.apache.shiro.cache.MemoryConstrainedCacheManager;
import org.apache.shiro.cache.ehcache.EhCacheManager;
import org.apache.shiro.session.mgt.eis.EnterpriseCacheSessionDAO;
import org.apache.shiro.spring.LifecycleBeanPostProcessor;
import org.apache.shiro.spring.security.interceptor.AuthorizationAttributeSourceAdvisor;
import org.apache.shiro.spring.web.ShiroFilterFactoryBean;
import org.apache.shiro.web.servlet.SimpleCookie;
import org.apache.shiro.web.session.mgt.DefaultWebSessionManager;
import org.springframework.aop.framework.autoproxy.DefaultAdvisorAutoProxyCreator;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.xml.MarshallingHttpMessageConverter;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.web.client.RestTemplate;

/**
 * SecurityConfig class created for use with Spring Java Config. Configures
 * the Shiro security beans.
 */
@Configuration
public class SecurityConfig {

    // ── Base bean configuration ─────────────────────────────────────────────

    /**
     * Lifecycle post processor for Shiro.
     *
     * @return the lifecycle bean post processor
     */
    @Bean
    public LifecycleBeanPostProcessor lifecycleBeanPostProcessor() {
        return new LifecycleBeanPostProcessor();
    }

    /**
     * Session DAO bean.
     *
     * @return the enterprise cache session DAO
     */
    @Bean
    public EnterpriseCacheSessionDAO sessionDAO() {
        return new EnterpriseCacheSessionDAO();
    }

    /**
     * Cookie bean.
     *
     * @return the simple cookie
     */
    @Bean
    public SimpleCookie simpleCookie() {
        SimpleCookie cookie = new SimpleCookie("SSOcookie");
        cookie.setPath("/");
        return cookie;
    }

    /**
     * Session manager bean.
     *
     * @return the default web session manager
     */
    @Bean
    public DefaultWebSessionManager webSessionManager() {
        DefaultWebSessionManager mgr = new DefaultWebSessionManager();
        mgr.setSessionDAO(sessionDAO());
        mgr.setSessionIdCookie(simpleCookie());
        mgr.setGlobalSessionTimeout(28800000L); // 8 hours
        return mgr;
    }

    /**
     * Memory-constrained cache manager for Shiro (NOT EhCache).
     *
     * @return the memory constrained cache manager
     */
    @Bean
    public MemoryConstrainedCacheManager shiroCacheManager() {
        return new MemoryConstrainedCacheManager();
    }

    /**
     * EhCache manager for SSO authorization caching.
     *
     * @return the EhCache manager
     */
    @Bean
    public EhCacheManager ssoCacheManager() {
        EhCacheManager eh = new EhCacheManager();
        eh.setCacheManagerConfigFile("classpath:ehcache.xml");
        return eh;
    }

    // ── JAXB/HTTP stack for WebServiceClientRealm ──────────────────────────

    /**
     * HttpClientFactory with String, JAXB2 and JSON converters.
     *
     * @return the HTTP client factory
     */
    @Bean
    public LunaSecurityHttpClientFactory httpClientFactory() {
        LunaSecurityHttpClientFactory f = new LunaSecurityHttpClientFactory();
        f.setMessageConverters(Arrays.<HttpMessageConverter<?>>asList(
                stringHttpMessageConverter2(),
                marshallingConverter2(),
                jsonConverter2()
        ));
        return f;
    }

    /**
     * SSO WebServiceClientRealm configured for the Luna security stack.
     *
     * @param authenticationWsUrl authentication web service URL
     * @param authorizationWsUrl authorization web service URL
     * @param userInfoWsUrl user info web service URL
     * @param sslCheckUrl SSL check URL
     * @param authorizationCacheWsUrl authorization cache web service URL
     * @param authenticationCacheWsUrl authentication cache web service URL
     * @param authUsername auth username
     * @param authPassword auth password
     * @param authorizationCachingEnabled authorization caching enabled flag
     * @return the configured WebServiceClientRealm
     */
    @Bean
    public WebServiceClientRealm webServiceClientRealm(
            @Value("${webServiceClientRealm.authenticationWebServiceURL}") String authenticationWsUrl,
            @Value("${webServiceClientRealm.authorizationWebServiceURL}") String authorizationWsUrl,
            @Value("${webServiceClientRealm.userInfoWebServiceURL}") String userInfoWsUrl,
            @Value("${webServiceClientRealm.sslCheckURL}") String sslCheckUrl,
            @Value("${webServiceClientRealm.authorizationCacheWebServiceURL}") String authorizationCacheWsUrl,
            @Value("${webServiceClientRealm.authenticationCacheWebServiceURL}") String authenticationCacheWsUrl,
            @Value("${uploader.authUsername}") String authUsername,
            @Value("${uploader.authPassword}") String authPassword,
            @Value("${webServiceClientRealm.authorizationCachingEnabled}") boolean authorizationCachingEnabled) {
        WebServiceClientRealm realm = new WebServiceClientRealm();
        realm.setRestTemplate(restTemplate2());
        realm.setCacheManager(ssoCacheManager());
        realm.setAuthenticationWebServiceURL(authenticationWsUrl);
        realm.setAuthorizationWebServiceURL(authorizationWsUrl);
        realm.setUserInfoWebServiceURL(userInfoWsUrl);
        realm.setSslCheckURL(sslCheckUrl);
        realm.setAuthorizationCacheWebServiceURL(authorizationCacheWsUrl);
        realm.setAuthenticationCacheWebServiceURL(authenticationCacheWsUrl);
        realm.setHttpClientFactory(httpClientFactory());
        realm.setAuthUsername(authUsername);
        realm.setAuthPassword(authPassword);
        realm.setAuthorizationCachingEnabled(authorizationCachingEnabled);
        System.out.println(">>> WebServiceClientRealm configured with user=" + authUsername);
        return realm;
    }

    // ── Shiro web-security-manager ──────────────────────────────────────────

    /**
     * Shiro security manager with realm, SSO cache and session manager.
     *
     * @param realm the web service client realm
     * @return the configured LunaWebSecurityManager
     */
    @Bean
    public LunaWebSecurityManager securityManager(WebServiceClientRealm realm) {
        LunaWebSecurityManager mgr = new LunaWebSecurityManager();
        mgr.setRealm(realm);
        mgr.setCacheManager(ssoCacheManager());
        mgr.setSessionManager(webSessionManager());
        return mgr;
    }

    // ── Shiro shiroFilter ───────────────────────────────────────────────────

    /**
     * Shiro filter factory with URL patterns and filter chain.
     *
     * @param securityManager the Shiro security manager
     * @param loginMode login mode (shib or normal)
     * @param mediaManagerHost the media manager host
     * @return the configured ShiroFilterFactoryBean
     */
    @Bean
    public ShiroFilterFactoryBean shiroFilter(LunaWebSecurityManager securityManager,
            @Value("${login.mode:normal}") String loginMode,
            @Value("${media.manager.host:localhost}") String mediaManagerHost) {
        ShiroFilterFactoryBean bean = new ShiroFilterFactoryBean();
        bean.setSecurityManager(securityManager);

        bean.setLoginUrl("/login.htm");

        if ("shib".equalsIgnoreCase(loginMode)) {
            String loginUrl = "https://" + mediaManagerHost + "/luna/servlet/login?returnUrl=http://" + mediaManagerHost + "/uploader";
            bean.setLoginUrl(loginUrl);
            System.out.println(">>> Shiro loginUrl set to Shibboleth: " + loginUrl);
        } else {
            bean.setLoginUrl("/login.htm");
            System.out.println(">>> Shiro loginUrl set to normal: /login.htm");
        }

        Map<String, Filter> filters = new HashMap<>();
        filters.put("login", loginConditionalSslFilter());
        bean.setFilters(filters);

        bean.setFilterChainDefinitionMap(Map.ofEntries(
            Map.entry("/collections.htm", "authc"),
            Map.entry("/index.htm",        "authc"),
            Map.entry("/collection/**",    "authc"),
            Map.entry("/batch/**",         "authc"),
            Map.entry("/suppl/**",         "authc"),
            Map.entry("/delete/**",        "authc"),
            Map.entry("/metadata/**",      "authc"),
            Map.entry("/get/**",           "authc"),
            Map.entry("/elements/status/**",  "authc"),
            Map.entry("/elements/summary/**", "authc"),
            Map.entry("/template/get/**", "authc"),
            Map.entry("/apply/links/**",    "authc"),
            Map.entry("/upload",             "authc"),
            Map.entry("/login.htm",          "login")
        ));
        return bean;
    }

    /**
     * Conditional SSL filter for login.
     *
     * @return the conditional SSL filter
     */
    @Bean
    public ConditionalSslFilter loginConditionalSslFilter() {
        return new ConditionalSslFilter();
    }

    // ── RestTemplate used by the WebServiceClientRealm ──────────────────────

    @Bean
    public RestTemplate restTemplate2() {
        RestTemplate rt = new RestTemplate();
        rt.setRequestFactory(commonsClientHttpRequestFactory());
        rt.setMessageConverters(Arrays.<HttpMessageConverter<?>>asList(
                stringHttpMessageConverter2(),
                marshallingConverter2(),
                jsonConverter2()
        ));
        return rt;
    }

    /**
     * HTTP request factory.
     *
     * @return the commons client HTTP request factory
     */
    @Bean
    public LunaClientHttpRequestFactory commonsClientHttpRequestFactory() {
        return new LunaClientHttpRequestFactory();
    }

    /**
     * String message converter.
     *
     * @return the string HTTP message converter
     */
    @Bean
    public StringHttpMessageConverter stringHttpMessageConverter2() {
        return new StringHttpMessageConverter();
    }

    /**
     * Marshalling converter.
     *
     * @return the marshalling HTTP message converter
     */
    @Bean
    public MarshallingHttpMessageConverter marshallingConverter2() {
        return new MarshallingHttpMessageConverter(jaxbMarshaller2());
    }

    /**
     * JSON converter.
     *
     * @return the JSON HTTP message converter
     */
    @Bean
    public MappingJackson2HttpMessageConverter jsonConverter2() {
        MappingJackson2HttpMessageConverter c = new MappingJackson2HttpMessageConverter();
        c.setSupportedMediaTypes(List.of(MediaType.APPLICATION_JSON));
        return c;
    }

    /**
     * JAXB2 marshaller.
     *
     * @return the JAXB2 marshaller
     */
    @Bean
    public Jaxb2Marshaller jaxbMarshaller2() {
        Jaxb2Marshaller m = new Jaxb2Marshaller();
        m.setClassesToBeBound(
                LunaAuthenticationInfo.class,
                LunaAuthorizationInfo.class,
                LunaToken.class
        );
        return m;
    }

    // ── Advisor auto-proxy ──────────────────────────────────────────────────

    /**
     * Default advisor auto-proxy creator.
     *
     * @return the default advisor auto proxy creator
     */
    @Bean
    public DefaultAdvisorAutoProxyCreator defaultAdvisorAutoProxyCreator() {
        return new DefaultAdvisorAutoProxyCreator();
    }

    /**
     * Authorization attribute source advisor.
     *
     * @param securityManager the Shiro security manager
     * @return the authorization attribute source advisor
     */
    @Bean
    public AuthorizationAttributeSourceAdvisor authorizationAttributeSourceAdvisor(
            LunaWebSecurityManager securityManager) {
        AuthorizationAttributeSourceAdvisor advisor = new AuthorizationAttributeSourceAdvisor();
        advisor.setSecurityManager(securityManager);
        return advisor;
    }
}
