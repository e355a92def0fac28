/*
 * Talks to the library server through one RestTemplate. login posts a form and keeps the session
 * cookie, which an interceptor then adds to every later request of this client. The other methods
 * send collections, records or XML text as application/xml, delete by an id appended to a URL, and
 * read a record count. The cookie lives in the instance, so later calls carry a session only once
 * login has stored one.
 */
package com.selmevia.insight.core.http;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.common.domain.xml.PublisherMediaList;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * A session with the library server: login signs in (a form POST of username and password) and
 * keeps the session cookie, which every later request carries. Collections and records go as XML.
 */
public class LunaHttpClient {

    protected final Log logger = LogFactory.getLog(getClass());

    private final RestTemplate restTemplate;
    /**
     * The name=value part of the cookie from the last login that received one; null until then. A
     * login response without Set-Cookie leaves the earlier value in place.
     */
    private String sessionCookie;

    public LunaHttpClient(List<HttpMessageConverter<?>> messageConverters) {
        restTemplate = new RestTemplate(messageConverters);
        // Runs on every request, login included, so a repeated login still sends the old cookie.
        restTemplate.getInterceptors().add((request, body, execution) -> {
            if (sessionCookie != null) request.getHeaders().add(HttpHeaders.COOKIE, sessionCookie);
            return execution.execute(request, body);
        });
    }

    public boolean login(String url, String username, String password) {
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
            // String.valueOf turns a null user name or password into the text "null" before
            // encoding; URLEncoder writes spaces as +, as form bodies expect.
            String form = "username=" + URLEncoder.encode(String.valueOf(username), "UTF-8") + "&password="
                    + URLEncoder.encode(String.valueOf(password), "UTF-8");
            ResponseEntity<String> rsp = restTemplate.exchange(url, org.springframework.http.HttpMethod.POST,
                    new HttpEntity<String>(form, headers), String.class);
            String cookie = rsp.getHeaders().getFirst(HttpHeaders.SET_COOKIE);
            // Only the first Set-Cookie header is read, cut at its first semicolon: "SID=abc;
            // Path=/; HttpOnly" keeps "SID=abc". The cookie is kept even when the status below is
            // not 2xx.
            if (cookie != null) sessionCookie = cookie.split(";", 2)[0];
            // RestTemplate's default error handler throws for 4xx and 5xx, which lands in the
            // catch and gives false; any other status outside 2xx gives false here.
            return rsp.getStatusCode().is2xxSuccessful();
        } catch (RestClientException | java.io.UnsupportedEncodingException e) {
            logger.warn("login at " + url + " failed: " + e.getMessage());
            return false;
        }
    }

    private static <T> HttpEntity<T> xml(T body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_XML);
        // The Accept header asks for XML back; the converters given to the constructor must write
        // and read the body types.
        headers.setAccept(java.util.Collections.singletonList(MediaType.APPLICATION_XML));
        return new HttpEntity<T>(body, headers);
    }

    public MediaCollection postForMediaCollection(String url, MediaCollection mc) {
        return restTemplate.postForObject(url, xml(mc), MediaCollection.class);
    }

    public PublisherMedia postForMediaRecord(String url, PublisherMedia pm) {
        return restTemplate.postForObject(url, xml(pm), PublisherMedia.class);
    }

    public void postForMediaRecords(String url, PublisherMediaList list) {
        // The response body is read as a String and dropped.
        restTemplate.postForObject(url, xml(list), String.class);
    }

    /** Posts an XML text and reads the answer as the given type. */
    public <T> T postForXml(String url, String xml, Class<T> type) {
        // The String body is written by the converter that handles String; only the header marks
        // it as XML.
        return restTemplate.postForObject(url, xml(xml), type);
    }

    public void put(String url, Object body) {
        restTemplate.put(url, xml(body));
    }

    /** DELETE url/{collection id}. */
    public void deleteCollection(String url, String lunaCollectionId) {
        // The id is appended as given after a slash, with no URL encoding.
        restTemplate.delete(url + "/" + lunaCollectionId);
    }

    /** DELETE url/{ids, comma separated}. */
    public void deleteRecord(String url, String lunaMediaIds) {
        restTemplate.delete(url + "/" + lunaMediaIds);
    }

    /** DELETE url/{collection id}: every record of the collection. */
    public void deleteRecordsByCollection(String url, String collectionId) {
        restTemplate.delete(url + "/" + collectionId);
    }

    /** GET url/{collection id}: the number of records the library holds for the collection; null when it can't tell. */
    public Long getMediaCount(String url, String collectionId) {
        try {
            String count = restTemplate.getForObject(url + "/" + collectionId, String.class);
            // The body is trimmed before parsing, so "42\n" gives 42; a non-numeric body throws
            // NumberFormatException, which the catch turns into null.
            return count == null ? null : Long.valueOf(count.trim());
        } catch (RestClientException | NumberFormatException e) {
            logger.warn("media count at " + url + " failed: " + e.getMessage());
            return null;
        }
    }
}
