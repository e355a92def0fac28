/*
 * Keeps one media item as a dom4j XML document (the inherited xmlDoc) and reads or edits that tree
 * in place. The Media constructor lays out the root: ids, lps directory, file name, type, one
 * mediaInfo per resolution and status; later calls add owner, access flags, metadata, user fields,
 * reference media data, an image analysis and supplemental file entries. User fields are field
 * elements, each with a name attribute and value children, under mediaFieldList. The ePointer
 * field caches that list and is refreshed by each field lookup, so the removeField methods work on
 * whatever list the last lookup, constructor or updateField left. URLs come back with an SPS key
 * between "~" marks for fillSpsInUrl to resolve, and the JSON methods build net.sf.json objects,
 * parsed into Gson where Gson is returned.
 */
package com.selmevia.orion.editor.domain;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.Sps;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.orion.editor.support.BaseXMLDoc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.json.JSON;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.insight.core.domain.User;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Wraps the XML document of a single media item.
 */
public class MediaVo extends BaseXMLDoc {
    /**
     * Element and attribute names of the media XML; the private ones are only read inside this
     * class.
     */
    private static final String MEDIA = "media";
    private static final String MEDIAID = "mediaId";
    private static final String MEDIAINFO = "mediaInfo";
    public static final String FILENAME = "fileName";
    private static final String LPSDIR = "lpsDir";
    private static final String MEDIATYPE = "mediaType";
    private static final String MEDIAFORMAT = "mediaFormat";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String RESOLUTIONSIZE = "resolutionSize";
    public static final String URLSIZE0 = "urlSize0";
    public static final String URLSIZE1 = "urlSize1";
    public static final String URLSIZE2 = "urlSize2";
    public static final String DESCRIPTION = "description";
    public static final String TITLE = "title";
    public static final String COPYRIGHT = "copyright";
    public static final String METADATA = "mediaMetadata";
    public static final String METADATASUMMARY = "mediaMetadataSummary";
    public static final String MEDIASOURCE = "mediaSource";
    public static final String MEDIAFIELDLIST = "mediaFieldList";
    public static final String ORIGINAL_MEDIAID = "originalMediaId";
    public static final String IS_PUBLIC = "isPublic";
    public static final String PUBLIC_READ = "read";
    public static final String PUBLIC_EDIT = "edit";
    public static final String PUBLIC_DELETE = "delete";
    /**
     * Prefix that getSolrInternalFieldName puts in front of a user field name; cleanMediaFieldName
     * strips the same six characters as a literal.
     */
    public static final String MEDIA_FIELD_PREFIX = "field_";
    /** The media whose image stands for this one (a custom thumbnail). */
    public static final String REFERENCE_MEDIAID = "referenceMediaId";
    /** Set on a media whose image stands for another one. */
    public static final String IS_REFERENCED = "isReferenced";
    /** The attribute of a field that says where its value came from (e.g. "ai"). */
    public static final String FIELD_SOURCE = "source";
    /** The media type of a book. */
    public static final int BOOK_MEDIA_TYPE = 7;
    /** The sizes of the reference media, copied in when it is linked. */
    public static final String REFERENCE_MEDIA_INFO = "referenceMediaInfo";
    /**
     * Element holding one supplMedia child per supplemental file; addSupplMedia creates it on
     * first use.
     */
    public static final String SUPPL_MEDIA_LIST = "supplMediaList";

    /**
     * The mediaFieldList element, or null when the document has none; getFieldElement resets it on
     * every lookup and updateField sets it when it creates the list.
     */
    private Element ePointer = null;
    /**
     * Root element names listed as ignored for comparison: resolution info, ids, lps directory,
     * file name and status; being public, static and mutable, other code can change this list for
     * every instance.
     */
    public static List<String> ignoreElementsForComparion = new ArrayList<String>();
    static {
        ignoreElementsForComparion.add(MEDIAINFO);
        ignoreElementsForComparion.add(MEDIAID);
        ignoreElementsForComparion.add("batchId");
        ignoreElementsForComparion.add(LPSDIR);
        ignoreElementsForComparion.add(FILENAME);
        ignoreElementsForComparion.add("status");
    }

    /**
     * Index field constants whose toString gives the XML element name rather than the constant
     * name, e.g. MEDIA_TYPE gives "mediaType" and URLSIZE0 gives "urlSize0".
     */
    public enum INDEX_FIELD {
        MEDIA_TYPE, URLSIZE0, URLSIZE1, URLSIZE2, FILENAME, IS_PUBLIC, IS_REFERENCED;
        @Override
        public String toString() {
            switch (this) {
            case URLSIZE0:
                return MediaVo.URLSIZE0;
            case URLSIZE1:
                return MediaVo.URLSIZE1;
            case URLSIZE2:
                return MediaVo.URLSIZE2;
            case FILENAME:
                return MediaVo.FILENAME;
            case IS_PUBLIC:
                return MediaVo.IS_PUBLIC;
            case MEDIA_TYPE:
                return MEDIATYPE;
            case IS_REFERENCED:
                return MediaVo.IS_REFERENCED;
            default:
                return null;
            }
        }

        /**
         * True only for the element names returned by toString; null or empty gives false.
         */
        public static boolean isIndexField(String field) {
            try {
                // Compares against the same seven names that toString returns; equals is
                // case-sensitive, so "FileName" gives false while "fileName" gives true.
                return (StringUtils.isNotEmpty(field) && (field.equals(MediaVo.URLSIZE0) || field.equals(MediaVo.URLSIZE1) || field.equals(MediaVo.URLSIZE2)
                        || field.equals(MediaVo.FILENAME) || field.equals(MediaVo.IS_PUBLIC) || field.equals(MEDIATYPE) || field.equals(MediaVo.IS_REFERENCED)));
            } catch (Exception ex) {
                return false;
            }
        }
    }

    /**
     * Marks the start and end of the SPS key at the front of URLs built by getUrlSize;
     * fillSpsInUrl and extractSpsKeyInUrl look for it only at position 0.
     */
    private static final String SPSDELIMITER = "~";

    /**
     * Media id given to a constructor; getId and the JSON methods return it, and it is never read
     * back from the XML.
     */
    private String id;

    /**
     * Builds a new document from a Media. The root children come in this order: mediaId, batchId,
     * lpsDir, fileName, mediaType, one mediaInfo per image file, status, commit "false", then an
     * empty mediaFieldList. The order matters: several getters use "//self::" XPath and take the
     * first match in document order, so the root fileName and lpsDir must come before the ones
     * nested in mediaInfo or referenceMediaInfo.
     */
    public MediaVo(Media media) {
        // build the media XML with an empty field list
        id = String.valueOf(media.getMediaId());
        xmlDoc = DocumentHelper.createDocument();
        xmlDoc.addElement(MEDIA);
        Element root = xmlDoc.getRootElement();
        root.addElement(MEDIAID).setText(String.valueOf(media.getMediaId()));
        root.addElement("batchId").setText(String.valueOf(media.getBatchId()));
        // lpsDir is the directory that getUrlSize puts between the SPS key and the file name.
        root.addElement(LPSDIR).setText(media.getLps().getLpsValue());
        root.addElement(FILENAME).setText(media.getFileName());
        root.addElement(MEDIATYPE).setText(String.valueOf(media.getType()));
        for (ImageResFile eachResolution : media.getImageFiles()) {
            Element eachResInfo = root.addElement(MEDIAINFO);
            // Each resolution repeats a fileName child, which replaceValue("fileName", ...) would
            // also rewrite.
            eachResInfo.addElement(FILENAME).setText(eachResolution.getResFileName());
            eachResInfo.addElement(RESOLUTIONSIZE).setText(String.valueOf(eachResolution.getResolutionSize()));
            eachResInfo.addElement(MEDIAFORMAT).setText(String.valueOf(eachResolution.getFormat()));
            eachResInfo.addElement(WIDTH).setText(String.valueOf(eachResolution.getWidth()));
            eachResInfo.addElement(HEIGHT).setText(String.valueOf(eachResolution.getHeight()));
        }
        root.addElement("status").setText(String.valueOf(media.getStatus()));
        root.addElement("commit").setText(Boolean.FALSE.toString());
        // The document name is the media id; ePointer is set to the new empty field list so fields
        // can be added without a lookup first.
        xmlDoc.setName(String.valueOf(media.getMediaId()));
        ePointer = root.addElement(MEDIAFIELDLIST);
    }

