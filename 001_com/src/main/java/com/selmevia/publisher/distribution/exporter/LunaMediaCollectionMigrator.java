/*
 * Moves collection data to a remote service. login() creates the LunaHttpClient from the factory
 * and records whether authentication succeeded. The export methods then post collection
 * descriptions, templates, single media records and zipped record batches to the configured URLs.
 * export(MediaCollection, String) and export(String, String) refuse to run without a successful
 * login, while exportTemplate and exportMediaRecordsZipFile only need the client that login()
 * creates. Requests built on a RestTemplate carry an Authc header made from the stored
 * credentials; the postForXml path adds no such header from this class.
 */
package com.selmevia.publisher.distribution.exporter;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.http.LunaHttpClient;
import com.selmevia.publisher.common.http.HttpClientFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class LunaMediaCollectionMigrator implements MediaCollectionMigrator {

    /**
     * Default endpoints, each of which can be replaced through its setter before use.
     */
    protected String loginURL = "http://localhost:8180/las/login.htm";
    protected String collectionURL = "http://localhost:8180/editor/e/collection/distribution";
    protected String templateURL = "http://localhost:8180/las/publisher/media/template";
    protected String mediaRecordURL = "http://localhost:8180/las/publisher/media/record";
    protected String mediaRecordsURL = "http://localhost:8180/las/publisher/media/records";

    protected HttpClientFactory httpClientFactory = null;

    private final Log logger = LogFactory.getLog(this.getClass());

    protected String authUsername;
    protected String authPassword;


    protected LunaHttpClient lunaMigratorHttpClient = null;

    /**
     * Only login() sets this; a failed login leaves it false, and the guarded export methods then
     * throw.
     */
    private boolean loggedIn=false;

    /**
     * Because the constructor is private, no code outside this class can create an instance with
     * new.
     */
    private LunaMediaCollectionMigrator() {
    }

    public boolean login() {
        lunaMigratorHttpClient = (LunaHttpClient) httpClientFactory.newInstance();

        loggedIn = lunaMigratorHttpClient.login(loginURL, authUsername, authPassword);

        logger.warn("loggedIn = " + loggedIn);

        return loggedIn;
    }

    /**
     * Base64-encodes "username:password" and places it under the Authc header: username "a" with
     * password "b" gives "a:b" and the header value "YTpi". Both getBytes() and new String() use
     * the platform default charset.
     */
    protected HttpHeaders createSuperUserHeader() {
        HttpHeaders header = new HttpHeaders();

        String auth = authUsername + ":" + authPassword;
        byte[] encodedAuth = Base64.encodeBase64(auth.getBytes());
        String authHeader = new String(encodedAuth);
        header.set("Authc", authHeader);

        return header;
    }

    public String export(MediaCollection mediaCollection, String templateName) {
        // Throws RuntimeException unless login() has succeeded.
        if (!loggedIn) throw new RuntimeException("not logged in.");
        System.out.println(this.collectionURL + "?template=" + templateName);
        RestTemplate restTemplate = lunaMigratorHttpClient.createRestTemplate();

        HttpHeaders header = createSuperUserHeader();

        header.setContentType(MediaType.APPLICATION_XML);

        // Setting up the HTTP Entity that contains the headers and MediaCollection being sent
        HttpEntity<MediaCollection> entity = new HttpEntity<MediaCollection>(mediaCollection, header);

        // The entity holds this same MediaCollection object, so setting the type after the entity
        // is built still changes the body that gets posted.
        mediaCollection.setCollectionType(MediaCollection.CollectionType.lunaLibrary.toString());

        // The template name is appended to the query string as given.
        ResponseEntity<MediaCollection> response = restTemplate.postForEntity(collectionURL + "?template=" + templateName, entity, MediaCollection.class);
        logger.debug("Response status code >>>>>>>>>>>>>>>>>>>>>" + response.getStatusCode());
        logger.debug("Response headers >>>>>>>>>>>>>>>>>>>>>" + response.getHeaders());

        MediaCollection m = response.getBody();
        // Reads the reply body directly, so a response without a body ends in a
        // NullPointerException.
        logger.info("export(): POST, Collection name " + m.getCollectionName());

        // Builds the returned key from the reply: institution "INST", collection 12 and unique
        // collection 345 give "INST~12~345".
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append(m.getInstitutionId());
        sBuilder.append("~" + m.getCollectionId());
        sBuilder.append("~" + m.getUniqueCollectionId());

        return sBuilder.toString();
    }

    /**
     * Posts raw XML to the template URL with the Authc header and returns the response body, which
     * may be null. It does not check the login flag, but it still needs the client that login()
     * creates.
     */
    public String exportTemplate(String xml) {
        RestTemplate restTemplate = lunaMigratorHttpClient.createRestTemplate();

        HttpHeaders header = createSuperUserHeader();

        // the data type being posted to the server
        header.setContentType(MediaType.APPLICATION_XML);

        // Setup the HTTP entity that contains the headers and the xml being sent
        HttpEntity<String> entity = new HttpEntity<String>(xml, header);

        logger.debug("Posting this xml: " + xml);

        // HTTP Response
        System.out.println("Posting data to >>>>>>>>>>>>>>>>>>>>>" + templateURL);
        System.out.println("request headers status code >>>>>>>>>>>>>>>>>>>>>" + entity.getHeaders());
        ResponseEntity<String> response = restTemplate.postForEntity(this.templateURL, entity, String.class);
        String result = response.getBody();

        logger.debug("Response status code >>>>>>>>>>>>>>>>>>>>>" + response.getStatusCode());
        logger.debug("Response headers >>>>>>>>>>>>>>>>>>>>>" + response.getHeaders());
        logger.debug("Rest response : " + result);

        return result;
    }

    public String exportMediaRecord(String xml) {
        return this.export(this.mediaRecordURL, xml);
    }

    public String exportMediaRecordsZipFile(String lunaCollectionId, String zipFilePath) {
        logger.debug("&&&&&&&&&&&&&&&&&&&just b4 uploading zip file to library - " + this.mediaRecordsURL + "?collectionId=" + lunaCollectionId + " , " + zipFilePath);

        RestTemplate restTemplate = lunaMigratorHttpClient.createRestTemplate(false, true);
        HttpHeaders headers = createSuperUserHeader();

        MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
        // Sends the zip file as the multipart part named "file".
        form.add("file", new FileSystemResource(zipFilePath));

        headers.setContentType(new MediaType("multipart", "form-data"));
        HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(form, headers);

        String result = null;
        // Any failure of the exchange is printed and the method returns null instead of throwing.
        try {
            // Passes the Luna collection id in the collectionId query parameter of the
            // multi-record URL.
            ResponseEntity<String> response = restTemplate.exchange(this.mediaRecordsURL + "?collectionId=" + lunaCollectionId, HttpMethod.POST, request, String.class);
            result = response.getBody();
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.debug("exportMediaRecords zip file(..) result = " + result);

        return result;
    }

    /**
     * Posts the XML through the client's postForXml and returns the body read as a String;
     * exportMediaRecord also uses this method, passing the single-record URL.
     */
    public String export(String url, String xml) {
        if (!loggedIn) throw new RuntimeException("not logged in.");

        logger.warn("&&&&&&&&&&&&&&&&&&&just b4 sending template to library - " + url + "\n" + xml);

        String result = null;

        result = lunaMigratorHttpClient.postForXml(url, xml, String.class);
        logger.warn("exportMediaRecord(..) result = " + result);

        return result;
    }

    public String getLoginURL() {
        return loginURL;
    }

    public void setLoginURL(String loginURL) {
        this.loginURL = loginURL;
    }

    public String getCollectionURL() {
        return collectionURL;
    }

    public void setCollectionURL(String urlString) {
        this.collectionURL = urlString;
    }

    public String getTemplateURL() {
        return templateURL;
    }

    public void setTemplateURL(String templateURL) {
        this.templateURL = templateURL;
    }

    public void setHttpClientFactory(HttpClientFactory httpClientFactory) {
        this.httpClientFactory = httpClientFactory;
    }

    public String getAuthUsername() {
        return authUsername;
    }

    public void setAuthUsername(String authUsername) {
        this.authUsername = authUsername;
    }

    public String getAuthPassword() {
        return authPassword;
    }

    public void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }

    public String getMediaRecordURL() {
        return mediaRecordURL;
    }

    public void setMediaRecordURL(String mediaRecordURL) {
        this.mediaRecordURL = mediaRecordURL;
    }

    public String getMediaRecordsURL(){
        return this.mediaRecordsURL;
    }

    public void setMediaRecordsURL( final String mediaRecordsURL ) {
        this.mediaRecordsURL = mediaRecordsURL;
    }
}
