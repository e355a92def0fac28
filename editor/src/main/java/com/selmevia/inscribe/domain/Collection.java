/*
 * Keeps a collection's settings as a JAXB bean and derives from them its repository folder and the
 * URLs of its Sps entries. The id is a LunaCollectionId: isDefault compares it with DEFAULT_LCID,
 * and getRepositoryPath joins the base path with the id text. Sps entries are looked up under the
 * key Sps.constructSpsKey builds from format, media type and resolution, so getSps and getSpsByKey
 * read the same map. The Sps map and the cloud storage property are left out of the XML form.
 * copyTo carries the editable settings from one instance onto another.
 */
package com.selmevia.inscribe.domain;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A collection of the editor: its id, name, template, repository folder and display settings,
 * and the server path settings (Sps) its media URLs are built from. Stored in the table
 * `collection` (CollectionService); also the form object of the collection editor.
 */
@XmlRootElement(name = "collection")
@XmlAccessorType(XmlAccessType.FIELD)
public class Collection implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Equality is by id text only, so any LunaCollectionId built from this text makes isDefault
     * true. This id passes isValid but fails isValidCollection, because its institution is DEFAULT
     * and its unique part is 0.
     */
    public static final LunaCollectionId DEFAULT_LCID = new LunaCollectionId("DEFAULT~0~0");

    private LunaCollectionId id;
    private String collectionName;
    private String templateName;
    private String collectionType;
    private String repositoryBasePath;
    private String shortDescription;
    private String headerGraphicUrl;
    private String theme;
    private String canonicalServerAddress;
    private String buyButtonBaseUrl;
    private String titleField;
    private List<String> thumbFields = new ArrayList<String>();
    private List<String> sortFields = new ArrayList<String>();
    private List<String> summaryFields = new ArrayList<String>();
    private List<String> whoFields = new ArrayList<String>();
    private List<String> whatFields = new ArrayList<String>();
    private List<String> whereFields = new ArrayList<String>();
    private List<String> whenFields = new ArrayList<String>();
    private Map<String, String> buyButtonParamMap = new LinkedHashMap<String, String>();
    private HashMap<String, ArrayList<String>> oaiFieldMap = new HashMap<String, ArrayList<String>>();
    private boolean isUserDefinedFieldsDisplayed;
    private boolean isUserDefinedFieldsSearchable;
    private boolean isExifDisplayed;
    private boolean isExifSearchable;
    private boolean isIptcDisplayed;
    private boolean isIptcSearchable;
    private boolean isXmpDisplayed;
    private boolean isXmpSearchable;
    /**
     * XmlTransient keeps this map and the cloud storage property out of the XML. An unmarshalled
     * instance therefore has an empty spsMap and a null cloudStorageProperty until they are set.
     */
    @XmlTransient
    private Map<String, Sps> spsMap = new LinkedHashMap<String, Sps>();
    @XmlTransient
    private CloudStorageProperty cloudStorageProperty;

    public Collection() {
    }

    /**
     * Sets only the id, name and base path. The lists and maps keep their empty initial values and
     * every flag starts false.
     */
    public Collection(LunaCollectionId id, String collectionName, String repositoryBasePath) {
        this.id = id;
        this.collectionName = collectionName;
        this.repositoryBasePath = repositoryBasePath;
    }

    public LunaCollectionId getId() {
        return id;
    }

    public void setId(LunaCollectionId id) {
        this.id = id;
    }

    public String getCollectionIdString() {
        // Null when no id is set; toString relies on this and then prints the word null.
        return id == null ? null : id.toString();
    }

    public boolean isDefault() {
        // Called on the constant, so a null id gives false instead of throwing
        // NullPointerException.
        return DEFAULT_LCID.equals(id);
    }

    /** The collection's own folder: the base path followed by the collection id. */
    public String getRepositoryPath() {
        // If either part is missing the result is null, never a partial path.
        if (repositoryBasePath == null || id == null) {
            return null;
        }
        // File joins the two parts with the platform separator, so base /repo and id INST~3~3 give
        // /repo/INST~3~3 on Unix.
        return new File(repositoryBasePath, id.toString()).getPath();
    }

    /** Copies the settings a user edits (not the id, name or repository) onto another collection. */
    public void copyTo(Collection target) {
        // Plain values are copied across, but each list and map gets a new container, so later
        // edits to one collection's lists do not show in the other's. The target keeps its own id,
        // name, repository base path, Sps map and cloud storage property.
        target.templateName = templateName;
        target.collectionType = collectionType;
        target.shortDescription = shortDescription;
        target.headerGraphicUrl = headerGraphicUrl;
        target.theme = theme;
        target.canonicalServerAddress = canonicalServerAddress;
        target.buyButtonBaseUrl = buyButtonBaseUrl;
        target.titleField = titleField;
        target.thumbFields = new ArrayList<String>(thumbFields);
        target.sortFields = new ArrayList<String>(sortFields);
        target.summaryFields = new ArrayList<String>(summaryFields);
        target.whoFields = new ArrayList<String>(whoFields);
        target.whatFields = new ArrayList<String>(whatFields);
        target.whereFields = new ArrayList<String>(whereFields);
        target.whenFields = new ArrayList<String>(whenFields);
        target.buyButtonParamMap = new LinkedHashMap<String, String>(buyButtonParamMap);
        // Only the outer map is new: each ArrayList value inside is the same object in both
        // collections.
        target.oaiFieldMap = new HashMap<String, ArrayList<String>>(oaiFieldMap);
        target.isUserDefinedFieldsDisplayed = isUserDefinedFieldsDisplayed;
        target.isUserDefinedFieldsSearchable = isUserDefinedFieldsSearchable;
        target.isExifDisplayed = isExifDisplayed;
        target.isExifSearchable = isExifSearchable;
        target.isIptcDisplayed = isIptcDisplayed;
        target.isIptcSearchable = isIptcSearchable;
        target.isXmpDisplayed = isXmpDisplayed;
        target.isXmpSearchable = isXmpSearchable;
    }

    public Sps getSps(String format, int mediaType, int resolution) {
        // Null when no entry matches. Entries must be stored under keys built by
        // Sps.constructSpsKey in the same way, or this lookup misses them.
        return spsMap.get(Sps.constructSpsKey(format, mediaType, resolution));
    }

    public Sps getSpsByKey(String key) {
        return spsMap.get(key);
    }

    public String getSpsUrlByKey(String key) {
        // The same lookup as getSpsByKey, reduced to the entry's URL. A missing entry gives null
        // instead of throwing.
        Sps sps = spsMap.get(key);
        return sps == null ? null : sps.getUrl();
    }

    public String getSpsUrl(String format, int mediaType, int resolution) {
        Sps sps = getSps(format, mediaType, resolution);
        return sps == null ? null : sps.getUrl();
    }

    public Map<String, Sps> getSpsMap() {
        return spsMap;
    }

    public void setSpsMap(Map<String, Sps> spsMap) {
        // Stores the given map itself. It must not be null, because every Sps lookup calls get on
        // it.
        this.spsMap = spsMap;
    }

    public CloudStorageProperty getCloudStorageProperty() {
        // Null unless set: no constructor fills it, and it is excluded from XML.
        return cloudStorageProperty;
    }

    public void setCloudStorageProperty(CloudStorageProperty cloudStorageProperty) {
        this.cloudStorageProperty = cloudStorageProperty;
    }

    public String getCollectionName() { return collectionName; }
    public void setCollectionName(String collectionName) { this.collectionName = collectionName; }
    public String getTemplateName() { return templateName; }
    public void setTemplateName(String templateName) { this.templateName = templateName; }
    public String getCollectionType() { return collectionType; }
    public void setCollectionType(String collectionType) { this.collectionType = collectionType; }
    public String getRepositoryBasePath() { return repositoryBasePath; }
    public void setRepositoryBasePath(String repositoryBasePath) { this.repositoryBasePath = repositoryBasePath; }
    public String getShortDescription() { return shortDescription; }
    public void setShortDescription(String shortDescription) { this.shortDescription = shortDescription; }
    public String getHeaderGraphicUrl() { return headerGraphicUrl; }
    public void setHeaderGraphicUrl(String headerGraphicUrl) { this.headerGraphicUrl = headerGraphicUrl; }
    public String getTheme() { return theme; }
    public void setTheme(String theme) { this.theme = theme; }
    public String getCanonicalServerAddress() { return canonicalServerAddress; }
    public void setCanonicalServerAddress(String canonicalServerAddress) { this.canonicalServerAddress = canonicalServerAddress; }
    public String getBuyButtonBaseUrl() { return buyButtonBaseUrl; }
    public void setBuyButtonBaseUrl(String buyButtonBaseUrl) { this.buyButtonBaseUrl = buyButtonBaseUrl; }
    public String getTitleField() { return titleField; }
    public void setTitleField(String titleField) { this.titleField = titleField; }
    public List<String> getThumbFields() { return thumbFields; }
    public void setThumbFields(List<String> thumbFields) { this.thumbFields = thumbFields; }
    public List<String> getSortFields() { return sortFields; }
    public void setSortFields(List<String> sortFields) { this.sortFields = sortFields; }
    public List<String> getSummaryFields() { return summaryFields; }
    public void setSummaryFields(List<String> summaryFields) { this.summaryFields = summaryFields; }
    public List<String> getWhoFields() { return whoFields; }
    public void setWhoFields(List<String> whoFields) { this.whoFields = whoFields; }
    public List<String> getWhatFields() { return whatFields; }
    public void setWhatFields(List<String> whatFields) { this.whatFields = whatFields; }
    public List<String> getWhereFields() { return whereFields; }
    public void setWhereFields(List<String> whereFields) { this.whereFields = whereFields; }
    public List<String> getWhenFields() { return whenFields; }
    public void setWhenFields(List<String> whenFields) { this.whenFields = whenFields; }
    public Map<String, String> getBuyButtonParamMap() { return buyButtonParamMap; }
    public void setBuyButtonParamMap(Map<String, String> buyButtonParamMap) { this.buyButtonParamMap = buyButtonParamMap; }
    public HashMap<String, ArrayList<String>> getOaiFieldMap() { return oaiFieldMap; }
    public void setOaiFieldMap(HashMap<String, ArrayList<String>> oaiFieldMap) { this.oaiFieldMap = oaiFieldMap; }
    /**
     * Named getIs… rather than is…, so bean tools see properties such as
     * isUserDefinedFieldsDisplayed, with the prefix kept.
     */
    public boolean getIsUserDefinedFieldsDisplayed() { return isUserDefinedFieldsDisplayed; }
    public void setIsUserDefinedFieldsDisplayed(boolean v) { this.isUserDefinedFieldsDisplayed = v; }
    public boolean getIsUserDefinedFieldsSearchable() { return isUserDefinedFieldsSearchable; }
    public void setIsUserDefinedFieldsSearchable(boolean v) { this.isUserDefinedFieldsSearchable = v; }
    public boolean getIsExifDisplayed() { return isExifDisplayed; }
    public void setIsExifDisplayed(boolean v) { this.isExifDisplayed = v; }
    public boolean getIsExifSearchable() { return isExifSearchable; }
    public void setIsExifSearchable(boolean v) { this.isExifSearchable = v; }
    public boolean getIsIptcDisplayed() { return isIptcDisplayed; }
    public void setIsIptcDisplayed(boolean v) { this.isIptcDisplayed = v; }
    public boolean getIsIptcSearchable() { return isIptcSearchable; }
    public void setIsIptcSearchable(boolean v) { this.isIptcSearchable = v; }
    public boolean getIsXmpDisplayed() { return isXmpDisplayed; }
    public void setIsXmpDisplayed(boolean v) { this.isXmpDisplayed = v; }
    public boolean getIsXmpSearchable() { return isXmpSearchable; }
    public void setIsXmpSearchable(boolean v) { this.isXmpSearchable = v; }

    @Override
    public String toString() {
        // The id text, a space, then the name, e.g. "INST~3~3 Maps". A missing id prints as null.
        return getCollectionIdString() + " " + collectionName;
    }
}
