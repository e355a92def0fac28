/*
 * A persisted event with a generated id, a title and a date.
 */
package com.talrabex.webadmin.domain;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * An event with a title and a date, stored by EventManager.
 */
@Entity
@Table(name = "EVENTS")
public class Event {

    private Long id;
    private String title;
    private Date date;

    public Event() {
    }

    /**
     * Null on a new event until the database generates it on insert.
     */
    @Id
    @GeneratedValue
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Stored with both date and time in the EVENT_DATE column rather than in a column named after
     * the property.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "EVENT_DATE")
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
