/*
 * Sets up Apache Shiro security for the editor web application. Sessions are tracked by a cookie
 * and held in a cache-backed session store. A realm authenticates and authorizes users by calling
 * remote web services. A filter chain maps URL patterns to anonymous access, login, or permission
 * checks. Several bean methods call each other directly; because this is a @Configuration class,
 * Spring intercepts those calls and returns the singleton beans. As a result, the realm, security
 * manager and REST template share the same cache manager, session manager and converters. The
 * security manager is then handed to both the web filter and the method-level annotation advisor.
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
import com.selmevia.orion.editor.web.filter.PermissionsAuthorizationFilter;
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
import java.util.LinkedHashMap;
import java.util.List;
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
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.xml.MarshallingHttpMessageConverter;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.web.client.RestTemplate;

@Configuration
public class SecurityConfig {

    /**
     * Runs Shiro's init and destroy callbacks on Shiro components defined as beans, such as the
     * cache managers.
     */
    @Bean
    public LifecycleBeanPostProcessor lifecycleBeanPostProcessor() {
        return new LifecycleBeanPostProcessor();
    }

    @Bean
    public EnterpriseCacheSessionDAO sessionDAO() {
        // Session store backed by a cache. The session manager below reads and writes every
        // session through it.
        return new EnterpriseCacheSessionDAO();
    }

    @Bean
    public SimpleCookie simpleCookie() {
        // The session id travels in a cookie named SSOcookie. Path "/" makes the browser send it
        // on every request to the host, not only under this application's context path.
        SimpleCookie cookie =  new SimpleCookie("SSOcookie");
        cookie.setPath("/");
        return cookie;
    }

    @Bean
    public DefaultWebSessionManager webSessionManager() {
        // The anonymous subclass turns any exception while loading a session into null. An expired
        // or unknown session id from the cookie is then treated as having no session, instead of
        // an exception reaching the request.
        DefaultWebSessionManager mgr =   new DefaultWebSessionManager() {
            @Override
            protected Session retrieveSession(SessionKey sessionKey) throws UnknownSessionException {
                try {
                    return super.retrieveSession(sessionKey);
                } catch (Exception e) {
                    return null;
                }
            }
        };
        // sessionDAO() and simpleCookie() return the container's singletons here, not new objects,
        // because @Configuration proxies the calls.
        mgr.setSessionDAO(sessionDAO());
        mgr.setSessionIdCookie(simpleCookie());
        // 28,800,000 ms is 8 × 3,600,000 ms. Shiro measures this from a session's last access, so
        // a session expires after that much idle time.
        mgr.setGlobalSessionTimeout(28_800_000L);  // 8 hours
        return mgr;
    }

    @Bean
    public MemoryConstrainedCacheManager shiroCacheManager() {
        return new MemoryConstrainedCacheManager();
    }

    @Bean
    public EhCacheManager ssoCacheManager() {
        EhCacheManager eh = new EhCacheManager();
        // Cache settings are read from ehcache.xml on the classpath. The realm and the security
        // manager both use this one manager, so they see the same caches.
        eh.setCacheManagerConfigFile("classpath:ehcache.xml");
        return eh;
    }

    /**
     * Each argument comes from a property. The URLs point the realm at the remote authentication,
     * authorization, user-info, SSL-check and cache services. The sys keys supply the account the
     * realm is configured with, and the boolean switches authorization caching on or off.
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
            @Value("${webServiceClientRealm.authorizationCachingEnabled}") boolean authorizationCachingEnabled) {
        WebServiceClientRealm realm = new WebServiceClientRealm();
        // restTemplate(), ssoCacheManager() and httpClientSecurityFactory() resolve to shared
        // singletons. The realm therefore uses the same REST template and cache as the rest of
        // this configuration.
        realm.setRestTemplate(restTemplate());
        realm.setCacheManager(ssoCacheManager());
        realm.setAuthenticationWebServiceURL(authenticationWsUrl);
        realm.setAuthorizationWebServiceURL(authorizationWsUrl);
        realm.setUserInfoWebServiceURL(userInfoWsUrl);
        realm.setSslCheckURL(sslCheckUrl);
        realm.setAuthorizationCacheWebServiceURL(authorizationCacheWsUrl);
        realm.setAuthenticationCacheWebServiceURL(authenticationCacheWsUrl);
        realm.setHttpClientFactory(httpClientSecurityFactory());
        realm.setAuthUsername(authUsername);
        realm.setAuthPassword(authPassword);
        realm.setAuthorizationCachingEnabled(authorizationCachingEnabled);
        return realm;
    }

    @Bean
    public LunaSecurityHttpClientFactory httpClientSecurityFactory() {
        LunaSecurityHttpClientFactory f=new LunaSecurityHttpClientFactory();
        // Same string, XML and JSON converter instances as the REST template, but without the form
        // converter.
        f.setMessageConverters(Arrays.asList(stringHttpMessageConverter(), marshallingConverter(), jsonConverter()));
        return f;
    }



    @Bean
    public LunaWebSecurityManager securityManager(WebServiceClientRealm webServiceClientRealm) {
        // Single-realm manager. It holds the same EhCache manager the realm uses and the
        // cookie-based session manager above.
        LunaWebSecurityManager mgr = new LunaWebSecurityManager();
        mgr.setRealm(webServiceClientRealm);
        mgr.setCacheManager(ssoCacheManager());
        mgr.setSessionManager(webSessionManager());
        return mgr;
    }

    @Bean(name = "shiroFilter")
    public ShiroFilterFactoryBean shiroFilter(LunaWebSecurityManager securityManager,
                                              PermissionsAuthorizationFilter permsFilter,
                                              ConditionalSslFilter loginFilter) {
        ShiroFilterFactoryBean bean = new ShiroFilterFactoryBean();
        bean.setSecurityManager(securityManager);
        // The authc filter redirects unauthenticated requests on protected paths to /e/login.
        bean.setLoginUrl("/e/login");

        // These names are the ones the chain definitions use. Registering perms replaces Shiro's
        // built-in permission filter of the same name with the injected one.
        Map<String, Filter> filters = new HashMap<>();

        filters.put("perms", permsFilter);
        filters.put("login", loginFilter);

        bean.setFilters(filters);

        Map<String,String> chains = new LinkedHashMap<>();
        // anon lets these paths through with no authentication or permission check.
        chains.put("/e/uploaderwebservice/**", "anon");
        chains.put("/e/uploaderfilereceiver/**", "anon");
        chains.put("/e/oauth/**", "anon");

        chains.put("/e/api/**", "anon");
        chains.put("/e/library/**", "anon");
        chains.put("/e/security/**", "anon");

        chains.put("/e/edit/*/new", "authc, perms[create:entity]");
        // Any /e/edit path not ending in /new, such as /e/edit/42, needs read:entity.
        chains.put("/e/edit/**", "authc, perms[read:entity]");
        chains.put("/e/replace/**", "authc, perms[edit:entity]");
        chains.put("/e/*/media/getMediaEdit", "authc, perms[view:media]");
        chains.put("/e/*/media/media/saveMediaDetails", "authc, perms[edit:media]");
        chains.put("/e/*/media/deleteSuppl", "authc, perms[delete:source]");
        chains.put("/e/*/media/supplemental", "authc, perms[create:source]");

        // Catch-all for /e/{segment}/media paths not matched above. /e/x/media/deleteSuppl still
        // needs delete:source because that rule appears earlier.
        chains.put("/e/*/media/**", "authc, perms[view:media]");

        chains.put("/e/media/**", "authc");

        chains.put("/e/*/record/get/**", "authc, perms[read:entity]");
        chains.put("/e/*/record/delete/**", "authc, perms[delete:entity]");
        chains.put("/e/*/record/copy/**", "authc, perms[create:entity]");
        chains.put("/e/*/record/save/**", "authc, perms[edit:entity]");

        // The quotes keep the comma-separated pair as one perms argument, so Shiro's chain parser
        // does not split it off as a separate filter.
        chains.put("/e/import/**", "authc, perms[\"edit:media,create:media\"]");
        chains.put("/e/template/add**", "authc, perms[create:template]");
        chains.put("/e/template/delete**", "authc, perms[delete:template]");
        chains.put("/e/template/edit/**", "authc, perms[edit:template]");
        chains.put("/e/distribution/template**", "anon");
        chains.put("/e/collection/distribution**", "anon");
        chains.put("/e/record/distribution/all", "anon");

        // Any other path under /e, and every path under /solr, requires an authenticated subject.
        chains.put("/e/**", "authc");
        chains.put("/solr/**", "authc");

        chains.put("/login", "login");

        bean.setFilterChainDefinitionMap(chains);
        return bean;
    }

    @Bean
    public PermissionsAuthorizationFilter lunaPermissionsAuthorizationFilter() {
        // Injected into shiroFilter by type and registered there under the name perms.
        return new PermissionsAuthorizationFilter();
    }

    @Bean
    public ConditionalSslFilter loginConditionalSslFilter() {
        return new ConditionalSslFilter();
    }

    @Bean
    public RestTemplate restTemplate() {
        RestTemplate rt = new RestTemplate();
        // RestTemplate uses the first converter in this list that can handle a body: string, then
        // XML, then JSON, then form data.
        rt.setRequestFactory(commonsClientHttpRequestFactory());
        rt.setMessageConverters(Arrays.asList(stringHttpMessageConverter(),
                marshallingConverter(), jsonConverter(), formHttpMessageConverter()));
        return rt;
    }

    @Bean
    public LunaClientHttpRequestFactory commonsClientHttpRequestFactory() {
        return new LunaClientHttpRequestFactory();
    }

    @Bean
    public StringHttpMessageConverter stringHttpMessageConverter() {
        // This converter keeps the ISO-8859-1 default, unlike the UTF-8 converter in the exporter
        // configuration.
        return new StringHttpMessageConverter();
    }

    @Bean
    public MarshallingHttpMessageConverter marshallingConverter() {
        // No media types are set here, so this converter keeps the marshalling converter's default
        // XML types.
        return new MarshallingHttpMessageConverter(jaxbMarshaller());
    }

    @Bean
    public MappingJackson2HttpMessageConverter jsonConverter() {
        MappingJackson2HttpMessageConverter c = new MappingJackson2HttpMessageConverter();
        c.setSupportedMediaTypes(List.of(MediaType.APPLICATION_JSON));
        return c;
    }

    @Bean
    public FormHttpMessageConverter formHttpMessageConverter() {
        return new FormHttpMessageConverter();
    }

    @Bean
    public Jaxb2Marshaller jaxbMarshaller() {
        // This marshaller is a singleton. Another Jaxb2Marshaller bean exists, so code injecting
        // this type must name one, as the exporter configuration does with
        // distributionJaxbMarshaller. Its bound set adds the user, authentication, authorization
        // and token types the realm exchanges, and omits the publisher and annotation types.
        Jaxb2Marshaller m = new Jaxb2Marshaller();
        m.setClassesToBeBound(User.class,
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
                RestResults.class);

        return m;
    }

    @Bean
    public DefaultAdvisorAutoProxyCreator defaultAdvisorAutoProxyCreator() {
        // Proxies beans that any advisor in the context matches. This is what lets the advisor
        // below intercept annotated methods.
        return new DefaultAdvisorAutoProxyCreator();
    }

    @Bean
    public AuthorizationAttributeSourceAdvisor authorizationAdvisor(LunaWebSecurityManager securityManager) {
        // Checks Shiro authorization annotations on proxied methods against the same security
        // manager the web filter uses.
        AuthorizationAttributeSourceAdvisor a = new AuthorizationAttributeSourceAdvisor();
        a.setSecurityManager(securityManager);
        return a;
    }

}
