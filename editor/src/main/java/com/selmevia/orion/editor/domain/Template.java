package com.selmevia.orion.editor.domain;

import com.selmevia.orion.editor.support.BaseXMLDoc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * A record template: the entity tree of a schema (entities/entity[@name,@eType] holding
 * field[@name,@fType] and nested entities), with the lookups the editor makes on it. The entity
 * and field type enums moved here from Schema.
 */
public class Template extends BaseXMLDoc {

    public static enum entityType {Dependent, Independent, Category, Record, Schema, File, Media, Project, InscribeMedia, Templates};

    public enum fieldType {
        STRING, INTEGER, LOC, FLOAT, LONG, DATE, TEXT, HIDDEN, BOOLEAN;

        /**
         * valueOf sits outside any try. An unknown type name throws IllegalArgumentException and a
         * null name throws NullPointerException.
         */
        public static boolean validate(String type, String value) {
            return validate(fieldType.valueOf(type),value);
        }

        /**
         * isGreaterThan with base and comp swapped, so equal values do not count as less than, unless
         * isGreaterThan holds as given: TEXT and STRING, always greater, give false. For INTEGER,
         * base "5" with comp "5" gives false.
         */
        public static boolean isLessThan(fieldType type, String base, String comp) {
            return !isGreaterThan(type, base, comp) && isGreaterThan(type, comp, base);
        }

        /**
         * Returns true when comp is greater than base, not the other way round. DATE always gives
         * false, TEXT and STRING always give true, and any parse failure gives false.
         */
        public static boolean isGreaterThan(fieldType type, String base, String comp) {
            try {
                switch (type) {
                    case FLOAT:
                        float baseFloat = Float.parseFloat(base);
                        float compFloat = Float.parseFloat(comp);
                        // A float that is not greater is parsed again as an integer. So base "1.5"
                        // with comp "1.2" ends in a NumberFormatException and returns false.
                        if (compFloat > baseFloat) return true;
                        // falls through to the integer comparison
                    case INTEGER:
                        int baseInt = Integer.parseInt(base);
                        int compInt = Integer.parseInt(comp);
                        if (compInt > baseInt) return true;
                        return false;
                    case LONG:
                        long baseLong = Long.parseLong(base);
                        long compLong = Long.parseLong(comp);
                        if (compLong > baseLong) return true;
                        return false;
                    case DATE:
                        return false;
                    case TEXT:
                        return true;
                    case STRING:
                        return true;
                }
                return false;
            } catch (Exception ex) {
                return false;
            }

        }

        /**
         * A null value always passes. DATE, LOC and BOOLEAN fall to the default and are rejected
         * for any non-null value.
         */
        public static boolean validate(fieldType type, String value) {
            if (value == null) return true;

            try {
                switch (type) {
                    case INTEGER:
                        Integer.parseInt(value);
                        return true;
                    case FLOAT:
                        Float.parseFloat(value);
                        return true;
                    case LONG:
                        Long.parseLong(value);
                        return true;
                    case TEXT:
                        return true;
                    case STRING:
                        return true;
                    case HIDDEN:
                        return true;
                    default:
                        return false;
                }
            } catch (Exception ex) {
                return false;
            }

        }

        /**
         * Returns the parsed Integer, Float or Long when it can. If parsing fails, the original
         * string is returned rather than null, so callers may get either type.
         */
        public static Object getValueObject(fieldType type, String value) {
            if (value == null) return null;

            try {
                switch (type) {
                    case INTEGER:
                        return Integer.parseInt(value.toString());
                    case FLOAT:
                        return Float.parseFloat(value);
                    case LONG:
                        return Long.parseLong(value);
                    case DATE:
                        return value;
                    case LOC:
                        return value;
                    default:
                        return value;
                }
            } catch (Exception ex) {
                return value;
            }

        }

    }

    /** The kinds of input box a field is edited in (the template's text_box_type). */
    public enum textBoxType {
        SINGLE, MULTI, AUTOCOMPLETE, DATE, HIDDEN, CHECKBOX, SELECT;

        public String getTextBoxType() {
            return toString().toLowerCase();
        }
    }

