package com.selmevia.insight.core.http;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * A session with the library server the exporters send to: login posts the user name and password
 * as a form and keeps the session cookie it answers with; every later request carries it. Bodies
 * are XML (JAXB objects, or XML text).
 */
public class LunaHttpClient {

    protected final RestTemplate restTemplate = new RestTemplate();
    protected String sessionCookie;

    public boolean login(String url, String username, String password) {
        try {
            MultiValueMap<String, String> form = new LinkedMultiValueMap<String, String>();
            form.add("username", username);
            form.add("password", password);
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
            ResponseEntity<String> response = restTemplate.postForEntity(url, new HttpEntity<Object>(form, headers), String.class);
            List<String> cookies = response.getHeaders().get(HttpHeaders.SET_COOKIE);
            if (cookies != null && !cookies.isEmpty()) {
                sessionCookie = cookies.get(0).split(";", 2)[0];
            }
            return response.getStatusCode().is2xxSuccessful() && sessionCookie != null;
        } catch (Exception e) {
            return false;
        }
    }

    protected HttpHeaders headers(MediaType type) {
        HttpHeaders headers = new HttpHeaders();
        if (type != null) {
            headers.setContentType(type);
        }
        if (sessionCookie != null) {
            headers.add(HttpHeaders.COOKIE, sessionCookie);
        }
        return headers;
    }

    protected <T> T exchange(String url, HttpMethod method, Object body, Class<T> type) {
        return restTemplate.exchange(url, method, new HttpEntity<Object>(body, headers(body == null ? null : MediaType.APPLICATION_XML)), type).getBody();
    }

    /** Posts XML text; the answer as text, or read as XML into the given class. */
    public <T> T postForXml(String url, String xml, Class<T> type) {
        String answer = exchange(url, HttpMethod.POST, xml, String.class);
        if (type == String.class || answer == null) {
            return type.cast(answer);
        }
        try {
            return new com.fasterxml.jackson.dataformat.xml.XmlMapper().readValue(answer, type);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the answer of " + url, e);
        }
    }

    public MediaCollection postForMediaCollection(String url, MediaCollection mc) {
        return exchange(url, HttpMethod.POST, mc, MediaCollection.class);
    }

    public PublisherMedia postForMediaRecord(String url, PublisherMedia pm) {
        return exchange(url, HttpMethod.POST, pm, PublisherMedia.class);
    }

    public void postForMediaRecords(String url, Object mediaList) {
        exchange(url, HttpMethod.POST, mediaList, String.class);
    }

    public void put(String url, Object body) {
        exchange(url, HttpMethod.PUT, body, String.class);
    }

    public void deleteCollection(String url, String lunaCollectionId) {
        exchange(url + "/" + lunaCollectionId, HttpMethod.DELETE, null, String.class);
    }

    public void deleteRecord(String url, String lunaMediaId) {
        exchange(url + "/" + lunaMediaId, HttpMethod.DELETE, null, String.class);
    }

    public void deleteRecordsByCollection(String url, String collectionId) {
        exchange(url + "/" + collectionId, HttpMethod.DELETE, null, String.class);
    }

    public Long getMediaCount(String url, String collectionId) {
        String count = exchange(url + "/" + collectionId, HttpMethod.GET, null, String.class);
        return count == null ? null : Long.valueOf(count.trim());
    }
}
