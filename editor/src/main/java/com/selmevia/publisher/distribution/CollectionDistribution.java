package com.selmevia.publisher.distribution;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.io.File;
import java.util.List;

/** A collection written out for distribution: its MediaCollection and one entry per media record. */
public interface CollectionDistribution {
    void setInstitutionId(String institutionId);
    void setCollectionId(long collectionId);
    void setUniqueCollectionId(long uniqueCollectionId);
    /** Opens the collection's distribution in the input folder. */
    void initInput();
    List<String> entryNames();
    MediaCollection readMediaCollection();
    PublisherMedia readMediaRecord(String entryName);
    PublisherMedia readMediaRecord(File file);
    PublisherMedia readMediaRecord(int index);
}
