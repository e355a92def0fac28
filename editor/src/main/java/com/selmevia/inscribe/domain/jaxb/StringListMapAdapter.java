/*
 * Converts a map from field name to value for JAXB, in both directions. marshal turns each entry
 * into a Field whose values are the entry's strings, and unmarshal builds the map back from those
 * Fields. The two directions are not exact inverses: a field with exactly one value comes back as
 * a String, and any other field comes back as a List.
 */
package com.selmevia.inscribe.domain.jaxb;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Writes a map of field name to value, where a value is one string or a list of strings, as
 * &lt;field name="..."&gt;&lt;value&gt;...&lt;/value&gt;...&lt;/field&gt; elements; a field with one value reads back as a string.
 */
public class StringListMapAdapter extends XmlAdapter<StringListMapAdapter.Fields, Map<String, Object>> {

    /**
     * Public fields let JAXB bind without getters. Each Field becomes one field element.
     */
    public static class Fields {
        @XmlElement(name = "field")
        public List<Field> fields = new ArrayList<Field>();
    }

    /**
     * Each value becomes one value element. A field with no values is written with no value
     * children.
     */
    public static class Field {
        @XmlAttribute(name = "name")
        public String name;
        @XmlElement(name = "value")
        public List<String> values = new ArrayList<String>();
    }

    @Override
    public Fields marshal(Map<String, Object> map) {
        // A null map gives null, which JAXB treats as an element that is left out.
        if (map == null) {
            return null;
        }
        Fields fields = new Fields();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Field field = new Field();
            field.name = e.getKey();
            // Every element of any Collection is turned into text with String.valueOf, so a null
            // element becomes the text "null". Only Collection values are spread out this way, so
            // an array value would go through the single-value branch below.
            if (e.getValue() instanceof java.util.Collection) {
                for (Object v : (java.util.Collection<?>) e.getValue()) {
                    field.values.add(String.valueOf(v));
                }
            } else if (e.getValue() != null) {
                field.values.add(String.valueOf(e.getValue()));
            }
            fields.fields.add(field);
        }
        return fields;
    }

    @Override
    public Map<String, Object> unmarshal(Fields fields) {
        if (fields == null) {
            return null;
        }
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (Field field : fields.fields) {
            // One value gives a String, and zero or several values give the list. For example,
            // ["a"] reads back as "a", ["a","b"] as a list, and an empty field as an empty list.
            // LinkedHashMap keeps the document's order, and for a repeated name the later field
            // replaces the earlier one.
            map.put(field.name, field.values.size() == 1 ? field.values.get(0) : field.values);
        }
        return map;
    }
}
