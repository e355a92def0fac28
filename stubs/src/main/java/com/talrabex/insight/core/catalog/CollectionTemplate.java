package com.talrabex.insight.core.catalog;

import com.talrabex.insight.core.catalog.iface.BaseTemplate;
import com.talrabex.insight.core.util.XMLWriter;
import com.talrabex.insight.server.Field;
import com.talrabex.insight.server.inscribe.EntityField;
import com.talrabex.insight.server.inscribe.EntityType;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.List;

/* Stand-in: legacy client/server API class of the collection and user servers (see README, stand-ins). */
/**
 * A collection's template as the collection server builds it: the preview (thumbnail) fields, the
 * entity types and the fields of the primary type, in the template XML:
 * template &gt; thumb_fields &gt; fieldN @ref; entities &gt; entity (name, is_primary) and
 * field @id (name, display_name, display_order, field_type, sort_option, standard_name).
 */
public class CollectionTemplate implements BaseTemplate, Serializable {
    public static final long serialVersionUID = 1L;
    protected List<EntityType> entityTypes;
    protected List<EntityField> fields;
    protected List<Integer> thumbFieldIds;

    public CollectionTemplate(List<EntityType> entityTypes, List<EntityField> fields, List<Integer> thumbFieldIds) {
        this.entityTypes = entityTypes;
        this.fields = fields;
        this.thumbFieldIds = thumbFieldIds;
    }

    public XMLWriter toXML(PrintWriter writer) {
        XMLWriter xml = new XMLWriter(writer);
        xml.line(0, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        xml.line(0, "<template>");
        xml.line(1, "<thumb_fields>");
        for (int i = 0; i < thumbFieldIds.size(); i++) {
            xml.line(2, "<field" + (i + 1) + " ref=\"" + thumbFieldIds.get(i) + "\"/>");
        }
        xml.line(1, "</thumb_fields>");
        xml.line(1, "<entities>");
        for (EntityType type : entityTypes) {
            xml.line(2, "<entity>").element(3, "name", type.getName()).element(3, "is_primary", type.isPrimary()).line(2, "</entity>");
        }
        for (EntityField ef : fields) {
            Field f = ef.getField();
            xml.line(2, "<field id=\"" + f.getFieldID() + "\">");
            xml.element(3, "name", f.getFieldName()).element(3, "display_name", f.getFieldName());
            xml.element(3, "display_order", ef.getOrder());
            xml.element(3, "field_type", f.getFieldType() == Field.TYPE_DATE ? "TYPE_DATE" : "TYPE_TEXT");
            xml.element(3, "sort_option", f.isSortable());
            if (f.getStandardName() != null) {
                xml.element(3, "standard_name", f.getStandardName());
            }
            xml.line(2, "</field>");
        }
        xml.line(1, "</entities>");
        xml.line(0, "</template>");
        return xml;
    }
}
