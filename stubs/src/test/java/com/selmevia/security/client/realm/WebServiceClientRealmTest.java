package com.selmevia.security.client.realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selmevia.insight.core.domain.User;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.LunaAuthenticationInfo;
import com.selmevia.security.LunaAuthorizationInfo;
import com.selmevia.security.LunaToken;
import com.selmevia.security.client.LunaClientHttpRequestFactory;
import com.selmevia.security.mgt.LunaWebSecurityManager;
import com.sun.net.httpserver.HttpServer;
import com.talrabex.stubs.StandInServer;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.subject.Subject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.xml.MarshallingHttpMessageConverter;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.web.client.RestTemplate;

/** The sign-in realm, wired as the editor's SecurityConfig wires it, against the sign-in stand-in. */
public class WebServiceClientRealmTest {

	private static HttpServer server;
	private static LunaWebSecurityManager manager;

	@BeforeClass
	public static void start() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		System.setProperty("stubs.data", "data");
		server = StandInServer.start(port);
		String base = "http://127.0.0.1:" + port + "/security/";

		Jaxb2Marshaller jaxb = new Jaxb2Marshaller();
		jaxb.setClassesToBeBound(User.class, LunaAuthenticationInfo.class, LunaAuthorizationInfo.class, LunaToken.class);
		jaxb.afterPropertiesSet();
		List<HttpMessageConverter<?>> converters = Arrays.<HttpMessageConverter<?>>asList(
				new StringHttpMessageConverter(), new MarshallingHttpMessageConverter(jaxb), new MappingJackson2HttpMessageConverter());
		RestTemplate rt = new RestTemplate(new LunaClientHttpRequestFactory());
		rt.setMessageConverters(converters);
		LunaSecurityHttpClientFactory factory = new LunaSecurityHttpClientFactory();
		factory.setMessageConverters(converters);

		WebServiceClientRealm realm = new WebServiceClientRealm();
		realm.setRestTemplate(rt);
		realm.setHttpClientFactory(factory);
		realm.setAuthenticationWebServiceURL(base + "authenticate");
		realm.setAuthorizationWebServiceURL(base + "authorize");
		realm.setUserInfoWebServiceURL(base + "userinfo");
		realm.setSslCheckURL(base + "sslcheck");
		realm.setAuthorizationCacheWebServiceURL(base + "authorizationcache");
		realm.setAuthenticationCacheWebServiceURL(base + "authenticationcache");
		realm.setAuthUsername("system");
		realm.setAuthPassword("system-secret");
		manager = new LunaWebSecurityManager();
		manager.setRealm(realm);
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void signsInAndAuthorizesFromTheUsersFile() {
		Subject editor = new Subject.Builder(manager).buildSubject();
		editor.login(new IpAddressUsernamePasswordToken("editor", "editor-secret"));
		assertTrue(editor.isAuthenticated());
		assertTrue(editor.isPermitted("edit:media:inst~coll~vc"));
		assertFalse(editor.isPermitted("delete:media:inst~coll~vc"));
		assertFalse(editor.hasRole("superadmin"));
		User user = manager.getUser("editor");
		assertEquals(2, user.getId());
		assertEquals("Ed", user.getFirstName());
		assertFalse(manager.getWebServiceClientRealm().isSslRequired());

		Subject viewer = new Subject.Builder(manager).buildSubject();
		try {
			viewer.login(new IpAddressUsernamePasswordToken("viewer", "editor-secret"));
			fail("wrong password accepted");
		} catch (IncorrectCredentialsException expected) {
			assertFalse(viewer.isAuthenticated());
		}
	}
}
