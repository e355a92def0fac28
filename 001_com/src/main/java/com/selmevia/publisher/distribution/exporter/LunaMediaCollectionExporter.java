/*
 * Sends media collections and media records to a remote service through a LunaHttpClient, reading
 * the records to send from a CollectionDistribution. login() must be called first, after
 * setHttpClientFactory, because it creates the client that every export, delete, commit and count
 * method uses; until then that field is null. Records can go one request per record, in one batch
 * request, or straight from the distribution. Deletions pass through the id pattern before they
 * reach the service.
 */
package com.selmevia.publisher.distribution.exporter;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.http.LunaHttpClient;
import com.selmevia.publisher.common.domain.CommitRequest;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.common.domain.xml.PublisherMediaList;
import com.selmevia.publisher.common.http.HttpClientFactory;
import com.selmevia.publisher.distribution.CollectionDistribution;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class LunaMediaCollectionExporter implements MediaCollectionExporter {
    private final Log logger = LogFactory.getLog( getClass() );

    @Value( "${collectionExporter.loginURL}" )
    protected String loginURL;
    @Value( "${collectionExporter.templateURL}" )
    protected String templateURL;
    @Value( "${collectionExporter.mediaRecordURL}" )
    protected String mediaRecordURL;
    @Value( "${collectionExporter.mediaRecordsURL}" )
    protected String mediaRecordsURL;
    @Value( "${collectionExporter.mediaCollectionRecordsURL}" )
    protected String mediaCollectionRecordsURL;
    @Value( "${collectionExporter.authUsername}" )
    protected String authUsername;
    @Value( "${collectionExporter.authPassword}" )
    protected String authPassword;

    /**
     * Set through setHttpClientFactory and used by login(), which casts what the factory produces
     * to LunaHttpClient; a factory that yields any other type makes login throw a
     * ClassCastException.
     */
    protected HttpClientFactory httpClientFactory;
    protected CollectionDistribution collectionDistribution;
    protected LunaHttpClient lunaHttpClient;
    /**
     * Matches a free-form first part followed by four numeric parts, all joined by '~'. Because
     * callers use find(), a match anywhere in the string is enough: "abc~1~2~3~4" and
     * "x/abc~1~2~3~4y" both pass, while "abc~1~2~3" does not.
     */
    protected final Pattern lunaMediaIdPattern = Pattern.compile( "(.+)~(\\d+)~(\\d+)~(\\d+)~(\\d+)" );

    @Override
    public boolean login() {
        // Each call to login creates a new client and replaces the one from any earlier session
        // instead of reusing it.
        lunaHttpClient = (LunaHttpClient) httpClientFactory.newInstance();

        // Calls the getters rather than the fields, so a subclass that overrides them, such as
        // AnnotationExporter, logs in with its own URL and credentials.
        boolean loggedIn = lunaHttpClient.login( getLoginURL(), getAuthUsername(), getAuthPassword() );
        logger.info( "Luna login status: " + loggedIn );
        if( !loggedIn ) {
            logger.warn( "this.loginURL: " + getLoginURL() + " this.authUsername:" + getAuthUsername() );
        }
        return loggedIn;
    }

    @Override
    public void export( final MediaCollection mc ) {
        // The name logged comes from the service's reply, so a null reply raises a
        // NullPointerException here after the post has been sent.
        final MediaCollection m = lunaHttpClient.postForMediaCollection( templateURL, mc );
        logger.info( "export(MediaCollection): POST, Collection name=" + m.getCollectionName() );
    }

    @Override
    public void export( final PublisherMedia pm ) {
        final PublisherMedia p = lunaHttpClient.postForMediaRecord( mediaRecordURL, pm );
        logger.debug( "export(PublisherMedia): response=" + p );
    }

    @Override
    public void export( final List<PublisherMedia> pms ) {
        // Sends one request per record, in list order; an exception on one record stops the loop
        // and leaves the later records unsent.
        for( final PublisherMedia pm : pms ) {
            export( pm );
        }
    }

    @Override
    public void exportFromCollectionDistribution( final List<String> mediaRecordEntryNames ) {
        final List<String> allEntryNames = collectionDistribution.entryNames();
        // Skips every entry whose name starts with "collection", and reads and exports each
        // remaining entry one at a time.
        for( final String entryName : allEntryNames ) {
            if( !entryName.startsWith( "collection" ) ) {
                final PublisherMedia pm = readMediaRecord( entryName );
                export( pm );
            }
        }
    }

    @Override
    public String getLoginURL() {
        return loginURL;
    }

    @Override
    public void setLoginURL( final String loginURL ) {
        this.loginURL = loginURL;
    }

    @Override
    public String getTemplateURL() {
        return templateURL;
    }

    @Override
    public void setTemplateURL( String templateURL ) {
        this.templateURL = templateURL;
    }

    @Override
    public CollectionDistribution getCollectionDistribution() {
        return collectionDistribution;
    }

    @Override
    public void setCollectionDistribution( final CollectionDistribution collectionDistribution ) {
        this.collectionDistribution = collectionDistribution;
    }

    @Override
    public MediaCollection readMediaCollection( final String institutionId, final long collectionId, final long uniqueCollectionId ) {
        // The ids are set before initInput() and reading happens only after it. The distribution
        // object is shared, so these ids stay in place for later readMediaRecord calls.
        collectionDistribution.setInstitutionId( institutionId );
        collectionDistribution.setCollectionId( collectionId );
        collectionDistribution.setUniqueCollectionId( uniqueCollectionId );
        collectionDistribution.initInput();
        return collectionDistribution.readMediaCollection();
    }

    @Override
    public PublisherMedia readMediaRecord( final String entryName ) {
        final PublisherMedia pm = collectionDistribution.readMediaRecord( entryName );
        logger.debug( "readMediaRecord(String): " + pm );
        return pm;
    }

    @Override
    public PublisherMedia readMediaRecord( final File f ) {
        return collectionDistribution.readMediaRecord( f );
    }

    @Override
    public PublisherMedia readMediaRecord( final int index ) {
        final PublisherMedia pm = collectionDistribution.readMediaRecord( index );
        logger.debug( "readMediaRecord(int): " + pm );
        return pm;
    }

    @Override
    public void deleteTemplate( String lunaCollectionId ) {
        lunaHttpClient.deleteCollection( templateURL, lunaCollectionId );
    }

    /**
     * Delete a record from the collection with the associated lunaMediaId String. If the given media id is valid, it consists of five '~'-separated parts, the last four numeric.
     */
    @Override
    public void deleteRecord( final String lunaMediaId ) {
        final Matcher matcher=lunaMediaIdPattern.matcher( lunaMediaId );

        if( matcher.find() ) {
            lunaHttpClient.deleteRecord( mediaRecordURL, lunaMediaId );
        } else {
            logger.warn( "deleteRecord(..): skipped invalid ID=" + lunaMediaId );
        }
    }

    /**
     * Delete an arbitrary number of records at once
     */
    @Override
    public void deleteRecords( final List<String> lunaMediaIds ) {
        // Drops invalid ids with a warning and sends the rest in one request as a comma-joined
        // list: ["a~1~2~3~4", "bad", "b~5~6~7~8"] becomes "a~1~2~3~4,b~5~6~7~8". An empty list, or
        // one with no valid id, sends no request.
        final List<String> idsToDelete = new ArrayList<>();
        for( final String id : lunaMediaIds ) {
            final Matcher matcher=lunaMediaIdPattern.matcher( id );
            if( matcher.find() ) {
                idsToDelete.add( id );
            } else {
                logger.warn( "deleteRecords(..): skipped invalid ID=" + id );
            }
        }

        if( !idsToDelete.isEmpty() ) {
            lunaHttpClient.deleteRecord( mediaRecordsURL, String.join( ",", idsToDelete ) );
        }
    }

    /**
     * Sends a commit request to the media record URL.
     */
    @Override
    public void commit() {
        // Sent as a PUT of a newly constructed CommitRequest to the single-record URL.
        lunaHttpClient.put( mediaRecordURL, new CommitRequest() );
    }

    @Override
    public void bulkExport( final List<PublisherMedia> pms ) {
        // Wraps the whole list in one PublisherMediaList and posts it in a single request, unlike
        // export(List), which sends one request per record.
        final PublisherMediaList publisherMediaList = new PublisherMediaList( pms );
        lunaHttpClient.postForMediaRecords( mediaRecordsURL, publisherMediaList );
    }

    @Override
    public void deleteRecordsByCollection( final String collectionId ) {
        lunaHttpClient.deleteRecordsByCollection( mediaCollectionRecordsURL, collectionId );
    }

    @Override
    public long queryMediaCount( final String collectionId ) {
        final Long cnt = lunaHttpClient.getMediaCount( mediaCollectionRecordsURL, collectionId );
        // Reports a null count from the client as -1, so callers can tell an unknown count from a
        // real zero.
        return cnt == null ? -1 : cnt.longValue();
    }

    /**
     * This method reads and returns MediaCollection object read from a given serialized file
     *
     * @param filePath Absolute path of a serialized file where a collection is dumped using ObjectOutputStream
     *
     * @return MediaCollection, null if loading is failed for some reason
     */
    public static MediaCollection readMediaCollection( final String filePath ) {
        // Works without login or the distribution. Try-with-resources closes the stream, and any
        // IO or class-resolution failure is printed and returns null.
        try(ObjectInputStream in=new ObjectInputStream( new FileInputStream( filePath ) )){
            return (MediaCollection)in.readObject();
        } catch( final IOException | ClassNotFoundException e ) {
            e.printStackTrace();
        }
        return null;
    }

    public void setHttpClientFactory( final HttpClientFactory httpClientFactory ) {
        this.httpClientFactory = httpClientFactory;
    }

    public String getAuthUsername() {
        return authUsername;
    }

    public void setAuthUsername( final String authUsername ) {
        this.authUsername = authUsername;
    }

    public String getAuthPassword() {
        return authPassword;
    }

    public void setAuthPassword( final String authPassword ) {
        this.authPassword = authPassword;
    }

    public String getMediaRecordURL() {
        return mediaRecordURL;
    }

    public void setMediaRecordURL( final String mediaRecordURL ) {
        this.mediaRecordURL = mediaRecordURL;
    }

    public String getMediaRecordsURL(){
        return mediaRecordsURL;
    }

    public void setMediaRecordsURL( final String mediaRecordsURL ) {
        this.mediaRecordsURL = mediaRecordsURL;
    }

    public String getMediaCollectionRecordsURL() {
        return mediaCollectionRecordsURL;
    }

    public void setMediaCollectionRecordsURL( final String mediaCollectionRecordsURL ) {
        this.mediaCollectionRecordsURL = mediaCollectionRecordsURL;
    }
}
