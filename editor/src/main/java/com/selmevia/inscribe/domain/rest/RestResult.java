package com.selmevia.inscribe.domain.rest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** One result of the editor's REST services: the id of what was handled and its status. */
@XmlRootElement(name = "result")
@XmlAccessorType(XmlAccessType.FIELD)
public class RestResult {

    private String id;
    private String status;

    public RestResult() {
    }

    public RestResult(String id, String status) {
        this.id = id;
        this.status = status;
    }

    public String getId() { return id; }
    public String getStatus() { return status; }
}
