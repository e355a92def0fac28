/*
 * Represents a user as a serializable bean that satisfies Authenticable through its media
 * collection list. The nested Credentials class keeps two parallel lists, collection ids and
 * maximum resolutions, matched by index. Both constructors leave the names, email, credentials and
 * collections null. getUser returns the same username as getUsername.
 */
package com.selmevia.insight.core.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A library user as the sign-in service and webadmin describe it: id, user name, names and the
 * credentials (collections the user may see, with the maximum resolution for each).
 */
public class User implements Serializable, Authenticable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String username;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * Null until setCredentials is called, even though a new Credentials creates its own empty
     * lists; check for null before reading them.
     */
    private Credentials credentials;
    /**
     * Satisfies Authenticable; it starts null, and the getter hands back the stored list itself.
     */
    private ArrayList<MediaCollection> mediaCollections;

    public User() {
    }

    public User(int id, String username) {
        this.id = id;
        this.username = username;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /** The user name, as the older callers ask for it. */
    public String getUser() {
        return username;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public ArrayList<MediaCollection> getMediaCollections() {
        return mediaCollections;
    }

    public void setMediaCollections(ArrayList<MediaCollection> mediaCollections) {
        this.mediaCollections = mediaCollections;
    }

    @Override
    public String toString() {
        // Joins id and username with a colon: id 7 and username "ana" give "7:ana", and a missing
        // username prints as "7:null".
        return id + ":" + username;
    }

    /** The collections a user is authorized for; maxResolutions[i] belongs to authorizedCollectionIds[i]. */
    public static class Credentials implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Both lists start empty and must grow together, so index 2 of maxResolutions applies to
         * index 2 of authorizedCollectionIds. Nothing enforces equal length, so code reading by
         * index should check both sizes.
         */
        private List<String> authorizedCollectionIds = new ArrayList<String>();
        private List<Integer> maxResolutions = new ArrayList<Integer>();

        public List<String> getAuthorizedCollectionIds() {
            return authorizedCollectionIds;
        }

        /**
         * Replaces this list without touching maxResolutions; set both lists together to keep
         * their indexes aligned.
         */
        public void setAuthorizedCollectionIds(List<String> authorizedCollectionIds) {
            this.authorizedCollectionIds = authorizedCollectionIds;
        }

        public List<Integer> getMaxResolutions() {
            return maxResolutions;
        }

        public void setMaxResolutions(List<Integer> maxResolutions) {
            this.maxResolutions = maxResolutions;
        }
    }
}
