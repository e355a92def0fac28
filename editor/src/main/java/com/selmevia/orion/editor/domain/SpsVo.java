/*
 * Starts a new document with an empty spsList root. Each addSps call appends one sps element with
 * a key attribute and format, mediaType, size and url children. A key that is already present is
 * not checked.
 */
package com.selmevia.orion.editor.domain;

import com.selmevia.inscribe.domain.Sps;
import com.selmevia.orion.editor.support.BaseXMLDoc;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/** The image servers (SPS) of a collection as written to Media/Sps/sps.xml: spsList/sps[@key]. */
public class SpsVo extends BaseXMLDoc {

    public SpsVo() {
        xmlDoc = DocumentHelper.createDocument();
        xmlDoc.addElement("spsList");
    }

    public void addSps(Sps sps) {
        Element el = xmlDoc.getRootElement().addElement("sps").addAttribute("key", sps.getKey());
        // For a null object value, String.valueOf writes the text "null" instead of leaving the
        // element empty.
        el.addElement("format").setText(String.valueOf(sps.getFormat()));
        el.addElement("mediaType").setText(String.valueOf(sps.getMediaType()));
        el.addElement("size").setText(String.valueOf(sps.getSize()));
        el.addElement("url").setText(String.valueOf(sps.getUrl()));
    }
}
