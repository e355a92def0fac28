/*
 * Contract for sending collections (templates) and media records to the library, deleting them
 * there, and committing. It also reads records from a CollectionDistribution that the exporter
 * holds and swaps through its accessors. Records can be sent singly, as a list, as a bulk list, or
 * as names of entries in the held distribution.
 */
package com.selmevia.publisher.distribution.exporter;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.distribution.CollectionDistribution;

import java.io.File;
import java.util.List;

/** Sends collections (templates) and media records to the library and removes them there. */
public interface MediaCollectionExporter {
    boolean login();
    void export(MediaCollection mc);
    void export(PublisherMedia pm);
    void export(List<PublisherMedia> pms);
    /**
     * Takes entry names as returned by CollectionDistribution.entryNames, not files or indexes.
     */
    void exportFromCollectionDistribution(List<String> mediaRecordEntryNames);
    String getLoginURL();
    void setLoginURL(String loginURL);
    String getTemplateURL();
    void setTemplateURL(String templateURL);
    CollectionDistribution getCollectionDistribution();
    void setCollectionDistribution(CollectionDistribution collectionDistribution);
    /**
     * Takes the three ids that name a distribution's folder, unlike
     * CollectionDistribution.readMediaCollection, which uses ids already set.
     */
    MediaCollection readMediaCollection(String institutionId, long collectionId, long uniqueCollectionId);
    PublisherMedia readMediaRecord(String entryName);
    PublisherMedia readMediaRecord(File f);
    PublisherMedia readMediaRecord(int index);
    void deleteTemplate(String lunaCollectionId);
    void deleteRecord(String lunaMediaId);
    void deleteRecords(List<String> lunaMediaIds);
    void commit();
    void bulkExport(List<PublisherMedia> pms);
    void deleteRecordsByCollection(String collectionId);
    long queryMediaCount(String collectionId);
}
