package com.selmevia.publisher.distribution;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.io.File;
import java.util.List;

/** A collection's distribution (its collection and media record entries) that an exporter reads. */
public interface CollectionDistribution {

    List<String> entryNames();

    void setInstitutionId(String institutionId);

    void setCollectionId(long collectionId);

    void setUniqueCollectionId(long uniqueCollectionId);

    void initInput();

    MediaCollection readMediaCollection();

    PublisherMedia readMediaRecord(String entryName);

    PublisherMedia readMediaRecord(File file);

    PublisherMedia readMediaRecord(int index);
}
