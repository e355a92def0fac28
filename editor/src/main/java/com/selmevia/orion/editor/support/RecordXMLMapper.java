package com.selmevia.orion.editor.support;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Maps the XML of a stored record entity to the XML the editor hands to outside services: the
 * entity's type, its fields with their values, and its nested entities.
 */
public class RecordXMLMapper {

    /** Returns the API form of the entity element, or null for null. */
    public static Element convertToApiXml(Element entity) {
        if (entity == null) {
            return null;
        }
        Element api = DocumentHelper.createElement("entity");
        if (entity.attributeValue("type") != null) {
            api.addAttribute("type", entity.attributeValue("type"));
        }
        for (Element child : entity.elements()) {
            if ("entity".equals(child.getName())) {
                api.add(convertToApiXml(child));
            } else if ("field".equals(child.getName()) && child.attributeValue("name") != null) {
                Element field = api.addElement("field").addAttribute("name", child.attributeValue("name"));
                for (Element value : child.elements("value")) {
                    field.addElement("value").setText(value.getText());
                }
            }
        }
        return api;
    }
}