    /**
     * Wraps an existing document without checking it; ePointer is null when the root has no
     * mediaFieldList, and the id comes from the argument, not from the XML.
     */
    public MediaVo(String mediaId, Document mediaXml) {
        id = mediaId;
        xmlDoc = mediaXml;
        ePointer = xmlDoc.getRootElement().element(MEDIAFIELDLIST);

    }

    /**
     * Keeps a single owner element on the root, creating it on first use and overwriting its text
     * after that.
     */
    public void setOwner(int ownerId) {
        Element ownerElement = xmlDoc.getRootElement().element("owner");
        if (ownerElement == null) {
            // add new element
            ownerElement = xmlDoc.getRootElement().addElement("owner");
        }
        // replace old element
        ownerElement.setText(String.valueOf(ownerId));
    }

    /**
     * Trimmed owner text, or null when no owner was ever set.
     */
    public String getOwner() {
        Element ownerElement = xmlDoc.getRootElement().element("owner");
        if (ownerElement != null) {
            return ownerElement.getTextTrim();
        } else {
            return null;
        }
    }

    /**
     * The XPath matches every fileName in the document and returns the first in document order; in
     * a document built by the Media constructor that is the root fileName, not one inside
     * mediaInfo. It throws a NullPointerException when the document has no fileName at all.
     */
    public String getFileName() {
        // return filename
        return xmlDoc.selectSingleNode("//self::fileName").getText();
    }

    /**
     * Writes only the first fileName in document order, so the per-resolution file names keep
     * their values.
     */
    public void setFileName(String fileName) {
        xmlDoc.selectSingleNode("//self::fileName").setText(fileName);
    }

    /**
     * Gives "0" unless the first isPublic element has the text "1"; otherwise it gives four
     * characters: "1" followed by the read, edit and delete flags. For example, read true, edit
     * false and delete true gives "1101". The flags are read from the root's own isPublic element.
     */
    public String getAccessType() {
        Node node = xmlDoc.selectSingleNode("//self::" + IS_PUBLIC);
        if (node != null && "1".equals(node.getText())) {
            return "1" + (isPublicRead() ? "1" : "0") + (isPublicEdit() ? "1" : "0") + (isPublicDelete() ? "1" : "0");
        } else {
            return "0";
        }
    }

    /**
     * True writes "1" into the isPublic element; false detaches the whole element, which drops the
     * read, edit and delete attributes as well, so all three flags read false afterwards.
     */
    public void setPublic(boolean isPublic) {
        Element isPublicElement = xmlDoc.getRootElement().element(IS_PUBLIC);
        if (isPublic) {
            if (isPublicElement == null) {
                // add new element
                isPublicElement = xmlDoc.getRootElement().addElement(IS_PUBLIC);
            }
            // replace old element
            isPublicElement.setText(isPublic ? "1" : "0");

        } else {
            // remove it, if present
            if (isPublicElement != null) {
                isPublicElement.detach();
            }
        }
    }

    /**
     * @return the isPublicRead
     */
    public boolean isPublicRead() {
        // A missing element or attribute reads as false, since Boolean.parseBoolean treats null
        // and anything but "true" (ignoring case) as false.
        Element isPublicElement = xmlDoc.getRootElement().element(IS_PUBLIC);
        if (isPublicElement != null) {
            return Boolean.parseBoolean(isPublicElement.attributeValue(PUBLIC_READ));
        } else {
            return false;
        }
    }

    /**
     * @param isPublicRead the isPublicRead to set
     */
    public void setPublicRead(boolean isPublicRead) {
        // May create an isPublic element with no text, and getAccessType still gives "0" for it
        // until setPublic(true) writes "1".
        Element isPublicElement = xmlDoc.getRootElement().element(IS_PUBLIC);
        if (isPublicElement == null) {
            // add new element
            isPublicElement = xmlDoc.getRootElement().addElement(IS_PUBLIC);
        }
        // replace old element
        isPublicElement.addAttribute(PUBLIC_READ, String.valueOf(isPublicRead));
    }

    /**
     * @return the isPublicEdit
     */
    public boolean isPublicEdit() {
        // Same lookup as isPublicRead, for the edit attribute.
        Element isPublicElement = xmlDoc.getRootElement().element(IS_PUBLIC);
        if (isPublicElement != null) {
            return Boolean.parseBoolean(isPublicElement.attributeValue(PUBLIC_EDIT));
        } else {
            return false;
        }
    }

    /**
     * @param isPublicEdit the isPublicEdit to set
     */
    public void setPublicEdit(boolean isPublicEdit) {
        // Like setPublicRead; only sets the attribute and leaves the element's "1" or empty text
        // alone.
        Element isPublicElement = xmlDoc.getRootElement().element(IS_PUBLIC);
        if (isPublicElement == null) {
            // add new element
            isPublicElement = xmlDoc.getRootElement().addElement(IS_PUBLIC);
        }
        // replace old element
        isPublicElement.addAttribute(PUBLIC_EDIT, String.valueOf(isPublicEdit));
    }

    /**
     * @return the isPublicDelete
     */
    public boolean isPublicDelete() {
        // Same lookup as isPublicRead, for the delete attribute.
        Element isPublicElement = xmlDoc.getRootElement().element(IS_PUBLIC);
        if (isPublicElement != null) {
            return Boolean.parseBoolean(isPublicElement.attributeValue(PUBLIC_DELETE));
        } else {
            return false;
        }
    }

    /**
     * @param isPublicDelete the isPublicDelete to set
     */
    public void setPublicDelete(boolean isPublicDelete) {
        // Like setPublicRead, for the delete attribute.
        Element isPublicElement = xmlDoc.getRootElement().element(IS_PUBLIC);
        if (isPublicElement == null) {
            // add new element
            isPublicElement = xmlDoc.getRootElement().addElement(IS_PUBLIC);
        }
        // replace old element
        isPublicElement.addAttribute(PUBLIC_DELETE, String.valueOf(isPublicDelete));
    }

    public String getId() {
        return id;
    }

    /**
     * Sets the text of every element with this name anywhere in the tree, nested ones included.
     * For example, "status" matches the root status and any status deeper down. It returns false
     * only when nothing matched, so callers can fall back to creating the element.
     */
    public boolean replaceValue(String field, String value) {
        List<Node> nodes = xmlDoc.selectNodes("//descendant-or-self::" + field);
        if (nodes == null || nodes.size() == 0) {
            return false;
        }
        for (Node eachNode : nodes) {
            eachNode.setText(value);
        }
        return true;
    }

    /**
     * A null or empty status is ignored; if the document has no status element yet, the inherited
     * setStatus is used instead.
     */
    public void replaceStatus(String newStatus) {
        if (newStatus == null || newStatus.length() == 0) {
            return;
        }
        if (!replaceValue("status", newStatus)) {
            super.setStatus(newStatus);
        }
    }

    /**
     * Appends a new root child on every call, so the same field name can repeat.
     */
    public void addMiscData(String field, String value) {
        xmlDoc.getRootElement().addElement(field).setText(value);
    }

    /**
     * An empty field name or an empty JSON value adds nothing. For a JSONObject, each key becomes
     * a child element holding the value's string form. A JSON array still adds the empty field
     * element but no children.
     */
    public void addMiscData(String field, JSON value) {
        if (StringUtils.isEmpty(field) || value == null || value.isEmpty()) {
            return;
        }
        Element metadataElement = xmlDoc.getRootElement().addElement(field);
        String fieldName;
        String fieldValue;
        if (!value.isArray()) {
            JSONObject jsonValue = (JSONObject) value;
            Iterator<String> keyList = jsonValue.keys();
            while (keyList.hasNext()) {
                fieldName = keyList.next();
                fieldValue = jsonValue.getString(fieldName);
                metadataElement.addElement(fieldName).setText(fieldValue);

            }
        }
    }

