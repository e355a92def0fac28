package com.selmevia.util.lasdocbuilder.processors;

/**
 * Where a collection's processed media go: the media server's base URL, the local media directory
 * and the collection it works for (the media managers keep one).
 */
public class ProcessingManager {
    private final String baseMediaURL;
    private final String baseMediaDir;
    private final String collectionId;

    public ProcessingManager(String baseMediaURL, String baseMediaDir, String collectionId) {
        this.baseMediaURL = baseMediaURL;
        this.baseMediaDir = baseMediaDir;
        this.collectionId = collectionId;
    }

    public String getBaseMediaURL() { return baseMediaURL; }
    public String getBaseMediaDir() { return baseMediaDir; }
    public String getCollectionId() { return collectionId; }
}
