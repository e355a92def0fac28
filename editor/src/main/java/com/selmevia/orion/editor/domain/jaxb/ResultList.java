/*
 * JAXB root wrapper that carries result lines as a list of String, bound through its field.
 */
package com.selmevia.orion.editor.domain.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** XML wrapper of a list of String (result lines). */
@XmlRootElement(name = "resultList")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResultList {

    /**
     * Empty until set. Each string becomes one element named after this field, so renaming the
     * field changes the XML.
     */
    private List<String> results = new ArrayList<String>();

    public ResultList() {
    }

    /**
     * Keeps a reference to the given list rather than a copy.
     */
    public ResultList(List<String> results) {
        this.results = results;
    }

    public List<String> getResults() {
        return results;
    }

    public void setResults(List<String> results) {
        this.results = results;
    }
}
