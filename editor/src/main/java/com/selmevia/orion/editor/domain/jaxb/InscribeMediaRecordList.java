/*
 * Carries a list of InscribeMediaRecord as one JAXB root element; when reading XML, JAXB builds it
 * through the no-argument constructor and fills the field directly.
 */
package com.selmevia.orion.editor.domain.jaxb;

import com.selmevia.orion.editor.domain.InscribeMediaRecord;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** XML wrapper of a list of InscribeMediaRecord (records with their media answered to the uploader). */
@XmlRootElement(name = "inscribeMediaRecordList")
@XmlAccessorType(XmlAccessType.FIELD)
public class InscribeMediaRecordList {

    /**
     * Initialised empty, so a wrapper built with no arguments gives an empty list. Field access
     * names each entry's XML element after this field, so renaming the field changes the document
     * format.
     */
    private List<InscribeMediaRecord> inscribeMediaRecords = new ArrayList<InscribeMediaRecord>();

    public InscribeMediaRecordList() {
    }

    /**
     * The list passed in is stored as is, not copied.
     */
    public InscribeMediaRecordList(List<InscribeMediaRecord> inscribeMediaRecords) {
        this.inscribeMediaRecords = inscribeMediaRecords;
    }

    public List<InscribeMediaRecord> getInscribeMediaRecords() {
        return inscribeMediaRecords;
    }

    public void setInscribeMediaRecords(List<InscribeMediaRecord> inscribeMediaRecords) {
        this.inscribeMediaRecords = inscribeMediaRecords;
    }
}
