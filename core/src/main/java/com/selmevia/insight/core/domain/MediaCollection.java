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

	public enum CollectionType { lunaLibrary }

	protected String id = null;
	protected String institutionId = null;
	protected String collectionId = null;
	protected String uniqueCollectionId = null;
	protected String collectionName = null;
	protected String collectionType = null;
	protected ExtendedCollectionProperties extendedCollectionProperties = null;
	protected String groupName = null;
	protected String serverAddress = null;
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
}
