/*
 * Publishes and withdraws single annotations on a remote service. Each Annotation is serialized to
 * XML with Jackson and posted through the HTTP client inherited from LunaMediaCollectionExporter,
 * with the acting user's name added as a query parameter. This class overrides the login URL and
 * credential accessors, so the inherited login() authenticates with the annotationExporter
 * properties. login() must run before export or remove because it creates the shared client.
 */
package com.selmevia.publisher.distribution.exporter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.selmevia.insight.core.domain.Annotation;

import java.util.regex.Matcher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AnnotationExporter extends LunaMediaCollectionExporter {

    @Value("${annotationExporter.loginURL}")
    private String loginURL;
    @Value("${annotationExporter.createUrl}")
    private String createUrl;
    @Value("${annotationExporter.removeUrl:http://localhost:8181/luna/servlet/annotation/library/remove}")
    private String removeUrl;
    @Value("${annotationExporter.authUsername}")
    private String authUsername;
    @Value("${annotationExporter.authPassword}")
    private String authPassword;

    private final Log logger = LogFactory.getLog(this.getClass());

    /**
     * Takes the user from the principal of the current Shiro subject and falls back to the literal
     * "unknown" when no principal is bound.
     */
    public Annotation export( Annotation annot ) {
        Subject subject = SecurityUtils.getSubject();
        String user = subject.getPrincipal() != null ? subject.getPrincipal().toString() : "unknown";
        return export( annot, user );
    }

    /** As export(Annotation), in the name of the given editor user. */
    public Annotation export( Annotation annot, String user ) {
        // p stays null when serialization or the request throws, and errors are only logged, so
        // callers must check the result for null. The user name is appended to the query string as
        // given.
        Annotation p = null;
        try {
            XmlMapper xmlMapper = new XmlMapper();
            String xml = xmlMapper.writeValueAsString( annot );
            p = lunaHttpClient.postForXml( createUrl + "?username=" + user, xml, Annotation.class );
            logger.debug( "Annotation exported: " + p );
            // Serializes the reply a second time for standard output. If this second step fails,
            // the exception is caught but p has already been assigned, so the received annotation
            // is still returned.
            System.out.println( "Received: " + xmlMapper.writeValueAsString( p ) );
        } catch( JsonProcessingException e ) {
            logger.error( "Json processing error", e );
        } catch( Exception e ) {
            logger.error( "Cannot export annotation", e );
        }
        return p;
    }

    /**
     * Removes the published annotation (the same XML posted to removeUrl) in the name of the given
     * editor user; false when any step fails.
     */
    public boolean remove( Annotation annot, String user ) {
        try {
            // The response body is read as a String and discarded; true means only that the post
            // finished without an exception.
            lunaHttpClient.postForXml( removeUrl + "?username=" + user, new XmlMapper().writeValueAsString( annot ), String.class );
            return true;
        } catch( Exception e ) {
            logger.error( "Cannot remove annotation", e );
            return false;
        }
    }

    /**
     * deleteRecord removes a single Annotation based on the provided id
     *
     */
    @Override
    public void deleteRecord( final String lunaMediaId ) {
        // Uses the same id check as the inherited deleteRecord, but a failing delete call is
        // caught and logged instead of thrown, and an invalid id is logged at info level.
        final Matcher matcher=lunaMediaIdPattern.matcher( lunaMediaId );

        try {
            if( matcher.find() ) {
                lunaHttpClient.deleteRecord( mediaRecordURL, lunaMediaId );
            } else {
                logger.info( "deleteRecord(..): did not delete the media. given media id = " + lunaMediaId );
            }
        } catch( Exception e ) {
            logger.error( "Error deleting record", e );
        }


    }

    @Override
    public String getLoginURL() {
        return loginURL;
    }

    public String getCreateUrl() {
        return createUrl;
    }

    public String getRemoveUrl() {
        return removeUrl;
    }

    @Override
    public String getAuthUsername() {
        return authUsername;
    }

    @Override
    public String getAuthPassword() {
        return authPassword;
    }

    @Override
    public void setLoginURL( String loginURL ) {
        this.loginURL = loginURL;
    }

    public void setCreateUrl( String createUrl ) {
        this.createUrl = createUrl;
    }

    public void setRemoveUrl( String removeUrl ) {
        this.removeUrl = removeUrl;
    }

    @Override
    public void setAuthUsername( String authUsername ) {
        this.authUsername = authUsername;
    }

    @Override
    public void setAuthPassword( String authPassword ) {
        this.authPassword = authPassword;
    }
}
