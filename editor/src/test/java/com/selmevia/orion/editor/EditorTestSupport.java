package com.selmevia.orion.editor;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.sun.net.httpserver.HttpServer;
import com.talrabex.stubs.StandInServer;

import java.net.ServerSocket;

import javax.servlet.Filter;
import javax.servlet.http.Cookie;

import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The start the editor tests share: the stand-in server on a free port, and the editor as its
 * servlet joins it (editor-servlet.xml of the webapp, behind the Shiro filter).
 */
public final class EditorTestSupport {

    private EditorTestSupport() {
    }

    /** A port nothing listens on now. */
    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts the stand-in server with the shipped data; stubs.port names it for the editor's settings. */
    public static HttpServer startStandIns() throws Exception {
        System.setProperty("stubs.data", "../stubs/data");
        HttpServer stubs = StandInServer.start(freePort());
        System.setProperty("stubs.port", String.valueOf(stubs.getAddress().getPort()));
        return stubs;
    }

    /** The editor's Spring context, read as the dispatcher servlet reads it. */
    public static XmlWebApplicationContext startEditor() {
        XmlWebApplicationContext context = new XmlWebApplicationContext();
        context.setServletContext(new MockServletContext("file:src/main/webapp"));
        context.setConfigLocation("/WEB-INF/editor-servlet.xml");
        context.refresh();
        return context;
    }

    /** Requests through the Shiro filter to the editor's handlers. */
    public static MockMvc mvc(XmlWebApplicationContext context) {
        return MockMvcBuilders.webAppContextSetup(context).addFilters(context.getBean("shiroFilter", Filter.class)).build();
    }

    /** Signs a user of the sign-in stand-in in; the session cookie, or null when refused. */
    public static Cookie signIn(MockMvc mvc, String user, String password) throws Exception {
        return mvc.perform(post("/editor/e/login").contextPath("/editor").servletPath("/e").param("username", user)
                .param("password", password)).andReturn().getResponse().getCookie("SSOcookie");
    }
}
