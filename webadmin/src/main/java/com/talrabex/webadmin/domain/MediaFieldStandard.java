/*
 * A persisted row of MEDIAFIELDSTANDARDS holding only a generated integer id.
 */
package com.talrabex.webadmin.domain;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "MEDIAFIELDSTANDARDS")
public class MediaFieldStandard implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;

    /**
     * Null until the database generates it on insert.
     */
    @Id
    @GeneratedValue
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
