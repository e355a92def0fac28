/*
 * Wraps a plain list of String in one JAXB root element, bound by field access.
 */
package com.selmevia.orion.editor.domain.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** XML wrapper of a list of String (plain strings). */
@XmlRootElement(name = "stringList")
@XmlAccessorType(XmlAccessType.FIELD)
public class StringList {

    /**
     * Empty by default, so a fresh wrapper holds no strings rather than null. Each entry is
     * written as an element named after this field.
     */
    private List<String> strings = new ArrayList<String>();

    public StringList() {
    }

    /**
     * Stores the caller's list by reference.
     */
    public StringList(List<String> strings) {
        this.strings = strings;
    }

    public List<String> getStrings() {
        return strings;
    }

    public void setStrings(List<String> strings) {
        this.strings = strings;
    }
}
