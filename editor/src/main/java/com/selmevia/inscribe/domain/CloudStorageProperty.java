package com.selmevia.inscribe.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Where a collection keeps the files of each batch element type (SOURCE, SUPPL): in the cloud,
 * locally, or both. Stored with the collection.
 */
public class CloudStorageProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> cloudEnabledTypes = new ArrayList<String>();
    private List<String> localEnabledTypes = new ArrayList<String>();

    public CloudStorageProperty() {
    }

    public CloudStorageProperty(List<String> cloudEnabledTypes, List<String> localEnabledTypes) {
        this.cloudEnabledTypes = cloudEnabledTypes;
        this.localEnabledTypes = localEnabledTypes;
    }

    public boolean isCloudEnabled(String elementType) {
        return cloudEnabledTypes.contains(elementType);
    }

    public boolean isLocalEnabled(String elementType) {
        return localEnabledTypes.contains(elementType);
    }

    public List<String> getCloudEnabledTypes() { return cloudEnabledTypes; }
    public List<String> getLocalEnabledTypes() { return localEnabledTypes; }
}
