/*
 * Describes a media collection as a serializable bean that JAXB can marshal under the root element
 * mediaCollection. It holds identity parts (a composed id plus institution, collection and unique
 * collection ids), naming, type, server and presentation properties. It also holds several lists
 * of MediaField that pick out fields for display, preview, summary, sorting and W4 indexing. Every
 * property is a plain getter and setter pair with no checks, and the id is stored as given rather
 * than built from its parts.
 */
package com.selmevia.insight.core.domain;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A media collection as the publishing side sees it. Its id is
 * "institutionId~collectionId~uniqueCollectionId".
 * Sent as XML to webadmin's default role properties (PermissionSetupRequester).
 */
@XmlRootElement(name = "mediaCollection")
public class MediaCollection implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The collectionType field is a String, so this class does not enforce the enum; a stored
	 * value matches it only if it equals the constant's name().
	 */
	public enum CollectionType { lunaLibrary }

	/**
	 * Setting institutionId, collectionId or uniqueCollectionId does not rebuild this value, so it
	 * must be set on its own to stay consistent with them.
	 */
	protected String id = null;
	protected String institutionId = null;
	protected String collectionId = null;
	protected String uniqueCollectionId = null;
	protected String collectionName = null;
	protected String collectionType = null;
	/**
	 * Can hold a SharedExtendedCollectionProperties, since that type extends
	 * ExtendedCollectionProperties; reading the shared-only fields needs an instanceof check and a
	 * cast.
	 */
	protected ExtendedCollectionProperties extendedCollectionProperties = null;
	protected String groupName = null;
	protected String serverAddress = null;
	/**
	 * Null until set, because no empty list is created here; callers that iterate it must handle
	 * null.
	 */
	protected java.util.List<MediaField> mediaFields = null;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getInstitutionId() { return institutionId; }
	public void setInstitutionId(String institutionId) { this.institutionId = institutionId; }
	public String getCollectionId() { return collectionId; }
	public void setCollectionId(String collectionId) { this.collectionId = collectionId; }
	public String getUniqueCollectionId() { return uniqueCollectionId; }
	public void setUniqueCollectionId(String uniqueCollectionId) { this.uniqueCollectionId = uniqueCollectionId; }
	public String getCollectionName() { return collectionName; }
	public void setCollectionName(String collectionName) { this.collectionName = collectionName; }
	public String getCollectionType() { return collectionType; }
	public void setCollectionType(String collectionType) { this.collectionType = collectionType; }
	public ExtendedCollectionProperties getExtendedCollectionProperties() { return extendedCollectionProperties; }
	public void setExtendedCollectionProperties(ExtendedCollectionProperties p) { this.extendedCollectionProperties = p; }
	public String getGroupName() { return groupName; }
	public void setGroupName(String groupName) { this.groupName = groupName; }
	public String getServerAddress() { return serverAddress; }
	public void setServerAddress(String serverAddress) { this.serverAddress = serverAddress; }
	public java.util.List<MediaField> getMediaFields() { return mediaFields; }
	public void setMediaFields(java.util.List<MediaField> mediaFields) { this.mediaFields = mediaFields; }

	// the rest of the collection as the library receives it (editor CollectionMapper)
	protected String vcId = null;
	protected String abbreviatedName = null;
	protected String standardName = null;
	protected String countryCode = null;
	protected String languageCode = null;
	protected String groupKeyCode = null;
	/**
	 * Zero means unset for every int property in this class, because ints cannot be null.
	 */
	protected int groupProfileId = 0;
	protected int profileId = 0;
	/**
	 * Boolean flags default to false; their getters use the is prefix, which is the bean form for
	 * boolean properties.
	 */
	protected boolean publicCollection = false;
	protected boolean virtualCollection = false;
	protected int serverPort = 0;
	protected String sessionCodeKey = null;
	protected int sortOrder = 0;
	protected int totalMediaCount = 0;
	protected int userCollection = 0;
	protected int userId = 0;
	protected String userName = null;
	/**
	 * These four lists start null and are independent of mediaFields. A field can appear in more
	 * than one list, and nothing here keeps the lists consistent with MediaField flags such as
	 * isPreviewField.
	 */
	protected java.util.List<MediaField> defaultCollectionSortFields = null;
	protected java.util.List<MediaField> previewMediaFields = null;
	protected java.util.List<MediaField> summaryDescriptionMediaFields = null;
	protected java.util.List<MediaField> w4MediaFields = null;

	/**
	 * Overload for callers holding a numeric id. It stores the decimal text, so
	 * setUniqueCollectionId(34) makes getUniqueCollectionId() return "34". The composed id is not
	 * updated.
	 */
	public void setUniqueCollectionId(int uniqueCollectionId) { this.uniqueCollectionId = String.valueOf(uniqueCollectionId); }
	public String getVcId() { return vcId; }
	public void setVcId(String vcId) { this.vcId = vcId; }
	public String getAbbreviatedName() { return abbreviatedName; }
	public void setAbbreviatedName(String abbreviatedName) { this.abbreviatedName = abbreviatedName; }
	public String getStandardName() { return standardName; }
	public void setStandardName(String standardName) { this.standardName = standardName; }
	public String getCountryCode() { return countryCode; }
	public void setCountryCode(String countryCode) { this.countryCode = countryCode; }
	public String getLanguageCode() { return languageCode; }
	public void setLanguageCode(String languageCode) { this.languageCode = languageCode; }
	public String getGroupKeyCode() { return groupKeyCode; }
	public void setGroupKeyCode(String groupKeyCode) { this.groupKeyCode = groupKeyCode; }
	public int getGroupProfileId() { return groupProfileId; }
	public void setGroupProfileId(int groupProfileId) { this.groupProfileId = groupProfileId; }
	public int getProfileId() { return profileId; }
	public void setProfileId(int profileId) { this.profileId = profileId; }
	public boolean isPublicCollection() { return publicCollection; }
	public void setPublicCollection(boolean publicCollection) { this.publicCollection = publicCollection; }
	public boolean isVirtualCollection() { return virtualCollection; }
	public void setVirtualCollection(boolean virtualCollection) { this.virtualCollection = virtualCollection; }
	public int getServerPort() { return serverPort; }
	public void setServerPort(int serverPort) { this.serverPort = serverPort; }
	public String getSessionCodeKey() { return sessionCodeKey; }
	public void setSessionCodeKey(String sessionCodeKey) { this.sessionCodeKey = sessionCodeKey; }
	public int getSortOrder() { return sortOrder; }
	public void setSortOrder(int sortOrder) { this.sortOrder = sortOrder; }
	public int getTotalMediaCount() { return totalMediaCount; }
	public void setTotalMediaCount(int totalMediaCount) { this.totalMediaCount = totalMediaCount; }
	public int getUserCollection() { return userCollection; }
	public void setUserCollection(int userCollection) { this.userCollection = userCollection; }
	public int getUserId() { return userId; }
	public void setUserId(int userId) { this.userId = userId; }
	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
	public java.util.List<MediaField> getDefaultCollectionSortFields() { return defaultCollectionSortFields; }
	public void setDefaultCollectionSortFields(java.util.List<MediaField> fields) { this.defaultCollectionSortFields = fields; }
	public java.util.List<MediaField> getPreviewMediaFields() { return previewMediaFields; }
	public void setPreviewMediaFields(java.util.List<MediaField> fields) { this.previewMediaFields = fields; }
	public java.util.List<MediaField> getSummaryDescriptionMediaFields() { return summaryDescriptionMediaFields; }
	public void setSummaryDescriptionMediaFields(java.util.List<MediaField> fields) { this.summaryDescriptionMediaFields = fields; }
	public java.util.List<MediaField> getW4MediaFields() { return w4MediaFields; }
	public void setW4MediaFields(java.util.List<MediaField> fields) { this.w4MediaFields = fields; }
}
