/*
 * A persisted configuration attribute and its value, keyed by the attribute name.
 */
package com.talrabex.webadmin.domain;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.validator.constraints.NotBlank;

/**
 * One attribute/value pair of the program's configuration (e.g. lunaServerAddress).
 */
@Entity
@Table(name = "APPLICATIONCONFIGURATION")
public class ApplicationConfiguration {

    @NotBlank
    private String attribute;
    private String attributeValue;

    @Id
    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public String getAttributeValue() {
        return attributeValue;
    }

    public void setAttributeValue(String attributeValue) {
        this.attributeValue = attributeValue;
    }
}