    /**
     * @param value a JSONObject object
     */
    public void addMetadata(JSON value, boolean isSummary) {
        // Reuses the mediaMetadata or mediaMetadataSummary element when it exists, so repeated
        // calls append more field children rather than replacing the old ones. JSON arrays are
        // ignored.
        String fieldName = isSummary ? METADATASUMMARY : METADATA;
        Element metadataElement = xmlDoc.getRootElement().element(fieldName);
        if (metadataElement == null) {
            // element to store metadata does not exist yet - create it
            metadataElement = xmlDoc.getRootElement().addElement(fieldName);
        }
        // add all metadata
        if (!value.isArray()) {
            JSONObject jsonValue = (JSONObject) value;
            Iterator<String> keyList = jsonValue.keys();
            String key;
            // A summary is flat: one field element per key, with the key in the name attribute and
            // the value, run through the inherited escape helpers, as the text.
            if (isSummary) {
                while (keyList.hasNext()) {
                    key = keyList.next();

                    Element fieldElement = metadataElement.addElement("field");
                    fieldElement.addAttribute("name", key).setText(escapeInvalidXMLMarkupCharacters(escapeInvalidXMLCharacters(jsonValue.getString(key))));
                }
            } else {
                while (keyList.hasNext()) {
                    key = keyList.next();
                    // Full metadata is nested: each top-level key, e.g. IPTC or XMP, becomes a
                    // group element named after it, holding one field per tag. Groups with no tags
                    // are skipped, and each value must itself be a JSON object.
                    JSONObject tags = jsonValue.getJSONObject(key);
                    if (!tags.isEmpty()) {
                        Element thisTagType = metadataElement.addElement(key);
                        Iterator<String> tagList = tags.keys();
                        while (tagList.hasNext()) {
                            String eachTagName = tagList.next();
                            Element fieldElement = thisTagType.addElement("field");
                            fieldElement.addAttribute("name", eachTagName).setText(
                                    escapeInvalidXMLMarkupCharacters(escapeInvalidXMLCharacters(tags.getString(eachTagName))));
                        }
                    }
                }
            }
        }
    }

    /**
     * An empty name does nothing. The field is found by a case-insensitive name, so "Title"
     * updates an existing "title". A new field gets one empty value child. A null value leaves the
     * current text, and only the first value child is written.
     */
    public void addField(String name, String value) throws Exception {
        if (StringUtils.isNotEmpty(name)) {
            // The field list is created on demand, since a document passed to the second
            // constructor may lack it.
            Element mediaFieldListElement = xmlDoc.getRootElement().element(MEDIAFIELDLIST);
            if (mediaFieldListElement == null) {
                // add new element
                mediaFieldListElement = xmlDoc.getRootElement().addElement(MEDIAFIELDLIST);
            }
            Element fieldElement = getFieldElement(name);
            if (fieldElement == null) {
                fieldElement = mediaFieldListElement.addElement("field");
                fieldElement.addAttribute("name", name);
                fieldElement.addElement("value");
            }
            if (value != null) {
                fieldElement.element("value").setText(value);
            }
        }
    }

