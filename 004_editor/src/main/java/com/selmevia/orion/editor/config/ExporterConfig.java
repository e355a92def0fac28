/*
 * Wires the beans that send media collections and annotations to remote services over HTTP. Eleven
 * property-injected values supply endpoint URLs and login credentials. A JAXB marshaller feeds
 * both the XML message converter and the collection distribution. The plain-text, XML and JSON
 * converters are passed to one HTTP client factory, which both exporters share. Spring builds the
 * marshaller and converters first, then the client factory and distribution, and the exporters
 * last.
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
import com.selmevia.insight.core.domain.Annotation;
import com.selmevia.insight.core.domain.ExtendedCollectionProperties;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.http.LunaHttpClientFactory;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.InscribeMediaRecord;
import com.selmevia.orion.editor.domain.InscribeMediaSearchResult;
import com.selmevia.orion.editor.domain.jaxb.BatchSupplMediaList;
import com.selmevia.orion.editor.domain.jaxb.InscribeMediaList;
import com.selmevia.orion.editor.domain.jaxb.InscribeMediaRecordList;
import com.selmevia.orion.editor.domain.jaxb.ResultList;
import com.selmevia.orion.editor.domain.jaxb.StringList;
import com.selmevia.publisher.common.domain.CommitRequest;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.common.domain.xml.PublisherMediaList;
import com.selmevia.publisher.distribution.CollectionDistribution;
import com.selmevia.publisher.distribution.PublisherCollectionDistribution;
import com.selmevia.publisher.distribution.exporter.AnnotationExporter;
import com.selmevia.publisher.distribution.exporter.LunaMediaCollectionExporter;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.http.MediaType;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.xml.MarshallingHttpMessageConverter;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;

@Configuration
public class ExporterConfig {

    /**
     * No placeholder here gives a default after a colon, so each collectionExporter key must be
     * supplied by the application's property sources for these fields to be set.
     */
    @Value("${collectionExporter.templateURL}") private String templateURL;
    @Value("${collectionExporter.mediaRecordURL}") private String mediaRecordURL;
    @Value("${collectionExporter.mediaRecordsURL}") private String mediaRecordsURL;
    @Value("${collectionExporter.mediaCollectionRecordsURL}") private String mediaCollectionRecordsURL;
    @Value("${collectionExporter.loginURL}") private String loginURL;
    @Value("${collectionExporter.authUsername}") private String authUsername;
    @Value("${collectionExporter.authPassword}") private String authPassword;
    /**
     * The annotation exporter has its own URL and account keys, separate from the collection
     * exporter's, so the two can log in to different endpoints with different credentials.
     */
    @Value("${annotationExporter.createUrl}") private String createUrl;
    @Value("${annotationExporter.loginURL}") private String annoLoginURL;
    @Value("${annotationExporter.authUsername}") private String annoAuthUsername;
    @Value("${annotationExporter.authPassword}") private String annoAuthPassword;

    @Bean
    public StringHttpMessageConverter distributionStringHttpMessageConverter() {
        // The converter would otherwise default to ISO-8859-1. UTF-8 lets text bodies carry
        // characters outside Latin-1.
        return new StringHttpMessageConverter(StandardCharsets.UTF_8);
    }

    @Bean
    public MarshallingHttpMessageConverter distributionMarshallingConverter(Jaxb2Marshaller distributionJaxbMarshaller) {
        MarshallingHttpMessageConverter converter = new MarshallingHttpMessageConverter(distributionJaxbMarshaller);
        // Restricting this converter to application/xml leaves JSON bodies to the Jackson
        // converter below instead of competing for them.
        converter.setSupportedMediaTypes(List.of(MediaType.APPLICATION_XML));
        return converter;
    }

    @Bean
    public MappingJackson2HttpMessageConverter distributionJsonConverter() {
        MappingJackson2HttpMessageConverter converter = new MappingJackson2HttpMessageConverter();
        // Limited to application/json, so XML content types never reach Jackson.
        converter.setSupportedMediaTypes(List.of(MediaType.APPLICATION_JSON));
        return converter;
    }

    /**
     * With prototype scope, every injection point gets a fresh marshaller. The XML converter and
     * each collection distribution therefore hold separate instances rather than one shared
     * object.
     */
    @Bean
    @Scope("prototype")
    public Jaxb2Marshaller distributionJaxbMarshaller() {
        Jaxb2Marshaller marshaller = new Jaxb2Marshaller();
        // With classesToBeBound set, the marshaller accepts only these exact classes as top-level
        // XML bodies. A new request or response type must be added here, or the XML converter will
        // not claim it.
        marshaller.setClassesToBeBound(
                MediaCollection.class,
                ExtendedCollectionProperties.class,
                Annotation.class,
                PublisherMedia.class,
                PublisherMediaList.class,
                CommitRequest.class,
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
        return marshaller;
    }

    /**
     * Prototype scope means each injection builds a new distribution with its own new marshaller.
     * The singleton exporter below receives one distribution when it is created.
     */
    @Bean
    @Scope("prototype")
    public CollectionDistribution collectionDistribution(Jaxb2Marshaller distributionJaxbMarshaller) {
        PublisherCollectionDistribution cd = new PublisherCollectionDistribution();
        // Input and output use the same fixed directory, so files the distribution reads and
        // writes share one location.
        cd.setInputDir("C:\\tmp2");
        cd.setOutputDir("C:\\tmp2");
        // One marshaller instance serves both writing and reading. Any type read back must
        // therefore be among the bound classes above.
        cd.setMarshaller(distributionJaxbMarshaller);
        cd.setUnmarshaller(distributionJaxbMarshaller);
        return cd;
    }

    @Bean
    public LunaHttpClientFactory httpClientFactory(
            StringHttpMessageConverter distributionStringHttpMessageConverter,
            MarshallingHttpMessageConverter distributionMarshallingConverter,
            MappingJackson2HttpMessageConverter distributionJsonConverter) {
        LunaHttpClientFactory factory = new LunaHttpClientFactory();
        // Converters are handed over in the order text, XML, JSON. Both exporters receive this
        // same factory, and so share these converter instances.
        factory.setMessageConverters(List.of(
                distributionStringHttpMessageConverter,
                distributionMarshallingConverter,
                distributionJsonConverter));
        return factory;
    }

    @Bean
    public LunaMediaCollectionExporter mediaCollectionExporter(
            CollectionDistribution collectionDistribution,
            LunaHttpClientFactory httpClientFactory) {
        // The exporter is a singleton. Its URLs and login come from the collectionExporter keys,
        // file handling and marshalling from the injected distribution, and HTTP access from the
        // shared client factory.
        LunaMediaCollectionExporter exporter = new LunaMediaCollectionExporter();
        exporter.setTemplateURL(templateURL);
        exporter.setMediaRecordURL(mediaRecordURL);
        exporter.setMediaRecordsURL(mediaRecordsURL);
        exporter.setMediaCollectionRecordsURL(mediaCollectionRecordsURL);
        exporter.setCollectionDistribution(collectionDistribution);
        exporter.setHttpClientFactory(httpClientFactory);
        exporter.setLoginURL(loginURL);
        exporter.setAuthUsername(authUsername);
        exporter.setAuthPassword(authPassword);
        return exporter;
    }

    @Bean
    public AnnotationExporter annotationExporter(LunaHttpClientFactory httpClientFactory) {
        // Uses the same client factory as the collection exporter, but takes its create URL and
        // login from the annotationExporter keys.
        AnnotationExporter exporter = new AnnotationExporter();
        exporter.setHttpClientFactory(httpClientFactory);
        exporter.setCreateUrl(createUrl);
        exporter.setLoginURL(annoLoginURL);
        exporter.setAuthUsername(annoAuthUsername);
        exporter.setAuthPassword(annoAuthPassword);
        return exporter;
    }
}
