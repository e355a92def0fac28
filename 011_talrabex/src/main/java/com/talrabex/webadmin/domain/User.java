package com.talrabex.webadmin.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.validator.constraints.Email;
import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.NotBlank;

/**
 * Represents the data associated with a single user in a system.
 *
 */
@Entity
@Table(name = "USERS")
@XmlRootElement(name="user")
public class User {
	
	/** Unique identifier */
	private Integer id;

	/** Transient list of identifiers */
	private Integer[] ids;

	/** Credential identifier */
	private Integer credentialsId;
	
	/** The username */
	@Length(min=1, max=25)
	@NotBlank
	private String username;
	
	/** The password */
	protected String password;

	/** The first name of the user */
	@Length(min=0, max=25)
	private String firstName;
	
	/** The last name of the user */
	@Length(min=0, max=25)
	private String lastName;
	
	/** The email address of the user */
	@Email
	private String email;
	
	/** The default page size */
	private Integer defaultPageSize;
	
	/** The default thumbnail size */
	private Integer defaultThumbnailSize;
	
	/** The default group ID */
	private Integer defaultGroupId;
	
	/** The default presentation ID */
	private Integer defaultPresentationId;
	
	/** Flag that indicates to use the client's minimal view */
	private Boolean minimalClientSide;

	/** Flag that indicates whether user is enabled or not */
	private Boolean enabled;

    /** Flag that indicates whether this is to be authenticated via domain or not */
	private Boolean domainAuthenticationRequired;

	/** Whether helpful tips should be displayed */
	private String displayHelpfulTips;

	/** The type of authenticator used to authenticate this user */
	private String authenticatorType;

	/** A transient display name for the credential associated with the user */
	private String credentialDisplayName;

	/** Flag to determine whether a user is a super administrator or not */
	private Boolean superAdmin;

	@Id
	@GeneratedValue
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getCredentialsId() {
		return credentialsId;
	}

	public void setCredentialsId(Integer credentialsId) {
		this.credentialsId = credentialsId;
	}

	/**
	 * The username is validated as 1 to 25 characters and not blank, so whitespace-only names are
	 * rejected.
	 */
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * The field is protected, so subclasses can reach it without this getter.
	 */
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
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

	public Integer getDefaultPageSize() {
		return defaultPageSize;
	}

	public void setDefaultPageSize(Integer defaultPageSize) {
		this.defaultPageSize = defaultPageSize;
	}

	public Integer getDefaultThumbnailSize() { 
		return defaultThumbnailSize; 
	}

	public void setDefaultThumbnailSize(Integer defaultThumbnailSize) { 
		this.defaultThumbnailSize = defaultThumbnailSize; 
	}

	public Integer getDefaultGroupId() { 
		return defaultGroupId; 
	}

	public void setDefaultGroupId(Integer defaultGroupId) { 
		this.defaultGroupId = defaultGroupId; 
	}
	
	public Integer getDefaultPresentationId() { 
		return defaultPresentationId; 
	}

	public void setDefaultPresentationId(Integer defaultPresentationId) { 
		this.defaultPresentationId = defaultPresentationId; 
	}

	/**
	 * Boolean wrappers are null when unset, and unboxing a null in a condition throws
	 * NullPointerException.
	 */
	public Boolean getMinimalClientSide() { 
		return minimalClientSide; 
	}

	public void setMinimalClientSide(Boolean minimalClientSide) { 
		this.minimalClientSide = minimalClientSide; 
	}

	public Boolean getEnabled() { 
		return enabled; 
	}

	public void setEnabled(Boolean enabled) { 
		this.enabled = enabled; 
	}

	public Boolean getDomainAuthenticationRequired() { 
		return domainAuthenticationRequired; 
	}

	public void setDomainAuthenticationRequired(Boolean domainAuthenticationRequired) { 
		this.domainAuthenticationRequired = domainAuthenticationRequired; 
	}

	/**
	 * Kept as a String, not a Boolean, so it is stored and bound as text.
	 */
	public String getDisplayHelpfulTips() { 
		return displayHelpfulTips; 
	}

	public void setDisplayHelpfulTips(String displayHelpfulTips) { 
		this.displayHelpfulTips = displayHelpfulTips; 
	}

	public String getAuthenticatorType() { 
		return authenticatorType; 
	}

	public void setAuthenticatorType(String authenticatorType) { 
		this.authenticatorType = authenticatorType; 
	}

	@Transient
	@Column(updatable = false)
	public Integer [] getIds() {
		return ids;
	}

	public void setIds(Integer [] userIds) {
		this.ids = userIds;
	}

	/**
	 * Not persisted, so it is null on any user just loaded until it is set.
	 */
	@Transient
	@Column(updatable = false)
	public String getCredentialDisplayName() {
		return credentialDisplayName;
	}

	public void setCredentialDisplayName(String credentialDisplayName) {
		this.credentialDisplayName = credentialDisplayName;
	}

	public Boolean getSuperAdmin() {
		return superAdmin;
	}

	public void setSuperAdmin(Boolean superAdmin) {
		this.superAdmin = superAdmin;
	}
}
