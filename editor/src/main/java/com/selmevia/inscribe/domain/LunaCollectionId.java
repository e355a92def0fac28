/*
 * Wraps the id text and splits it on demand into its three tilde-separated parts. Every accessor
 * goes through part, so a malformed id yields null parts and -1 as the unique number rather than
 * an exception. Equality and hashCode use only the text, so two instances holding the same id
 * match as map keys. XmlValue with NONE access makes the id text the element's whole XML content.
 */
package com.selmevia.inscribe.domain;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * The id of a collection: "institutionId~collectionId~uniqueCollectionId", as it stands in the
 * editor's paths (e.g. /e/media/get/INST~3~3) and in the repository folder names.
 * "DEFAULT~0~0" is the media-only default collection.
 */
@XmlRootElement(name = "lunaCollectionId")
@XmlAccessorType(XmlAccessType.NONE)
public class LunaCollectionId implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final String SEPARATOR = "~";
    public static final String DEFAULT_INSTITUTION = "DEFAULT";

    @XmlValue
    private String id;

    /**
     * Used by JAXB. The id stays null until the XML value is set, so until then every part is
     * null.
     */
    protected LunaCollectionId() {
    }

    public LunaCollectionId(String id) {
        this.id = id;
    }

    private String part(int index) {
        if (id == null) {
            return null;
        }
        // A limit of -1 keeps empty trailing parts, so "A~B~" has three parts with an empty third,
        // while "A~B" and "A~B~C~D" are malformed and give null.
        String[] parts = id.split(SEPARATOR, -1);
        return parts.length == 3 ? parts[index] : null;
    }

    public String getInstitutionId() {
        return part(0);
    }

    public String getCollectionId() {
        return part(1);
    }

    public int getUniqueCollectionId() {
        String unique = part(2);
        try {
            // For example "INST~3~7" gives 7, while "INST~3~x" and a malformed id both give -1.
            return unique == null ? -1 : Integer.parseInt(unique);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Three non-empty parts. */
    public boolean isValid() {
        String inst = getInstitutionId();
        String coll = getCollectionId();
        String unique = part(2);
        return inst != null && !inst.isEmpty() && coll != null && !coll.isEmpty() && unique != null && !unique.isEmpty();
    }

    /** A valid id of a real collection with records; false for the media-only default collection. */
    public boolean isValidCollection() {
        // A unique number of 0 or -1 also fails, so an id whose third part is not a number is
        // never a valid collection.
        return isValid() && !DEFAULT_INSTITUTION.equals(getInstitutionId()) && getUniqueCollectionId() > 0;
    }

    @Override
    public String toString() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LunaCollectionId)) {
            return false;
        }
        String other = ((LunaCollectionId) o).id;
        return id == null ? other == null : id.equals(other);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
