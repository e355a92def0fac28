package com.selmevia.inscribe.domain.jaxb;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** XML form of a map of strings (e.g. field name to display name, record id to media id). */
@XmlRootElement(name = "stringMap")
@XmlAccessorType(XmlAccessType.FIELD)
public class StringMap {

    private LinkedHashMap<String, String> fieldMap = new LinkedHashMap<String, String>();

    public StringMap() {
    }

    public StringMap(Map<String, String> fieldMap) {
        this.fieldMap = new LinkedHashMap<String, String>(fieldMap);
    }

    public Map<String, String> getFieldMap() {
        return fieldMap;
    }
}
