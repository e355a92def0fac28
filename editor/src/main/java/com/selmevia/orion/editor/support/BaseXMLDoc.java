package com.selmevia.orion.editor.support;

import com.selmevia.insight.core.domain.User;

import java.io.IOException;
import java.io.StringWriter;

import net.sf.json.xml.XMLSerializer;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * The base of the XML documents the editor keeps in its repository (records, media, schemas,
 * categories, projects, templates): the document, its printing, and the meta, status, commit and
 * batch elements on its root.
 */
public abstract class BaseXMLDoc {

    /** The forms a document is served in (the extension of a request path). */
    public enum types { xml, json, html, csv }

    public static final String META = "meta";
    public static final String CREATED_BY = "createdBy";
    public static final String CREATED_DATE = "createdDate";
    public static final String LAST_MODIFIED_BY = "lastModifiedBy";
    public static final String LAST_MODIFIED_DATE = "lastModifiedDate";
    public static final String LAST_ACTION = "lastAction";

    protected Document xmlDoc;

    public Document getDocument() {
        return xmlDoc;
    }

    public String toXML() {
        return xmlDoc == null ? null : xmlDoc.asXML();
    }

    public String toJSON() {
        return new XMLSerializer().read(toXML()).toString();
    }

    public static String prettyPrintXML(Document doc) {
        return write(doc, OutputFormat.createPrettyPrint());
    }

    public static String printXML(Document doc) {
        return write(doc, OutputFormat.createCompactFormat());
    }

    private static String write(Document doc, OutputFormat format) {
        StringWriter out = new StringWriter();
        format.setEncoding("UTF-8");
        try {
            XMLWriter writer = new XMLWriter(out, format);
            writer.write(doc);
            writer.close();
        } catch (IOException e) {
            // a StringWriter does not fail
            throw new IllegalStateException(e);
        }
        return out.toString();
    }

    /** Drops the characters XML 1.0 does not allow. */
    public static String escapeInvalidXMLCharacters(String text) {
        if (text == null) return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD)
                    || Character.isSurrogate(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Escapes the markup characters of a text that goes into an element as it is. */
    public static String escapeInvalidXMLMarkupCharacters(String text) {
        if (text == null) return null;
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Writes who created (once) and who last changed the document, when, and with which action. */
    public void setMetaInfo(User user, String action) {
        Element root = xmlDoc.getRootElement();
        Element meta = root.element(META);
        if (meta == null) meta = root.addElement(META);
        String who = user == null ? "" : String.valueOf(user.getId());
        String now = CollectionTools.formatDate();
        if (meta.element(CREATED_BY) == null) {
            meta.addElement(CREATED_BY).setText(who);
            if (meta.element(CREATED_DATE) == null) meta.addElement(CREATED_DATE).setText(now);
        }
        setText(meta, LAST_MODIFIED_BY, who);
        setText(meta, LAST_MODIFIED_DATE, now);
        setText(meta, LAST_ACTION, action == null ? "" : action);
    }

    private static void setText(Element parent, String name, String text) {
        Element el = parent.element(name);
        if (el == null) el = parent.addElement(name);
        el.setText(text);
    }

    private String metaText(String name) {
        Element meta = xmlDoc.getRootElement().element(META);
        return meta == null ? null : meta.elementText(name);
    }

    public String getCreatedBy() {
        return metaText(CREATED_BY);
    }

    public String getlastModifiedBy() {
        return metaText(LAST_MODIFIED_BY);
    }

    public String getStatus() {
        return xmlDoc.getRootElement().elementText("status");
    }

    public void setStatus(String status) {
        setText(xmlDoc.getRootElement(), "status", status);
    }

    public String getCommit() {
        return xmlDoc.getRootElement().elementText("commit");
    }

    /** The batch the document came in with, or null. */
    public String getBatchId() {
        return xmlDoc.getRootElement().elementText("batchId");
    }
}
