/*
 * JPA entity for the EXTENDEDCOLLECTIONPROPERTIES table, keyed by collectionId and holding
 * per-collection presentation data such as introduction text, graphic URLs and a default group id.
 * Theme, sort order and collection name have @Transient getters. They live only on the object and
 * must be filled by the caller rather than loaded from the row.
 */
package com.talrabex.webadmin.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "EXTENDEDCOLLECTIONPROPERTIES")
public class ExtendedCollectionProperties {

	private String collectionId;
	private Integer defaultGroupId;
	
	@Length(min = 0, max = 2000)
	private String introductionText;
	private String homeGraphicUrl;
	private String headerGraphicUrl;
	private String theme;
	private Integer sortOrder;
	private String collectionName;
	/**
	 * Boxed, so it stays null until set; no constructor here gives it a default.
	 */
	private Boolean useAsDefault;
	

	@Id
	public String getCollectionId() {
		return collectionId;
	}


	public void setCollectionId(String collectionId) {
		this.collectionId = collectionId;
	}


	public Integer getDefaultGroupId() {
		return defaultGroupId;
	}


	public void setDefaultGroupId(Integer defaultGroupId) {
		this.defaultGroupId = defaultGroupId;
	}


	public String getIntroductionText() {
		return introductionText;
	}


	public void setIntroductionText(String introductionText) {
		this.introductionText = introductionText;
	}


	public String getHomeGraphicUrl() {
		return homeGraphicUrl;
	}


	public void setHomeGraphicUrl(String homeGraphicUrl) {
		this.homeGraphicUrl = homeGraphicUrl;
	}


	public String getHeaderGraphicUrl() {
		return headerGraphicUrl;
	}


	public void setHeaderGraphicUrl(String headerGraphicUrl) {
		this.headerGraphicUrl = headerGraphicUrl;
	}


	@Transient
	@Column(updatable = false)
	public String getTheme() {
		return theme;
	}


	public void setTheme(String theme) {
		this.theme = theme;
	}

	
	public Boolean getUseAsDefault() {
		return useAsDefault;
	}


	public void setUseAsDefault(Boolean useAsDefault) {
		this.useAsDefault = useAsDefault;
	}


	@Transient
	@Column(updatable = false)
	public Integer getSortOrder() {
		return sortOrder;
	}


	public void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
	}


	@Transient
	@Column(updatable = false)
	public String getCollectionName() {
		return collectionName;
	}


	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}

}
