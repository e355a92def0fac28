/*
 * Holds a category of allowed terms as a dom4j document, either a flat list or a nested hierarchy,
 * and renders it as JSON for form widgets. One constructor builds a new document with metadata and
 * an empty categoryRoot, and the other wraps a loaded document, reading its type from the root's
 * type attribute and collecting every term value. contains checks those collected values, and
 * toJSON walks categoryRoot through generateSubMenu for hierarchies.
 */
package com.selmevia.orion.editor.domain;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.orion.editor.support.BaseXMLDoc;
import com.selmevia.orion.editor.support.CollectionTools;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Category extends BaseXMLDoc {

  public enum type {
    HIERARCHY,
    LIST
  }

  public final String CATEGORYROOT = "categoryRoot";
  public final String TERM = "term";

  private final Element ePointer;
  private final type categoryType;
  private LunaCollectionId lunaCollectionId = null;
  String id = "";
  /**
   * Text of the value child of every term, in document order; only the loading constructor fills
   * it, so a newly built category contains nothing.
   */
  ArrayList<String> values = new ArrayList<String>();

  public Category(type type, LunaCollectionId lunaCollectionId, String id,
      com.selmevia.insight.core.domain.User userObj) throws Exception {
    this.lunaCollectionId = lunaCollectionId;
    this.id = id;
    categoryType = type;
    xmlDoc = DocumentHelper.createDocument();
    xmlDoc.addElement("category")
            .addAttribute("type", categoryType.toString());

    Element root = xmlDoc.getRootElement();
    Element meta = root.addElement("meta");
    meta.addElement("createdDate").setText(CollectionTools.formatDate());
    meta.addElement("creator").setText("admin");
    root.addElement("itemID").setText(id);
    Element collectionInfo = root.addElement("collectionInfo");
    collectionInfo.addElement("uniqueCollectionId").setText(String.valueOf(lunaCollectionId.getUniqueCollectionId()));
    collectionInfo.addElement("collectionID").setText(lunaCollectionId.getCollectionId());
    collectionInfo.addElement("institutionID").setText(lunaCollectionId.getInstitutionId());

    // Runs after itemID and collectionInfo are added, and categoryRoot is appended after it, so
    // categoryRoot is the last child of the root and holds the terms.
    setMetaInfo(userObj, "created");

    ePointer = xmlDoc.getRootElement().addElement(this.CATEGORYROOT);

  }

  public Category(LunaCollectionId collectionid, String id, Document doc) throws Exception {
    this.id = id;
    xmlDoc = doc;
    // valueOf needs the attribute to be exactly HIERARCHY or LIST; any other text throws
    // IllegalArgumentException, and a missing attribute throws NullPointerException.
    categoryType = type.valueOf(xmlDoc.getRootElement().attributeValue("type"));
    ePointer = xmlDoc.getRootElement().element(CATEGORYROOT);
    // The XPath matches terms at any depth, so a hierarchy is flattened and contains() sees child
    // terms as well as top-level ones; a term without a value child adds null.
    for (Element e : (List<Element>)(List) xmlDoc.selectNodes("//descendant-or-self::" + "term")) {
      values.add(e.elementText("value"));
    }
  }

  public type getType() {
    return categoryType;
  }

  public boolean contains(String key) {
    return values.contains(key);
  }

  @Override
  public String toJSON() {
    JSONArray jsa = new JSONArray();
    // A list is returned as a flat array of strings, e.g. ["red","blue"], taken from values
    // without reading the XML again.
    if (categoryType == type.LIST) {
      jsa.addAll(values);
      return jsa.toString();
    }

    // Hierarchy example: categoryRoot holding term A with child term B gives
    // [{"value":"A","submenu":{"itemdata":[{"value":"B"}]}}], and a term without children gets no
    // submenu key.
    Element e = xmlDoc.getRootElement().element(CATEGORYROOT);

    for (Element t : e.elements(TERM)) {
      JSONObject trm = new JSONObject();
      trm.accumulate("value", t.elementText("value"));
      if (t.elements(TERM).size() > 0) {
        JSONObject sm = new JSONObject();
        sm.accumulate("itemdata", generateSubMenu(t, true));

        trm.accumulate("submenu", sm);
      }
      jsa.add(trm);
    }


    return jsa.toString();
  }

  /**
   * Builds the itemdata array for one level by recursion, with one object for each direct term
   * child of r, so the nesting depth of the output follows the XML.
   */
  public JSONArray generateSubMenu(Element r, boolean isChild) {
    JSONArray jsa = new JSONArray();

    for (Element t : r.elements("term")) {
      JSONObject trm = new JSONObject();
      trm.accumulate("value", t.elementText("value"));
      if (t.elements("term").size() > 0) {
        JSONObject sm = new JSONObject();
        sm.accumulate("itemdata", generateSubMenu(t, true));

        trm.accumulate("submenu", sm);
      }
      jsa.add(trm);
    }

    return jsa;
  }

}