    /**
     * Re-reads mediaFieldList on each call so that ePointer follows the live tree. It returns the
     * first field whose name attribute matches ignoring case, or null. Every field element must
     * carry a name attribute, or the comparison throws.
     */
    private Element getFieldElement(String name) {
        //re-initialize the element pointer
        ePointer = xmlDoc.getRootElement().element(MEDIAFIELDLIST);
        Element result = null;
        if (ePointer != null) {
            List<Element> fieldElements = ePointer.elements("field");
            for (Element fieldElement : fieldElements) {
                if (fieldElement.attributeValue("name").equalsIgnoreCase(name)) {
                    result = fieldElement;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Text of the field's first value child, or null when no field of that name exists.
     */
    private String getFieldValue(String name) {
        String value = null;
        Element fieldElement = getFieldElement(name);
        if (fieldElement != null) {
            value = fieldElement.element("value").getText();
        }
        return value;
    }

    /**
     * Any failure, such as a missing mediaFieldList, is turned into a null result.
     */
    private List<Element> getAllFields() {
        try {
            return this.xmlDoc.getRootElement().element("mediaFieldList").elements("field");
        }
        catch (Exception ex) {
            return null;
        }
    }

    /** Field names to values; callers read the values as String or Object. */
    @SuppressWarnings("unchecked")
    public <T> Map<String, T> getFieldMap() {
        // Keeps document order through LinkedHashMap and reads only the first value of each field;
        // a repeated name keeps its later value. It returns null rather than an empty map when
        // there are no fields, and a failure part way through returns the entries put so far. The
        // values are always Strings whatever T is.
        Map<String, T> fieldMap = null;
        try {
            List<Element> fieldList = getAllFields();
            if (fieldList != null && !fieldList.isEmpty()) {
                fieldMap = new LinkedHashMap<String, T>(fieldList.size());
                for (Element field : fieldList) {
                    fieldMap.put(field.attributeValue("name"), (T) field.element("value").getText());
                }
            }
        } catch (Exception ex) {
        }
        return fieldMap;
    }

    public JSONObject getFieldMapJson() {
        // Same walk as getFieldMap, into a JSONObject; null when the media has no fields.
        JSONObject fieldMapJson = null;
        try {
            List<Element> fieldList = getAllFields();
            if (fieldList != null && !fieldList.isEmpty()) {
                fieldMapJson = new JSONObject();
                for (Element field : fieldList) {
                    fieldMapJson.put(field.attributeValue("name"), field.element("value").getText());
                }
            }
        } catch (Exception ex) {

        }
        return fieldMapJson;
    }

    /**
     * Builds the internal index name of a user defined field: spaces become underscores and the name gets the field prefix and the "_s" suffix.
     */
    public static String getSolrInternalFieldName(String name) {
        // For example, "Alt Title" becomes "field_Alt_Title_s" before Template.cleanName is
        // applied.
        return Template.cleanName(MEDIA_FIELD_PREFIX + name.replace(" ", "_") + "_s");
    }

    public static String cleanMediaFieldName(String name) {
        // Reverses the internal form for display: "field_alt_title_s" loses six leading and two
        // trailing characters to give "alt_title", then underscores become spaces and each word is
        // capitalized, giving "Alt Title". Any other name comes back unchanged.
        if (name.startsWith("field_") && name.endsWith("_s")) {
            // its one of the internal names - lets return the clean version for display purposes
            return WordUtils.capitalize(StringUtils.replace(name.substring(6, name.length() - 2), "_", " "));
        } else {
            return name;
        }
    }

    public void updateField(String name, String value) throws Exception {
        // Unlike addField, this writes the value even when the field exists, and it builds a new
        // field on the list that ePointer holds after getFieldElement has just refreshed it.
        Element fieldElement = getFieldElement(name);
        if (fieldElement != null) {
            fieldElement.element("value").setText(value);
        } else {
            //the field does not exist. create it
            if (ePointer == null) {
                ePointer = xmlDoc.getRootElement().addElement(MEDIAFIELDLIST);
            }
            // The new field gets exactly one value child holding the given text.
            fieldElement = ePointer.addElement("field");
            fieldElement.addAttribute("name", name);
            fieldElement.addElement("value").setText(value);
        }
    }

    public void removeAllFields() {
        // Clears the children but keeps the empty mediaFieldList element, so ePointer still points
        // into the document.
        Element fieldListElement = xmlDoc.getRootElement().element(MEDIAFIELDLIST);
        if (fieldListElement != null) {
            fieldListElement.clearContent();
        }
    }

    public void removeField(String name) {
        // Uses ePointer as last set by the constructor, a lookup or updateField, without a fresh
        // lookup. Every field whose name matches ignoring case is detached, and nothing happens
        // when ePointer is null or the name is empty.
        if (StringUtils.isNotEmpty(name) && ePointer != null) {
            for (Element fieldElement : ePointer.elements("field")) {
                if (fieldElement.attributeValue("name").equalsIgnoreCase(name)) {
                    fieldElement.detach();
                }
            }
        }
    }

    public void removeField(String name, String value) {
        // Wraps the single value in a list, because the list overload needs an ArrayList.
        List<String> valueList = new ArrayList<String>();
        valueList.add(value);
        removeField(name, valueList);
    }

    public void removeField(String name, List<String> values) {
        // The values must be an ArrayList because of the cast. The clone leaves the caller's list
        // untouched while matches are crossed off, so each listed value removes one value child.
        // For example, ["a"] against values a, a, b removes only the first a. After that, any
        // field of any name that is left with no value children is detached.
        List<String> copyOfValues = (ArrayList<String>) ((ArrayList<String>) values).clone();
        for (Element fieldElement : ePointer.elements("field")) {
            if (fieldElement.attributeValue("name").equalsIgnoreCase(name)) {
                for (Element cval : fieldElement.elements("value")) {
                    if (copyOfValues.contains(cval.getText())) {
                        copyOfValues.remove(cval.getText());
                        cval.detach();
                    }
                }
            }
            if (fieldElement.elements("value").size() == 0) {
                fieldElement.detach();
            }
        }
    }

    public void replaceValue(String findField, String findValue, String repValue) {
        // Replaces every occurrence of the substring in each value of the named field. For
        // example, with find "car" and replacement "bus", "Red car" becomes "Red bus". Values
        // without the substring and missing fields are left as they are.
        Element field = this.getFieldElement(findField);
        if (field != null) {
            if (field.elements().size() > 0) {
                for (Element value : field.elements("value")) {
                    if (value.getText().contains(findValue)) {
                        value.setText(StringUtils.replace(value.getText(), findValue, repValue));
                    }
                }
            }
        }
    }

    public void addOrReplaceValue(String findField, String repValue) {
        // Adds the field when it is missing and otherwise overwrites every value child with the
        // same text.
        Element field = this.getFieldElement(findField);
        if (field == null) {
            //field does not exist - so we add it to Media field list
            try {
                this.addField(findField, repValue);
            } catch (Exception ex) {
                // addField's exception is logged under the Record class logger rather than passed
                // on.
                Logger.getLogger(Record.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            // field exists - lets loop
            for (Element value : field.elements("value")) {
                // All values of a multi-valued field end up equal to repValue.
                value.setText(repValue);
            }
        }
    }

    public void addMetadata(JSON value) {
        this.addMetadata(value, false);
    }

    public void addMetadataSummary(JSON value) {
        this.addMetadata(value, true);
    }

    public Map<String, String> getMetadataSummaryMap() {
        Map<String, String> metadataMap = null;
        // Reads the flat summary written by addMetadataSummary into a HashMap, so order is lost.
        // It returns null when the summary is missing or has no children.
        Node metadata = xmlDoc.selectSingleNode("//self::" + METADATASUMMARY);
        if (metadata != null) {
            List<Element> metadataElements = ((Element) metadata).elements();
            if (metadataElements != null && metadataElements.size() > 0) {
                metadataMap = new HashMap<String, String>();
                for (Element eachMetaField : metadataElements) {
                    metadataMap.put(eachMetaField.attributeValue("name"), eachMetaField.getText());
                }
            }
        }
        return metadataMap;
    }

    public Map<String, String> getMetadataIptcMap() {
        Map<String, String> metadataMap = null;
        // Reads the IPTC group that addMetadata writes under mediaMetadata; null when that group
        // is missing or empty.
        Node metadata = xmlDoc.selectSingleNode("//self::mediaMetadata/IPTC");
        if (metadata != null) {
            List<Element> metadataElements = ((Element) metadata).elements();
            if (metadataElements != null && metadataElements.size() > 0) {
                metadataMap = new HashMap<String, String>();
                for (Element eachMetaField : metadataElements) {
                    metadataMap.put(eachMetaField.attributeValue("name"), eachMetaField.getText());
                }
            }
        }
        return metadataMap;
    }

    public Map<String, String> getMetadataXmpMap() {
        Map<String, String> metadataMap = null;
        // Same as the IPTC reader, for the XMP group.
        Node metadata = xmlDoc.selectSingleNode("//self::mediaMetadata/XMP");
        if (metadata != null) {
            List<Element> metadataElements = ((Element) metadata).elements();
            if (metadataElements != null && metadataElements.size() > 0) {
                metadataMap = new HashMap<String, String>();
                for (Element eachMetaField : metadataElements) {
                    metadataMap.put(eachMetaField.attributeValue("name"), eachMetaField.getText());
                }
            }
        }
        return metadataMap;
    }

    /**
     * IMPORTANT - the returned URL will have a SPS key in it For eg. value might be returned as - ~imagelowres~/testdir/sample.jpg
     * 
     * @return Url preceding with SPS delimiter symbol "~"
     */
    public String getUrlSize(int size) {
        // Includes source-format files too; only the two-argument form can skip them.
        return this.getUrlSize(size, false);
    }

    /**
     * IMPORTANT - the returned URL will have a SPS key in it For eg. value might be returned as - ~imagelowres~/testdir/sample.jpg SPS key has to be
     * resolved with its value using fillSpsInUrl methods
     * 
     * @param ignoreSource if set to true then this function will ignore media format SOURCE and just return null
     * @return Url preceding with SPS delimiter symbol "~"
     */
    public String getUrlSize(int size, boolean ignoreSource) {
        // Selects the first mediaInfo whose resolutionSize equals size; null when there is none.
        // The format check lowercases the text, so "SOURCE" and "Source" are both skipped when
        // ignoreSource is set.
        Node resInfo = xmlDoc.selectSingleNode("//descendant-or-self::" + MEDIAINFO + "[" + RESOLUTIONSIZE + "=" + size + "]");
        if (resInfo == null) {
            return null;
        } else if (ignoreSource && "source".equals(((Element) resInfo).element(MEDIAFORMAT).getText().toLowerCase())) {
            return null;
        } else {
            // A file name that is already an http, https or ftp URL is returned unchanged, with no
            // SPS key.
            String filename = ((Element) resInfo).element(FILENAME).getText();
            String filenameLowerCase = filename.toLowerCase();
            if (filenameLowerCase.startsWith("http://") || filenameLowerCase.startsWith("https://") || filenameLowerCase.startsWith("ftp://")) {
                return filename;
            } else {
                String format = ((Element) resInfo).elementText(MEDIAFORMAT);
                // mediaType must parse as an int, or a NumberFormatException comes out of this
                // call.
                int mediaType = Integer.parseInt(xmlDoc.selectSingleNode("//self::" + MEDIATYPE).getText());
                // For example, lpsDir "testdir" and file "sample.jpg" give "~" + key +
                // "~/testdir/sample.jpg", where the key comes from Sps.constructSpsKey for this
                // format, type and size.
                return SPSDELIMITER + Sps.constructSpsKey(format, mediaType, size) + SPSDELIMITER + "/" + xmlDoc.selectSingleNode("//self::" + LPSDIR).getText() + "/" + filename;
            }
        }
    }

    public static String fillSpsInUrl(String url, String spsKey, String spsValue) {
        // Only URLs that start with "~" are touched; anything else, including null, comes back as
        // given.
        if (url != null && url.startsWith(SPSDELIMITER)) {
            int spsKeyIndex = url.indexOf(SPSDELIMITER + spsKey + SPSDELIMITER);
            if (spsKeyIndex > -1) {
                // found the spsKey in the url. lets do the replace
                url = spsValue + url.substring((SPSDELIMITER + spsKey + SPSDELIMITER).length());
            }
        }
        return url;
    }

    public static String fillSpsInUrl(String url, Collection collection) {
        // Resolves whatever key the URL carries by asking the collection for that key's URL and
        // replacing each "~key~" with it. The collection must be non-null when the URL has a key.
        String spsKey = extractSpsKeyInUrl(url);
        if (spsKey != null) {
            return StringUtils.replace(url, SPSDELIMITER + spsKey + SPSDELIMITER, collection.getSpsUrlByKey(spsKey));
        } else {
            return url;
        }
    }

    public static String extractSpsKeyInUrl(String url) {
        // Returns the text between the leading "~" and the next one, e.g. "~abc~/x.jpg" gives
        // "abc". A URL with only the leading "~" makes substring throw, because indexOf gives -1.
        if (url != null && url.startsWith(SPSDELIMITER)) {
            int spsKeyEnd = url.indexOf(SPSDELIMITER, 1);
            String spsKey = url.substring(1, spsKeyEnd);
            return spsKey;
        } else {
            return null;
        }
    }

    public List<ImageResFile> getMediaInfoList() {
        // Walks every mediaInfo in document order; each must have all five children, with the
        // size, width and height parsing as ints.
        List<Node> mediaInfoNodes = xmlDoc.selectNodes("//descendant-or-self::" + MEDIAINFO);
        if (mediaInfoNodes == null) {
            return null;
        } else {
            List<ImageResFile> mediaResolutions = new ArrayList<ImageResFile>();
            for (Node eachMediaResolution : mediaInfoNodes) {
                ImageResFile imageRes = new ImageResFile(((Element) eachMediaResolution).element(FILENAME).getText(),
                        Integer.parseInt(((Element) eachMediaResolution).element(RESOLUTIONSIZE).getText()), // resolution size
                        ((Element) eachMediaResolution).element(MEDIAFORMAT).getText(),
                        Integer.parseInt(((Element) eachMediaResolution).element(WIDTH).getText()), // width
                        Integer.parseInt(((Element) eachMediaResolution).element(HEIGHT).getText())); // height
                String resSize = ((Element) eachMediaResolution).element("resolutionSize").getText();
                mediaResolutions.add(imageRes);
            }
            return mediaResolutions;
        }
    }

    public void setDescription(String value) throws Exception {
        addField(DESCRIPTION, value);
    }

    public void setTitle(String value) throws Exception {
        addField(TITLE, value);
    }

    public void setCopyright(String value) throws Exception {
        addField(COPYRIGHT, value);
    }

    public String getDescription() {
        return getFieldValue(DESCRIPTION);
    }

    public String getTitle() {
        return getFieldValue(TITLE);
    }

    public String getCopyright() {
        return getFieldValue(COPYRIGHT);
    }

    public int getMaxHeight() {
        String height;
        // Tries resolution sizes from 10 down to 0 and returns the height of the first size found
        // with a non-empty height. For example, sizes 0, 1 and 2 give the height of size 2. It
        // returns 0 when none is found, and sizes above 10 are never looked at.
        int resSize = 10;
        while (resSize >= 0) {
            Node resInfo = xmlDoc.selectSingleNode("//descendant-or-self::" + MEDIAINFO + "[" + RESOLUTIONSIZE + "=" + resSize + "]");
            if (resInfo != null) {
                height = ((Element) resInfo).element(HEIGHT).getText();
                if (StringUtils.isNotEmpty(height)) {
                    return Integer.parseInt(height);
                }

            }
            resSize--;
        }
        return 0;
    }

    public int getMaxWidth() {
        String width;
        // Same scan as getMaxHeight, reading the width.
        int resSize = 10;
        while (resSize >= 0) {
            Node resInfo = xmlDoc.selectSingleNode("//descendant-or-self::" + MEDIAINFO + "[" + RESOLUTIONSIZE + "=" + resSize + "]");
            if (resInfo != null) {
                width = ((Element) resInfo).element(WIDTH).getText();
                if (StringUtils.isNotEmpty(width)) {
                    return Integer.parseInt(width);
                }
            }
            resSize--;
        }
        return 0;
    }

    public String getMediaType() {
        // Text of the first mediaType element anywhere in the tree, or null when it is missing.
        Node value = xmlDoc.selectSingleNode("//self::" + MEDIATYPE);
        try {
            if (value == null) {
                return null;
            } else {
                return value.getText();
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /** The value of a field, its name matched ignoring case; null when the media has no such field. */
    public String getFieldValueIgnoreCase(String name) {
        // getFieldElement already compares names ignoring case, so this is the plain field lookup.
        return getFieldValue(name);
    }

    /** Where the value of a field came from (its source attribute), or null. */
    public String getFieldSource(String name) {
        // Null both when the field is missing and when it has no source attribute.
        Element field = getFieldElement(name);
        return field == null ? null : field.attributeValue(FIELD_SOURCE);
    }

    /** Sets a field to one value, noting where it came from (no source: the attribute goes). */
    public void setSingleField(String name, String value, String source) {
        // Drops every field of that name first, so afterwards the media has one field with exactly
        // one value; a null value is stored as an empty string.
        removeField(name);
        if (StringUtils.isNotEmpty(name)) {
            Element list = xmlDoc.getRootElement().element(MEDIAFIELDLIST);
            Element added = (list == null ? xmlDoc.getRootElement().addElement(MEDIAFIELDLIST) : list).addElement("field");
            added.addAttribute("name", name);
            added.addElement("value").setText(value == null ? "" : value);
        }
        // The lookup after the add finds the new field, because the earlier removal detached any
        // older one with a matching name.
        Element field = getFieldElement(name);
        if (field != null) {
            if (source == null) {
                // A null source removes an earlier source attribute, so a value typed by hand does
                // not keep the origin of the value it replaced.
                if (field.attribute(FIELD_SOURCE) != null) field.remove(field.attribute(FIELD_SOURCE));
            } else {
                field.addAttribute(FIELD_SOURCE, source);
            }
        }
    }

    public boolean isBook() {
        // A missing media type gives false, since StringUtils.trim(null) is null; " 7 " counts as
        // a book after trimming.
        return String.valueOf(BOOK_MEDIA_TYPE).equals(StringUtils.trim(getMediaType()));
    }

    /** The media whose image stands for this one, or null. */
    public String getReferenceMediaId() {
        // A blank or missing element reads as null.
        return StringUtils.trimToNull(xmlDoc.getRootElement().elementText(REFERENCE_MEDIAID));
    }

    public void setReferenceMediaId(String mediaId) {
        // Null removes the element; any other id creates it or overwrites its text.
        Element el = xmlDoc.getRootElement().element(REFERENCE_MEDIAID);
        if (mediaId == null) {
            if (el != null) el.detach();
        } else {
            if (el == null) el = xmlDoc.getRootElement().addElement(REFERENCE_MEDIAID);
            el.setText(mediaId);
        }
    }

    /** Whether this media's image stands for another media. */
    public boolean isReferenced() {
        // A missing element gives null text, which parses as false; only "true", ignoring case,
        // gives true.
        return Boolean.parseBoolean(StringUtils.trim(xmlDoc.getRootElement().elementText(IS_REFERENCED)));
    }

    public void setReferenced(boolean referenced) {
        Element el = xmlDoc.getRootElement().element(IS_REFERENCED);
        // The element stays on the root even for false, holding "false".
        if (el == null) el = xmlDoc.getRootElement().addElement(IS_REFERENCED);
        el.setText(String.valueOf(referenced));
    }

    public String getLpsValue() {
        // First lpsDir in document order. In a document built by the Media constructor that is the
        // root one, which comes before the copy inside referenceMediaInfo.
        return xmlDoc.selectSingleNode("//self::" + LPSDIR).getStringValue();
    }

    public List<String> getFieldValues(String fieldname) {
        // Gives null rather than an empty list when the field is missing or has no value children.
        List<String> values = null;
        Element fieldElement = getFieldElement(fieldname);
        if (fieldElement != null) {
            List<Element> valueElements = fieldElement.elements("value");
            if (valueElements != null && !valueElements.isEmpty()) {
                values = new ArrayList<String>();
                for (Element valueElement : valueElements) {
                    values.add(valueElement.getText());
                }
            }
        }
        return values;
    }

    public String getSingleFieldValue(String fieldname) {
        // Puts a newline after every value, so ["a", "b"] gives "a\nb\n"; it is null when there
        // are no values.
        List<String> values = getFieldValues(fieldname);
        String returnValue = null;
        if (values != null && values.size() > 0) {
            returnValue = "";
            for (String text : values) {
                returnValue += text + "\n";
            }
        }
        return returnValue;
    }

    public JSONObject getMetaData(boolean includeFileMetaData) {
        // JSON accumulate turns a repeated key into an array, so two tags with the same name, e.g.
        // two "Keywords", end up as ["a", "b"] in one group.
        JSONObject mediaMetaData = new JSONObject();

        // The "meta" group comes from the root meta element's children, named by element name
        // rather than by a name attribute.
        if (includeFileMetaData) {
            Element recordMetaData = xmlDoc.getRootElement().element("meta");
            if (recordMetaData != null) {
                JSONObject recordData = new JSONObject();
                for (Iterator<?> recordMetaIterator = recordMetaData.elementIterator(); recordMetaIterator.hasNext();) {
                    Element eachValue = (Element) recordMetaIterator.next();
                    recordData.accumulate(eachValue.getName(), eachValue.getText());
                }
                mediaMetaData.accumulate("meta", recordData);
            }
        }
        // The flat summary is published under "EXIF".
        Element exifMetadata = (Element) xmlDoc.selectSingleNode("//self::" + METADATASUMMARY);
        if (exifMetadata != null) {
            List<Element> exifData = exifMetadata.elements();
            if (exifData != null) {
                JSONObject metadataTagGroup = new JSONObject();
                for (Element eachMetaField : exifData) {
                    metadataTagGroup.accumulate(eachMetaField.attributeValue("name"), eachMetaField.getText());
                }
                mediaMetaData.accumulate("EXIF", metadataTagGroup);
            }
        }
        Element metadata = (Element) xmlDoc.selectSingleNode("//self::" + METADATA);
        if (metadata != null) {
            Iterator<?> metadataTagType = metadata.elementIterator();
            if (metadataTagType != null) {
                while (metadataTagType.hasNext()) {
                    Element thisMetadataTag = (Element) metadataTagType.next();
                    String metadataGroupName = thisMetadataTag.getName();
                    // Any EXIF group in the full metadata is skipped, matched ignoring case, so
                    // "EXIF" in the result comes only from the summary.
                    if (!"EXIF".equalsIgnoreCase(metadataGroupName)) {
                        List<Element> tagList = thisMetadataTag.elements();
                        if (tagList != null) {
                            JSONObject metadataTagGroup = new JSONObject();
                            for (Element eachMetaField : tagList) {
                                metadataTagGroup.accumulate(eachMetaField.attributeValue("name"), eachMetaField.getText());
                            }
                            mediaMetaData.accumulate(metadataGroupName, metadataTagGroup);
                        }
                    }
                }
            }
        }
        return mediaMetaData;

    }

    public com.google.gson.JsonObject toJSONForm(LunaCollectionId lunaCollectionId, com.selmevia.orion.editor.domain.service.Editor editor, MediaVo mediaToCompare) {
        // Builds the form with net.sf.json and parses its text into a Gson object.
        return com.google.gson.JsonParser.parseString(toJSONFormObject(lunaCollectionId, editor, mediaToCompare).toString()).getAsJsonObject();
    }

    /** As toJSONForm, with the given fields (e.g. a generated summary) added after the media's own. */
    public com.google.gson.JsonObject toJSONForm(LunaCollectionId lunaCollectionId, com.selmevia.orion.editor.domain.service.Editor editor, MediaVo mediaToCompare,
            Map<String, String> externalFieldValues) {
        // Each extra field is added as [name, value, ""], the shape of a field with no change,
        // after the media's own fields. The "fields" array always exists, because toJSONFormObject
        // always adds it.
        com.google.gson.JsonObject form = toJSONForm(lunaCollectionId, editor, mediaToCompare);
        if (externalFieldValues != null) {
            for (Map.Entry<String, String> field : externalFieldValues.entrySet()) {
                com.google.gson.JsonArray pair = new com.google.gson.JsonArray();
                pair.add(field.getKey());
                pair.add(field.getValue());
                pair.add("");
                com.google.gson.JsonObject entry = new com.google.gson.JsonObject();
                entry.add("field_name_value_pair", pair);
                form.getAsJsonArray("fields").add(entry);
            }
        }
        return form;
    }

    private JSONObject toJSONFormObject(LunaCollectionId lunaCollectionId, com.selmevia.orion.editor.domain.service.Editor editor, MediaVo mediaToCompare) {
        // isDraft is set whenever mediaToCompare is a different object, compared by identity and
        // not by content, and that includes null.
        JSONObject mediaJson = new JSONObject();
        mediaJson.accumulate("mediaId", id);
        if (this != mediaToCompare) {
            // XOR mediaToCompare and this = isDraft is true
            mediaJson.accumulate("isDraft", true);
        }
        JSONArray fieldList = new JSONArray();
        JSONArray fieldNameValueObject = null;
        Map<String, String> fieldValueMap = getFieldMap();
        Map<String, String> fieldValueMapToCompareWith = null;
        // Passing the same object as mediaToCompare turns comparison off: there is no isDraft and
        // every field gets "" as its third entry.
        if (mediaToCompare != null && this != mediaToCompare) {
            // hence comparison
            fieldValueMapToCompareWith = mediaToCompare.getFieldMap();
        }
        if (fieldValueMap != null && !fieldValueMap.isEmpty()) {
            for (String fieldName : fieldValueMap.keySet()) {
                //the format for json field value in client side is ["field_name","field_value",[["field_name","previous_value","current_value"]]]
                fieldNameValueObject = new JSONArray();
                String oldValue = null;
                String currentValue = fieldValueMap.get(fieldName);
                if (fieldValueMapToCompareWith != null) {
                    oldValue = fieldValueMapToCompareWith.get(fieldName);
                }
                // Each pair is [name, current, X]. X is [name, old, current] when comparing and
                // the old value differs or is missing; otherwise X is "". For example, current "B"
                // against old "A" gives ["title", "B", ["title", "A", "B"]]. With a null
                // mediaToCompare, every field gets a change entry with a null old value.
                fieldNameValueObject.add(fieldName);
                fieldNameValueObject.add(currentValue);
                //compare values only if this call is a comparison call! - XOR this w/mediatoCompare. If both are same it is isDraft is not relevant.
                if (this != mediaToCompare && (oldValue != null && !oldValue.equals(currentValue) || oldValue == null)) {
                    //add old and current values as array
                    JSONArray valueComparisonArray = new JSONArray();
                    valueComparisonArray.add(fieldName);
                    valueComparisonArray.add(oldValue);
                    valueComparisonArray.add(currentValue);
                    fieldNameValueObject.add(valueComparisonArray);
                } else {
                    // add an empty json Object
                    fieldNameValueObject.add("");
                }
                fieldList.add(new JSONObject().accumulate("field_name_value_pair", fieldNameValueObject));
            }
        } else {
            // if there's no field value data for media all the collections fields should be added to this list and send along
            // in order for the client to achieve a common interface for update Media fields
            List<String> mediaFields = editor.getRepository().getMediaFields(lunaCollectionId);
            if (mediaFields != null && !mediaFields.isEmpty()) {
                for (String eachField : mediaFields) {
                    fieldNameValueObject = new JSONArray();
                    fieldNameValueObject.add(eachField);
                    fieldNameValueObject.add("");
                    fieldList.add(new JSONObject().accumulate("field_name_value_pair", fieldNameValueObject));
                }
            }
        }
        mediaJson.accumulate("fields", fieldList);
        // access is ["0"] for a media that is not public. When getAccessType starts with "1", it
        // is ["1", read, edit, delete], with the flags as booleans.
        JSONArray accessPermission = new JSONArray();
        accessPermission.add(0, "0");
        String accessType = getAccessType();
        if (StringUtils.isNotEmpty(accessType) && accessType.charAt(0) == '1') {
            accessPermission.clear();
            accessPermission.add(0, "1");
            accessPermission.add(1, isPublicRead());
            accessPermission.add(2, isPublicEdit());
            accessPermission.add(3, isPublicDelete());
        }
        mediaJson.accumulate("access", accessPermission);
        mediaJson.accumulate("status", getStatus());
        return mediaJson;
    }

    public JSONObject toJSONObject() {
        JSONObject mediaJsonObject = new JSONObject();
        // Gives id, file name, status and type; the status comes from the inherited getStatus.
        mediaJsonObject.accumulate("mediaId", getId());
        mediaJsonObject.accumulate("fileName", getFileName());
        mediaJsonObject.accumulate("status", getStatus());
        mediaJsonObject.accumulate("type", getMediaType());

        String url = null;
        // add the url of every available resolution size (urlSize0 to urlSize4)
        for (int i = 0; i < 5; i++) {
            // Only sizes 0 to 4 are looked at, and any size with no mediaInfo is left out. The
            // URLs keep their unresolved "~key~" prefix.
            url = getUrlSize(i);
            if (StringUtils.isNotEmpty(url)) {
                mediaJsonObject.accumulate("urlSize" + i, url);
            }
        }
        Map<String, String> customFields = this.getFieldMap();
        Map<String, String> exifFields = this.getMetadataSummaryMap();
        Map<String, String> iptcFields = this.getMetadataIptcMap();
        Map<String, String> xmpFields = this.getMetadataXmpMap();
        // Each reader returns null rather than an empty map, so "fields" appears only when at
        // least one group has data. Each group goes under its MediaField.fieldGroupType name.
        if (customFields != null || exifFields != null || iptcFields != null || xmpFields != null) {
            JSONObject fieldGroupObj = new JSONObject();
            if (customFields != null && !customFields.isEmpty()) {
                JSONObject customFieldsJson = new JSONObject();
                customFieldsJson.accumulateAll(customFields);
                fieldGroupObj.accumulate(MediaField.fieldGroupType.MEDIA_CUSTOM.toString(), customFieldsJson);
            }
            if (exifFields != null && !exifFields.isEmpty()) {
                JSONObject exifFieldsJson = new JSONObject();
                exifFieldsJson.accumulateAll(exifFields);
                fieldGroupObj.accumulate(MediaField.fieldGroupType.MEDIA_EXIF.toString(), exifFieldsJson);
            }
            if (iptcFields != null && !iptcFields.isEmpty()) {
                JSONObject iptcFieldsJson = new JSONObject();
                iptcFieldsJson.accumulateAll(iptcFields);
                fieldGroupObj.accumulate(MediaField.fieldGroupType.MEDIA_IPTC.toString(), iptcFieldsJson);
            }
            if (xmpFields != null && !xmpFields.isEmpty()) {
                JSONObject xmpFieldsJson = new JSONObject();
                xmpFieldsJson.accumulateAll(xmpFields);
                fieldGroupObj.accumulate(MediaField.fieldGroupType.MEDIA_XMP.toString(), xmpFieldsJson);
            }
            mediaJsonObject.accumulate("fields", fieldGroupObj);
        }
        return mediaJsonObject;
    }

    public boolean hasFields() {
        List<Element> fieldList = getAllFields();
        if (fieldList != null && !fieldList.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * The method compares the field values between the passed in Media Object and this MediaVo object and returns a JSONObject that has the comparison
     * with two possible information, notifying change and addition of new field <[field_name,[{field_name, old_field_value}, changes]]> - changes
     * notified when there is difference in value of the field, and <[field_name, [{field_name, new_field_value}, new]]> - new is notified when the
     * field does not exist in the current indexed Version.
     * 
     * @return Method returns a change log of the field comparison
     */

    public com.google.gson.JsonObject compareFields(MediaVo mediaToCompare) {
        // Parses the net.sf.json result into Gson, the same way toJSONForm does.
        JSONObject comparison = compareFieldsJson(mediaToCompare);
        return comparison == null ? null : com.google.gson.JsonParser.parseString(comparison.toString()).getAsJsonObject();
    }

    private JSONObject compareFieldsJson(MediaVo mediaToCompare) {
        // Keys are field names, each holding a one-element array. For example, this {title: "A",
        // year: "1990"} against other {title: "B", place: "X"} gives title: [{title: "B", changes:
        // ""}], year: [{year: "1990"}] and place: [{place: "X", changes: "new"}].
        JSONObject comparisonResult = new JSONObject();
        Map<String, String> thisFieldMap = this.getFieldMap();
        Map<String, String> otherFieldMap = null;
        if (mediaToCompare != null) {
            otherFieldMap = mediaToCompare.getFieldMap();
        }
        JSONArray thisFieldJsonArray;
        String fieldName;
        String value;
        if (thisFieldMap != null && !thisFieldMap.isEmpty()) {
            Set<String> fieldList = thisFieldMap.keySet();
            for (Iterator<String> fieldNames = fieldList.iterator(); fieldNames.hasNext();) {
                fieldName = fieldNames.next();
                value = thisFieldMap.get(fieldName);
                thisFieldJsonArray = new JSONArray();
                JSONObject fieldJsonObject = new JSONObject();
                fieldJsonObject.put(fieldName, value);
                // When the other media has the field, its value replaces this one's in the output,
                // and an empty "changes" key marks a difference.
                if (otherFieldMap != null && otherFieldMap.containsKey(fieldName)) {
                    fieldJsonObject.put(fieldName, otherFieldMap.get(fieldName));
                    if (!value.equals(otherFieldMap.get(fieldName))) {
                        fieldJsonObject.put("changes", "");
                    }
                    // Crossing off matched names leaves the other map holding only fields this
                    // media lacks. getFieldMap builds a fresh map on each call, so the other media
                    // is not changed.
                    otherFieldMap.remove(fieldName);
                }
                thisFieldJsonArray.add(fieldJsonObject);
                comparisonResult.accumulate(fieldName, thisFieldJsonArray);
            }
            thisFieldMap.keySet().removeAll(comparisonResult.keySet());
        }
        if (otherFieldMap != null && !otherFieldMap.isEmpty()) {
            // otherMap now contains only new fields (the ones that does not exist in thisMap)
            // flag them as new
            for (Iterator<String> fieldNames = otherFieldMap.keySet().iterator(); fieldNames.hasNext();) {
                fieldName = fieldNames.next();
                thisFieldJsonArray = new JSONArray();
                JSONObject fieldJsonObject = new JSONObject();
                fieldJsonObject.put(fieldName, otherFieldMap.get(fieldName));
                fieldJsonObject.put("changes", "new");
                thisFieldJsonArray.add(fieldJsonObject);
                comparisonResult.accumulate(fieldName, thisFieldJsonArray);
            }
        }
        if (thisFieldMap != null && !thisFieldMap.isEmpty()) {
            // remaining fields of thisMap are flagged as removed
            for (Iterator<String> fieldNames = thisFieldMap.keySet().iterator(); fieldNames.hasNext();) {
                fieldName = fieldNames.next();
                thisFieldJsonArray = new JSONArray();
                JSONObject fieldJsonObject = new JSONObject();
                fieldJsonObject.put(fieldName, thisFieldMap.get(fieldName));
                fieldJsonObject.put("changes", "removed");
                thisFieldJsonArray.add(fieldJsonObject);
                comparisonResult.accumulate(fieldName, thisFieldJsonArray);
            }
        }
        return comparisonResult;
    }

    public void addOriginalMediaId(String mediaId) {
        // Appends a new element on every call; getOriginalMediaId reads only the first one in
        // document order.
        xmlDoc.getRootElement().addElement(ORIGINAL_MEDIAID).setText(mediaId);
    }

    public String getOriginalMediaId() {
        // First originalMediaId anywhere in the tree, or null when none was added.
        Node originalMediaIdNode = xmlDoc.selectSingleNode("//self::" + ORIGINAL_MEDIAID);
        if (originalMediaIdNode != null) {
            return originalMediaIdNode.getText();
        } else {
            return null;
        }
    }

    public void setBatchId(long batchId) {
        // Creates batchId when the document lacks it, and otherwise overwrites it.
        Element e = xmlDoc.getRootElement().element("batchId");
        (e == null ? xmlDoc.getRootElement().addElement("batchId") : e).setText(String.valueOf(batchId));
    }

    /** Keeps the sizes of the reference media (its mediaInfo) with this one; null removes them. */
    public void setRefMediaInfoList(MediaVo refMedia) {
        // Any earlier copy is detached first, so the document holds at most one
        // referenceMediaInfo.
        Element old = xmlDoc.getRootElement().element(REFERENCE_MEDIA_INFO);
        if (old != null) {
            old.detach();
        }
        if (refMedia != null) {
            Element ref = xmlDoc.getRootElement().addElement(REFERENCE_MEDIA_INFO);
            // The reference media's lpsDir is stored once for the block ("" when it is null), and
            // getRefMediaInfoList puts it in front of every file name.
            ref.addElement(LPSDIR).setText(StringUtils.defaultString(refMedia.getLpsValue()));
            for (ImageResFile res : refMedia.getMediaInfoList()) {
                Element info = ref.addElement("refInfo");
                info.addElement(FILENAME).setText(res.getResFileName());
                info.addElement(RESOLUTIONSIZE).setText(String.valueOf(res.getResolutionSize()));
                info.addElement(MEDIAFORMAT).setText(String.valueOf(res.getFormat()));
                info.addElement(WIDTH).setText(String.valueOf(res.getWidth()));
                info.addElement(HEIGHT).setText(String.valueOf(res.getHeight()));
            }
        }
    }

    /** The sizes of the reference media (file names under its lpsDir), or null without one. */
    public List<ImageResFile> getRefMediaInfoList() {
        // Null when no reference media was linked, and an empty list when the block has no refInfo
        // entries.
        Element ref = xmlDoc.getRootElement().element(REFERENCE_MEDIA_INFO);
        if (ref == null) {
            return null;
        }
        List<ImageResFile> list = new ArrayList<ImageResFile>();
        for (Element info : ref.elements("refInfo")) {
            // The lps directory is joined to each name, e.g. "d1" and "a.jpg" give "d1/a.jpg". The
            // numbers must parse as ints.
            list.add(new ImageResFile(ref.elementText(LPSDIR) + "/" + info.elementText(FILENAME), Integer.parseInt(info.elementText(RESOLUTIONSIZE)),
                    info.elementText(MEDIAFORMAT), Integer.parseInt(info.elementText(WIDTH)), Integer.parseInt(info.elementText(HEIGHT))));
        }
        return list;
    }

    public ImageAnalysis getImageAnalysis() {
        // Null when no analysis element is on the root; otherwise the element is handed to
        // ImageAnalysis.fromElement.
        Element e = xmlDoc.getRootElement().element(ImageAnalysis.ELEMENT);
        return e == null ? null : ImageAnalysis.fromElement(e);
    }

    /** Keeps the analysis in the media XML, in the place of an earlier one. */
    public void addImageAnalysis(ImageAnalysis analysis) {
        // Detaches an earlier analysis before adding the new one, so only one is kept; a null
        // analysis just removes the old one.
        Element e = xmlDoc.getRootElement().element(ImageAnalysis.ELEMENT);
        if (e != null) {
            e.detach();
        }
        if (analysis != null) {
            xmlDoc.getRootElement().add(analysis.toElement());
        }
    }

    /**
     * The URL of a size as getUrlSize(size, ignoreSource); every caller passes false for the two
     * later flags, which then ask for nothing more.
     */
    public String getUrlSize(int size, boolean ignoreSource, boolean absolute, boolean signed) {
        // The absolute and signed flags are not read.
        return getUrlSize(size, ignoreSource);
    }

    /**
     * Records a supplemental file of the media: its name, size and batch element (id, type, the
     * folder it is kept in), who added it, and the cloud URL, description and checksum where given.
     */
    public void addSupplMedia(String fileName, long size, MediaBatchElement element, String cloudUrl, User user, String description, String checksum) {
        // Entries are appended without checking for an existing one with the same name, and the
        // batch element must be non-null.
        Element list = xmlDoc.getRootElement().element(SUPPL_MEDIA_LIST);
        if (list == null) {
            list = xmlDoc.getRootElement().addElement(SUPPL_MEDIA_LIST);
        }
        Element suppl = list.addElement("supplMedia");
        suppl.addAttribute("id", String.valueOf(element.getBatchElementId()));
        suppl.addAttribute("fileName", fileName);
        suppl.addAttribute("size", String.valueOf(size));
        suppl.addAttribute("type", element.getElementType());
        suppl.addAttribute("path", element.getSrcFilePath());
        // Every new entry is marked local, and the added time is milliseconds since the epoch.
        suppl.addAttribute("local", "true");
        if (user != null) {
            suppl.addAttribute("addedBy", user.getUsername());
        }
        suppl.addAttribute("added", String.valueOf(System.currentTimeMillis()));
        if (cloudUrl != null) {
            suppl.addAttribute("cloudUrl", cloudUrl);
        }
        if (description != null) {
            suppl.addAttribute("description", description);
        }
        // A checksum passed in takes precedence over the batch element's own checksum, and the
        // attribute is left out when both are null.
        if (checksum != null || element.getChecksum() != null) {
            suppl.addAttribute("checksum", checksum != null ? checksum : element.getChecksum());
        }
    }

    /** Marks a supplemental file (by name and type) as kept locally; throws when the media has none such. */
    public void updateSupplMediaLocalStatus(String fileName, String type, User user) throws Exception {
        // Looks up the first entry with that file name and only then compares its type; a null
        // type skips the type check.
        Element suppl = supplElement("fileName", fileName);
        if (suppl == null || (type != null && !type.equals(suppl.attributeValue("type")))) {
            throw new Exception("No supplemental file " + fileName + " of type " + type);
        }
        suppl.addAttribute("local", "true");
    }

    /** Removes a supplemental file's entry by its id; false when there is none. */
    public boolean removeSupplMedia(String supplId) {
        // Detaches only the first entry with that id and reports whether one was found.
        Element suppl = supplElement("id", supplId);
        if (suppl != null) {
            suppl.detach();
        }
        return suppl != null;
    }

    private Element supplElement(String attribute, String value) {
        // Returns the first entry in document order whose attribute equals the value; a null value
        // or a missing list gives null.
        Element list = xmlDoc.getRootElement().element(SUPPL_MEDIA_LIST);
        if (list != null && value != null) {
            for (Element suppl : list.elements("supplMedia")) {
                if (value.equals(suppl.attributeValue(attribute))) {
                    return suppl;
                }
            }
        }
        return null;
    }

    private static Map<String, String> supplMap(Element suppl) {
        // LinkedHashMap keeps the attributes in the order they were added, so id and fileName come
        // first.
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (org.dom4j.Attribute a : suppl.attributes()) {
            map.put(a.getName(), a.getValue());
        }
        return map;
    }

    /** The media's supplemental files, each as its attributes (id, fileName, size, type, ...). */
    public List<Map<String, String>> getMediaSupplListJson() {
        // Gives an empty list rather than null when the media has no supplemental files.
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        Element supplList = xmlDoc.getRootElement().element(SUPPL_MEDIA_LIST);
        if (supplList != null) {
            for (Element suppl : supplList.elements("supplMedia")) {
                list.add(supplMap(suppl));
            }
        }
        return list;
    }

    /** One supplemental file by its name, or null. */
    public JSONObject getMediaSupplJson(String fileName) {
        // Only the first entry with that name is found, since addSupplMedia lets names repeat.
        Element suppl = supplElement("fileName", fileName);
        // MediaController.getSupplMetaData reads the id as "supplElementId"
        return suppl == null ? null : JSONObject.fromObject(supplMap(suppl)).element("supplElementId", suppl.attributeValue("id"));
    }

    /** One supplemental file by its id, or null. */
    public JSONObject getMediaSupplJsonById(String supplId) {
        // Gives the attributes alone, without the supplElementId copy that getMediaSupplJson adds.
        Element suppl = supplElement("id", supplId);
        return suppl == null ? null : JSONObject.fromObject(supplMap(suppl));
    }
}
