package com.selmevia.inscribe.domain;

import java.io.Serializable;

/** A search a user saved under a name: its query is run again when the filter is chosen. */
public class Filter implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private int userId;
    private String name;
    private String query;

    public Filter() {
    }

    public Filter(int id, int userId, String name, String query) {
        this.id = id;
        this.userId = userId;
        this.name = name;
        this.query = query;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getQuery() { return query; }
    public void setQuery(String query) { this.query = query; }
}
