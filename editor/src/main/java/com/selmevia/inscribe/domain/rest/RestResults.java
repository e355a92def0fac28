/*
 * Collects RestResult items that JAXB writes under one root element, results.
 */
package com.selmevia.inscribe.domain.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** A list of {@link RestResult}s. */
@XmlRootElement(name = "results")
@XmlAccessorType(XmlAccessType.FIELD)
public class RestResults {

    /**
     * Each list item is written as its own result element, with no wrapping element. getResults
     * returns the live list, so callers fill it by adding to it.
     */
    @XmlElement(name = "result")
    private List<RestResult> results = new ArrayList<RestResult>();

    public List<RestResult> getResults() { return results; }
}
