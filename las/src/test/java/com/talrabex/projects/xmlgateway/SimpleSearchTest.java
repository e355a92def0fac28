package com.talrabex.projects.xmlgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.talrabex.stubs.StandInServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * SimpleSearch as las's web.xml declares it (class and init-params, the webapp's files), posting
 * to the XML search gateway stand-in of the stand-in server on a free port.
 */
public class SimpleSearchTest {

  static HttpServer gateway;
  static HttpServlet servlet;

  @BeforeClass
  public static void start() throws Exception {
    System.setProperty("stubs.data", "../stubs/data");
    gateway = StandInServer.start(0);
    MockServletConfig config = new MockServletConfig(new MockServletContext("file:src/main/webapp"), "SimpleSearch");
    NodeList servlets = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new File("src/main/webapp/WEB-INF/web.xml")).getElementsByTagName("servlet");
    // If web.xml has no servlet named SimpleSearch, servlet stays null and the init call below
    // throws.
    for (int i = 0; i < servlets.getLength(); i++) {
      Element s = (Element) servlets.item(i);
      if (!"SimpleSearch".equals(text(s, "servlet-name")))
        continue;
      servlet = (HttpServlet) Class.forName(text(s, "servlet-class")).newInstance();
      NodeList params = s.getElementsByTagName("init-param");
      for (int j = 0; j < params.getLength(); j++) {
        Element p = (Element) params.item(j);
        // Only the port placeholder is replaced; every other parameter value is passed on as
        // written, minus surrounding whitespace.
        config.addInitParameter(text(p, "param-name"),
            text(p, "param-value").replace("${stubs.port}", String.valueOf(gateway.getAddress().getPort())));
      }
    }
    servlet.init(config);
  }

  static String text(Element e, String child) {
    // Takes the first descendant with that tag name; it throws a NullPointerException if there is
    // none.
    return e.getElementsByTagName(child).item(0).getTextContent().trim();
  }

  @AfterClass
  public static void stop() {
    gateway.stop(0);
  }

  static String get(String keywords) throws Exception {
    MockHttpServletRequest request = new MockHttpServletRequest("GET", "/las/search");
    request.setContextPath("/las");
    // A null argument leaves out the keywords parameter, which is how noKeywordsGiveTheSearchForm
    // asks for the empty form.
    if (keywords != null)
      request.addParameter("keywords", keywords);
    MockHttpServletResponse response = new MockHttpServletResponse();
    servlet.service(request, response);
    // Every call must answer 200, so a failing page shows up here before any content checks.
    assertEquals(200, response.getStatus());
    return response.getContentAsString();
  }

  @Test
  public void keywordsGiveThePageOfMatchingRecords() throws Exception {
    List<String> titles = new ArrayList<String>();
    // Collects the link text of each full-record link, so the assertion compares result titles
    // rather than the whole page.
    Matcher m = Pattern.compile("imageid=\\d+&amp;fulldata=true\">([^<]*)</a>").matcher(get("harbour master"));
    while (m.find())
      titles.add(m.group(1));
    assertEquals("[Letter from the harbour master]", titles.toString());
  }

  @Test
  public void noKeywordsGiveTheSearchForm() throws Exception {
    assertTrue(get(null).contains("<form method=\"get\" action=\"search\">"));
  }
}