    /** Sorting helpers for the field maps shown on the screens. */
    public static class MapUtil {
        public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map) {
            List<Map.Entry<K, V>> list = new LinkedList<Map.Entry<K, V>>(map.entrySet());
            Collections.sort(list, new Comparator<Map.Entry<K, V>>() {
                public int compare(Map.Entry<K, V> a, Map.Entry<K, V> b) {
                    if (a.getValue() == null) return b.getValue() == null ? 0 : -1;
                    if (b.getValue() == null) return 1;
                    return a.getValue().compareTo(b.getValue());
                }
            });
            Map<K, V> result = new LinkedHashMap<K, V>();
            for (Map.Entry<K, V> entry : list) {
                result.put(entry.getKey(), entry.getValue());
            }
            return result;
        }
    }

    /** field name -> display name */
    public Map<String, String> fieldNames = new LinkedHashMap<String, String>();
    /** entity name -> display name */
    public Map<String, String> entityNames = new LinkedHashMap<String, String>();
    public Entity primaryEntity = null;

    private String name;
    private final Map<String, Field> fields = new LinkedHashMap<String, Field>();
    private final Map<String, Entity> entities = new HashMap<String, Entity>();
    private final Map<String, entityType> entityTypes = new HashMap<String, entityType>();

    public Template(Document doc) {
        this(doc, null);
    }

    public Template(Document doc, String name) {
        this.xmlDoc = doc;
        this.name = name;
        Node first = doc.selectSingleNode("//descendant-or-self::entities/entity");
        if (first != null) {
            primaryEntity = readEntity((Element) first, null);
        }
    }

    private Entity readEntity(Element el, String parent) {
        Entity entity = new Entity();
        String entityName = el.attributeValue("name");
        entity.setName(entityName);
        entity.setParent(parent);
        entity.setType(el.attributeValue("eType"));
        entity.setDisplay(StringUtils.defaultIfEmpty(el.elementText("display_name"), entityName));
        entityNames.put(entityName, entity.getDisplay());
        entities.put(entityName, entity);
        entityType type = null;
        if (StringUtils.isNotBlank(el.attributeValue("eType"))) {
            type = entityType.valueOf(el.attributeValue("eType").trim());
        } else if (parent == null) {
            type = entityType.Record;
        } else {
            type = entityType.Dependent;
        }
        entityTypes.put(entityName, type);
        for (Element child : el.elements()) {
            if ("field".equals(child.getName())) {
                Field field = new Field(entityName, child);
                fields.put(field.getName(), field);
                fieldNames.put(field.getName(), field.getDisplay());
                entity.addSubField(field);
            } else if ("entity".equals(child.getName())) {
                entity.addSubField(readEntity(child, entityName));
            }
        }
        return entity;
    }

    /** Turns a display name into the name used in the XML and the index: letters, digits and '_'. */
    public static String cleanName(String name) {
        if (name == null) return null;
        return name.trim().replaceAll("[^A-Za-z0-9_]", "_");
    }

    public String getName() {
        return name;
    }

    public String getPrimaryEntityName() {
        return primaryEntity == null ? null : primaryEntity.getName();
    }

    public Entity getPrimaryEntity() {
        return primaryEntity;
    }

    /** The entity that holds the field, or null if the template has no such field. */
    public String getEntityName(String field) {
        Field f = fields.get(field);
        return f == null ? null : f.getEntityName();
    }

    public String getParentEntityName(String entity) {
        Entity e = entities.get(entity);
        return e == null ? null : e.getParent();
    }

    /** The type of the named entity, or null if the template has no such entity. */
    public entityType getEntityType(String entity) {
        return entity == null ? null : entityTypes.get(entity);
    }

    /** The named entity when it is an authority (Independent) entity, else null. */
    public Entity getAuthorityEntity(String entity) {
        return getEntityType(entity) == entityType.Independent ? entities.get(entity) : null;
    }

    public String getEntityDisplayName(String entity) {
        return entityNames.get(entity);
    }

    public String getDisplayName(String field) {
        return fieldNames.get(field);
    }

    public Field getField(String field) {
        return fields.get(field);
    }

    public Collection<String> getFieldList() {
        return new ArrayList<String>(fields.keySet());
    }

    public Map<String, String> getFieldDisplayMap() {
        return new LinkedHashMap<String, String>(fieldNames);
    }

    /** The type of the named field, or null if the template has no such field. */
    public fieldType getFieldType(String field) {
        Field f = fields.get(field);
        return f == null ? null : f.getFieldType();
    }

    public Iterable<String> getRequiredFields() {
        List<String> required = new ArrayList<String>();
        for (Field f : fields.values()) {
            if (f.isRequired()) required.add(f.getName());
        }
        return required;
    }

    /** The field marked is_title, else the first field of the primary entity. */
    public String getTitleFieldName() {
        for (Field f : fields.values()) {
            if (f.isIsTitle()) return f.getName();
        }
        if (primaryEntity != null && primaryEntity.hasChildren()) {
            for (Object child : primaryEntity.getSubFields()) {
                if (child instanceof Field) return ((Field) child).getName();
            }
        }
        return null;
    }

    /**
     * An entity may go where the template puts it: below the entity the pointer stands on, or, on
     * the entity list of a record (no name), any entity of the template.
     */
    public boolean canAddEntity(String entity, Element pointer) {
        String clean = cleanName(entity);
        if (!entities.containsKey(clean)) return false;
        String at = pointer == null ? null : pointer.attributeValue("name");
        if (at == null) return true;
        return at.equals(getParentEntityName(clean));
    }

    /** A field may go into the entity that holds it in the template. */
    public boolean canAddField(String field, Element pointer) {
        String entity = getEntityName(field);
        if (entity == null) return false;
        String at = pointer == null ? null : pointer.attributeValue("name");
        return at == null ? entity.equals(getPrimaryEntityName()) : entity.equals(at);
    }
}
