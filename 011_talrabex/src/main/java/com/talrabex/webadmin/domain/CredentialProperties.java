/*
 * Plain, non-persisted holder for a credential's id and name together with its rights to create,
 * edit and delete collections and templates, its publisher access and the LunaAdministrator flag.
 * Every flag starts as false, the id as 0 and the name as an empty string, so an untouched
 * instance has every right set to false. A getter returns null only if its setter was given null.
 */
package com.talrabex.webadmin.domain;

public class CredentialProperties {

	/**
	 * A primitive int, so it can't be null; it stays 0 until a constructor or setCredentialId sets
	 * it.
	 */
	private int credentialId = 0;
	private String credentialName = "";
	private Boolean collectionCreate = false;
	private Boolean collectionEdit = false;
	private Boolean collectionDelete = false;
	private Boolean templateCreate = false;
	private Boolean templateEdit = false;
	private Boolean templateDelete = false;
	private Boolean publisherAccessAllowed = false;
    private Boolean lunaAdministrator = false;

	
	public CredentialProperties() {}


	/**
	 * Sets only the id; the name and all flags keep their field defaults of an empty string and
	 * false.
	 */
	public CredentialProperties(int credentialId) {
		super();
		this.credentialId = credentialId;
	}

	public int getCredentialId() {
		return credentialId;
	}

	public String getCredentialName () {
		return credentialName;
	}

	public void setCredentialName (String credentialName) {
		this.credentialName = credentialName;
	}

	public Boolean getCollectionCreate() {
		return collectionCreate;
	}


	public void setCollectionCreate(Boolean collectionCreate) {
		this.collectionCreate = collectionCreate;
	}


	public Boolean getCollectionEdit() {
		return collectionEdit;
	}


	public void setCollectionEdit(Boolean collectionEdit) {
		this.collectionEdit = collectionEdit;
	}


	public Boolean getCollectionDelete() {
		return collectionDelete;
	}


	public void setCollectionDelete(Boolean collectionDelete) {
		this.collectionDelete = collectionDelete;
	}


	public Boolean getTemplateCreate() {
		return templateCreate;
	}


	public void setTemplateCreate(Boolean templateCreate) {
		this.templateCreate = templateCreate;
	}


	public Boolean getTemplateEdit() {
		return templateEdit;
	}


	public void setTemplateEdit(Boolean templateEdit) {
		this.templateEdit = templateEdit;
	}


	public Boolean getTemplateDelete() {
		return templateDelete;
	}


	public void setTemplateDelete(Boolean templateDelete) {
		this.templateDelete = templateDelete;
	}


	public void setCredentialId(int credentialId) {
		this.credentialId = credentialId;
	}


	public Boolean getPublisherAccessAllowed() {
		return publisherAccessAllowed;
	}


	public void setPublisherAccessAllowed(Boolean publisherAccessAllowed) {
		this.publisherAccessAllowed = publisherAccessAllowed;
	}


    public Boolean getLunaAdministrator() {
        return lunaAdministrator;
    }


    public void setLunaAdministrator(Boolean lunaAdministrator) {
        this.lunaAdministrator = lunaAdministrator;
    }

}
