/*
 * Reads a collection's distribution back through a Spring OXM unmarshaller. The id setters and
 * setInputDir must be called before initInput, because initInput fixes the folder that every later
 * read resolves names against. Until initInput runs, entryNames returns an empty list. Media
 * records are the folder's entries whose names do not start with "collection", kept in sorted name
 * order so that a given index picks the same file on every call. The marshaller and output folder
 * are only stored and handed out through getters.
 */
package com.selmevia.publisher.distribution;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import org.springframework.oxm.Marshaller;
import org.springframework.oxm.Unmarshaller;

/**
 * A collection's distribution as XML files in a folder <inputDir>/<institution>-<collection>-<unique id>/:
 * "collection.xml" (the MediaCollection) and one file per media record, read with the unmarshaller.
 */
public class PublisherCollectionDistribution implements CollectionDistribution {

    private String inputDir;
    private String outputDir;
    private Marshaller marshaller;
    private Unmarshaller unmarshaller;
    private String institutionId;
    private long collectionId;
    private long uniqueCollectionId;
    private File folder;

    public void initInput() {
        // For example, input folder /in, institution INST, collection 3 and unique id 7 give
        // /in/INST-3-7.
        folder = new File(inputDir, institutionId + "-" + collectionId + "-" + uniqueCollectionId);
    }

    public List<String> entryNames() {
        // File.list returns null when the folder is missing or is not a directory; that case
        // becomes an empty list.
        String[] names = folder == null ? null : folder.list();
        List<String> list = names == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(names));
        // Sorting matters because File.list guarantees no order; readMediaRecord(int) relies on
        // the sorted order being stable.
        java.util.Collections.sort(list);
        return list;
    }

    public MediaCollection readMediaCollection() {
        return (MediaCollection) read(new File(folder, "collection.xml"));
    }

    public PublisherMedia readMediaRecord(String entryName) {
        return readMediaRecord(new File(folder, entryName));
    }

    public PublisherMedia readMediaRecord(File file) {
        return (PublisherMedia) read(file);
    }

    public PublisherMedia readMediaRecord(int index) {
        List<String> records = new ArrayList<String>();
        for (String name : entryNames()) {
            // Skips collection.xml and any other name with that prefix, so index 0 is the first
            // record file in name order.
            if (!name.startsWith("collection")) records.add(name);
        }
        // An index at or past the record count returns null instead of throwing.
        return index < records.size() ? readMediaRecord(records.get(index)) : null;
    }

    private Object read(File file) {
        try {
            return unmarshaller.unmarshal(new StreamSource(file));
        } catch (IOException e) {
            // The checked IOException from the unmarshaller becomes an unchecked one that names
            // the file. Callers cast the result, so a file holding another type fails there.
            throw new IllegalStateException("cannot read " + file, e);
        }
    }

    public void setInstitutionId(String institutionId) { this.institutionId = institutionId; }
    public void setCollectionId(long collectionId) { this.collectionId = collectionId; }
    public void setUniqueCollectionId(long uniqueCollectionId) { this.uniqueCollectionId = uniqueCollectionId; }
    public void setInputDir(String inputDir) { this.inputDir = inputDir; }
    public void setOutputDir(String outputDir) { this.outputDir = outputDir; }
    public String getOutputDir() { return outputDir; }
    public void setMarshaller(Marshaller marshaller) { this.marshaller = marshaller; }
    public Marshaller getMarshaller() { return marshaller; }
    public void setUnmarshaller(Unmarshaller unmarshaller) { this.unmarshaller = unmarshaller; }
}
