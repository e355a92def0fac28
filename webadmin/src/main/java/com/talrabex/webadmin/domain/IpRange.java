/*
 * A persisted client address range tied through credentialsId to one credential. It also carries
 * an optional location, an optional description and two Boolean options.
 */
package com.talrabex.webadmin.domain;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.validator.constraints.NotBlank;

/**
 * A range of client IP addresses whose requests get the given credential.
 */
@Entity
@Table(name = "IPRANGES")
public class IpRange {

    /**
     * Generated on insert; null until the row is saved.
     */
    private Integer id;
    /**
     * Id of the credential row the range grants; the test inserts ranges with only this and the
     * two bounds.
     */
    private Integer credentialsId;
    private String location;
    private String description;
    @NotBlank
    private String startIp;
    @NotBlank
    private String endIp;
    /**
     * Boolean objects, so a stored row may hold null, which is not false for a caller that
     * unboxes.
     */
    private Boolean setAsDefault;
    private Boolean minimalClientSide;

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

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStartIp() {
        return startIp;
    }

    public void setStartIp(String startIp) {
        this.startIp = startIp;
    }

    public String getEndIp() {
        return endIp;
    }

    public void setEndIp(String endIp) {
        this.endIp = endIp;
    }

    public Boolean getSetAsDefault() {
        return setAsDefault;
    }

    public void setSetAsDefault(Boolean setAsDefault) {
        this.setAsDefault = setAsDefault;
    }

    public Boolean getMinimalClientSide() {
        return minimalClientSide;
    }

    public void setMinimalClientSide(Boolean minimalClientSide) {
        this.minimalClientSide = minimalClientSide;
    }
}
