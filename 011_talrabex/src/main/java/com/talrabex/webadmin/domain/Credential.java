/*
 * JPA entity for a credential stored in the CREDENTIALS table: its name, description, four
 * permission flags and a list of accepted upload file extensions. The mapping annotations sit on
 * the getters, so persistence follows the getter/setter pairs, while the validation constraints
 * sit on the fields. The name-only constructor fills every other mapped field with a default,
 * whereas the id-only constructor sets just the key and leaves the rest null.
 */
package com.talrabex.webadmin.domain;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.NotBlank;

@Entity
@Table(name="CREDENTIALS")
public class Credential {

    private Integer id;
    /**
     * Must be non-blank for validation to pass; the no-argument and id-only constructors leave it
     * null.
     */
    @NotBlank
    private String name;
    private String description;
    private Boolean exportAllowed;
    private Boolean useAsDefault;
    private Boolean publicContentAllowed;
    private Boolean uploadAllowed;
    /**
     * Bean Validation caps this at 255 characters; the 33-character default set by the name
     * constructor fits well inside.
     */
    @Length(min=0, max=255)
    private String supportedUploadFormats;
    private List<CredentialRole> credentialRoles = new ArrayList<CredentialRole>();

    @Transient
    public List<CredentialRole> getCredentialRoles() {
        return credentialRoles;
    }

    public void setCredentialRoles(List<CredentialRole> credentialRoles) {
        this.credentialRoles = credentialRoles;
    }

    @Id
    @GeneratedValue
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * No-argument constructor for JPA, which needs one to build instances when loading rows.
     */
    public Credential() {
    }

    public Credential(String name) {
        this.name = name;
        this.description = "";
        this.exportAllowed = false;
        this.useAsDefault = false;
        this.publicContentAllowed = false;
        this.uploadAllowed = false;
        this.supportedUploadFormats = "pdf;jpg;png;gif;tiff;tif;bmp;jpeg";
    }

    public Credential(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getExportAllowed() {
        return exportAllowed;
    }

    public void setExportAllowed(Boolean exportAllowed) {
        this.exportAllowed = exportAllowed;
    }

    public Boolean getUseAsDefault() {
        return useAsDefault;
    }

    public void setUseAsDefault(Boolean useAsDefault) {
        this.useAsDefault = useAsDefault;
    }

    public Boolean getPublicContentAllowed() {
        return publicContentAllowed;
    }

    public void setPublicContentAllowed(Boolean publicContentAllowed) {
        this.publicContentAllowed = publicContentAllowed;
    }

    public Boolean getUploadAllowed() {
        return uploadAllowed;
    }

    public void setUploadAllowed(Boolean uploadAllowed) {
        this.uploadAllowed = uploadAllowed;
    }

    public String getSupportedUploadFormats() {
        return supportedUploadFormats;
    }

    public void setSupportedUploadFormats(String supportedUploadFormats) {
        this.supportedUploadFormats = supportedUploadFormats;
    }

}
