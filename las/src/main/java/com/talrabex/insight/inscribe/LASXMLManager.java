/*
 * Writes XML fragments as text into StringBuffers. startTag indents two spaces per level and opens
 * a tag. element adds the escaped value and the closing tag with a newline. The three convert
 * methods each return one block: media, indexProperty plus collectionInfo, or entity. Blocks that
 * hold child elements are closed by hand: the caller appends as many spaces as the opening level
 * gives, then calls endTagLine. Changing a level therefore means changing the matching literal
 * spaces too.
 */
package com.talrabex.insight.inscribe;

import com.talrabex.insight.core.util.XMLConstants;
import com.talrabex.insight.server.Field;
import com.talrabex.insight.server.ImageFile;
import com.talrabex.insight.server.inscribe.Entity;

import java.util.List;
import java.util.Map;

/**
 * Builds the parts of an archived entity file that LASXMLParser reads: media (mediaID, url),
 * indexProperty (userGroup, theme, accessLevel, who/what/where/when, title, summary),
 * collectionInfo (serverAddress, uniqueCollectionId, introductionText, field id/name) and the
 * entities (entityTypeName, entityID, institutionID, collectionID, vcID, entityFieldValues).
 */
public class LASXMLManager
{
  /**
   * The order here is the order of the elements in the indexProperty block; keys missing from the
   * map are left out.
   */
  protected static final String[] INDEX_PROPERTIES = {XMLConstants.USER_GROUP, XMLConstants.THEME,
    XMLConstants.ACCESS_LEVEL, XMLConstants.WHO, XMLConstants.WHAT, XMLConstants.WHERE, XMLConstants.WHEN,
    XMLConstants.TITLE, XMLConstants.SUMMARY};
  /**
   * These are written before the field id/name pairs inside collectionInfo.
   */
  protected static final String[] COLLECTION_PROPERTIES = {XMLConstants.SERVER_ADDRESS,
    XMLConstants.UNIQUE_COLLECTION_ID, XMLConstants.INTRODUCTION_TEXT};

  /**
   * Writes two spaces per level and no newline, so the caller appends either a value or a newline.
   * For example, indent 3 gives six spaces before the tag.
   */
  public static StringBuffer startTag(StringBuffer sb, String tag, int indent)
  {
    for (int i = 0; i < indent; i++) {
      sb.append("  ");
    }
    return sb.append(XMLConstants.START_TAG).append(tag).append(XMLConstants.CLOSE_TAG);
  }

  /**
   * Adds no indentation of its own, so a closing tag on its own line needs its spaces appended
   * first.
   */
  public static StringBuffer endTagLine(StringBuffer sb, String tag)
  {
    return sb.append(XMLConstants.CLOSE_TAG_OPEN).append(tag).append(XMLConstants.CLOSE_TAG).append(XMLConstants.NEW_LINE);
  }

  /**
   * String.valueOf writes a null value as the text "null" rather than skipping it.
   */
  protected static StringBuffer element(StringBuffer sb, String tag, Object value, int indent)
  {
    return endTagLine(startTag(sb, tag, indent).append(escape(String.valueOf(value))), tag);
  }

