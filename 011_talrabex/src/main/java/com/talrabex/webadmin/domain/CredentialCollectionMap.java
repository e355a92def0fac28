/*
 * JPA entity for one row of CREDENTIALCOLLECTIONMAP, linking a credential to a collection and
 * holding that link's resolution limits and annotation switch. The credentialId and collectionId
 * getters both carry @Id, so that pair is the key. equals and hashCode are built on the same pair,
 * so instances with equal keys match in sets and maps.
 */
package com.talrabex.webadmin.domain;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name="CREDENTIALCOLLECTIONMAP")
public class CredentialCollectionMap implements Serializable {

	private static final long serialVersionUID = -90189822585976329L;
	
	private Integer credentialId;
	private String collectionId;
	private Integer maxResolution;
	private Boolean annotationEnabled;
	private Integer maxExportResolution;
	
	@Transient
	private final int DEFAULT_MAX_RESOLUTION = 4;
	@Transient
	private final int DEFAULT_MAX_EXPORT_RESOLUTION = 4;
	
	public CredentialCollectionMap() {
		
	}
	
	/**
	 * Starts a new link with both resolution limits at 4 and annotation turned off; the
	 * no-argument constructor leaves these three values null.
	 */
	public CredentialCollectionMap(Integer credentialId, String collectionId) {
		super();
		this.maxResolution = DEFAULT_MAX_RESOLUTION;
		this.maxExportResolution = DEFAULT_MAX_EXPORT_RESOLUTION;
		this.annotationEnabled = false;
		this.credentialId = credentialId;
		this.collectionId = collectionId;
	}
	
	@Id
	public Integer getCredentialId() {
		return credentialId;
	}
	public void setCredentialId(Integer credentialId) {
		this.credentialId = credentialId;
	}
	
	@Id
	public String getCollectionId() {
		return collectionId;
	}
	public void setCollectionId(String collectionId) {
		this.collectionId = collectionId;
	}

	public Integer getMaxResolution() {
		return maxResolution;
	}

	public void setMaxResolution(Integer maxResolution) {
		this.maxResolution = maxResolution;
	}

	public Boolean getAnnotationEnabled() {
		return annotationEnabled;
	}

	public void setAnnotationEnabled(Boolean annotationEnabled) {
		this.annotationEnabled = annotationEnabled;
	}

	public Integer getMaxExportResolution() {
		return maxExportResolution;
	}

	public void setMaxExportResolution(Integer maxExportResolution) {
		this.maxExportResolution = maxExportResolution;
	}
	
	@Override
	public boolean equals(Object instance) {
		if(instance == null)
			return false;
		
		if(!(instance instanceof CredentialCollectionMap))
			return false;
		
		CredentialCollectionMap other = (CredentialCollectionMap)instance;
		if((!getCollectionId().equals(other.getCollectionId())) || (!getCredentialId().equals(other.getCredentialId())))
			return false;
		
		return true;
	}
	
	@Override
	public int hashCode() {
		int hash = 7;
		// The two key hash codes are added, then folded in once: with collectionId "A" (hash 65)
		// and credentialId 3 the result is 47*7+68 = 397. If either key part is null the sum is
		// replaced by 0, giving 329.
		hash = 47 * hash + ((getCollectionId() != null && getCredentialId() != null) ? (getCollectionId().hashCode() + getCredentialId().hashCode()) : 0);
		
		return hash;
	}

}
