package com.selmevia.insight.core.domain;

/**
 * An entity that signs in (a user); what the session and the sign-in classes hold.
 */
public interface Authenticable {

    /** The collections the entity is shown in the viewer. */
    java.util.ArrayList<MediaCollection> getMediaCollections();

    void setMediaCollections(java.util.ArrayList<MediaCollection> mediaCollections);
}