  /**
   * The ampersand is replaced first so that the ampersands of the entities added next are not
   * escaped again; "a<b&c" becomes "a&lt;b&amp;c".
   */
  public static String escape(String s)
  {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  /** One media element for the sizes (ImageFile) of an image: its id and at most max addresses. */
  public static String convertImageFiles(List imageFiles, int maxThumbnails)
  {
    StringBuffer sb = new StringBuffer();
    // No media block at all for a null or empty list.
    if (imageFiles == null || imageFiles.isEmpty()) {
      return "";
    }
    startTag(sb, XMLConstants.MEDIA, 1).append(XMLConstants.NEW_LINE);
    // The media id is taken from the first entry only.
    element(sb, XMLConstants.MEDIA_ID, ((ImageFile) imageFiles.get(0)).getImageID(), 2);
    // Both bounds apply: four files with maxThumbnails 3 give urls 0 to 2, and maxThumbnails 0
    // gives a media block with only its id.
    for (int i = 0; i < imageFiles.size() && i < maxThumbnails; i++) {
      element(sb, XMLConstants.URL, ((ImageFile) imageFiles.get(i)).getURL(), 2);
    }
    // Two spaces match the level-1 opening tag.
    return endTagLine(sb.append("  "), XMLConstants.MEDIA).toString();
  }

  /**
   * The index properties and the collection info of the map; a String[] value gives one element
   * per string, the "collectionInfo" list (insight.server.Field) one field id/name pair each.
   */
  public static String convertAdditionalProperties(Map map)
  {
    StringBuffer sb = new StringBuffer();
    // The block is written even if the map has none of the keys, leaving it empty.
    startTag(sb, XMLConstants.INDEX_PROPERTY, 1).append(XMLConstants.NEW_LINE);
    for (String key : INDEX_PROPERTIES) {
      appendValues(sb, key, map.get(key));
    }
    endTagLine(sb.append("  "), XMLConstants.INDEX_PROPERTY);
    startTag(sb, XMLConstants.COLLECTION_INFO, 1).append(XMLConstants.NEW_LINE);
    for (String key : COLLECTION_PROPERTIES) {
      appendValues(sb, key, map.get(key));
    }
    // Anything but a List, null included, adds no field elements; each list item is cast to Field.
    Object info = map.get(XMLConstants.COLLECTION_INFO);
    if (info instanceof List) {
      for (Object o : (List) info) {
        Field f = (Field) o;
        startTag(sb, XMLConstants.FIELD, 2).append(XMLConstants.NEW_LINE);
        element(sb, XMLConstants.ID, f.getFieldID(), 3);
        element(sb, XMLConstants.NAME, f.getFieldName(), 3);
        // Four spaces match the level-2 field tag.
        endTagLine(sb.append("    "), XMLConstants.FIELD);
      }
    }
    endTagLine(sb.append("  "), XMLConstants.COLLECTION_INFO);
    return sb.toString();
  }

  protected static void appendValues(StringBuffer sb, String key, Object value)
  {
    // Each string of an array becomes its own element with the same tag; an empty array or a null
    // value writes nothing.
    if (value instanceof String[]) {
      for (String s : (String[]) value) {
        element(sb, key, s, 2);
      }
    } else if (value != null) {
      element(sb, key, value, 2);
    }
  }

  /** One entity element with its ids and field values. */
  public static String convertEntity(Entity entity)
  {
    StringBuffer sb = new StringBuffer();
    // Levels run from 2 to 6; the closing spaces below are 10, 8, 6 and 4, for levels 5, 4, 3 and
    // 2.
    startTag(sb, XMLConstants.ENTITY_ELEMENT, 2).append(XMLConstants.NEW_LINE);
    element(sb, XMLConstants.ENTITY_TYPE_NAME_ELEMENT, entity.getEntityTypeName(), 3);
    element(sb, XMLConstants.ENTITY_ID_ELEMENT, entity.getEntityID(), 3);
    element(sb, XMLConstants.INSTITUTION_ID_ELEMENT, entity.getInstitutionID(), 3);
    element(sb, XMLConstants.COLLECTION_ID_ELEMENT, entity.getCollectionID(), 3);
    element(sb, XMLConstants.VC_ID_ELEMENT, entity.getVCID(), 3);
    startTag(sb, XMLConstants.ENTITY_FIELD_VALUES_ELEMENT, 3).append(XMLConstants.NEW_LINE);
    // Fields follow the map's iteration order; a field with an empty value list still gets its
    // fieldValue and an empty values element.
    for (Map.Entry<String, List<String>> e : entity.getFieldValues().entrySet()) {
      startTag(sb, XMLConstants.ENTITY_FIELD_VALUE_ELEMENT, 4).append(XMLConstants.NEW_LINE);
      element(sb, XMLConstants.ENTITY_FIELD_VALUE_FIELD_NAME_ELEMENT, e.getKey(), 5);
      startTag(sb, XMLConstants.ENTITY_FIELD_VALUE_VALUES_ELEMENT, 5).append(XMLConstants.NEW_LINE);
      for (String v : e.getValue()) {
        element(sb, XMLConstants.VALUE_ELEMENT, v, 6);
      }
      endTagLine(sb.append("          "), XMLConstants.ENTITY_FIELD_VALUE_VALUES_ELEMENT);
      endTagLine(sb.append("        "), XMLConstants.ENTITY_FIELD_VALUE_ELEMENT);
    }
    endTagLine(sb.append("      "), XMLConstants.ENTITY_FIELD_VALUES_ELEMENT);
    return endTagLine(sb.append("    "), XMLConstants.ENTITY_ELEMENT).toString();
  }
}
