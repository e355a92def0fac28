/*
 * JAXB root wrapper for a list of InscribeMedia; with field access the element name comes from the
 * medias field.
 */
package com.selmevia.orion.editor.domain.jaxb;

import com.selmevia.orion.editor.domain.InscribeMedia;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** XML wrapper of a list of InscribeMedia (media answered to the uploader). */
@XmlRootElement(name = "inscribeMediaList")
@XmlAccessorType(XmlAccessType.FIELD)
public class InscribeMediaList {

    /**
     * Empty by default, so getMedias returns an empty list, not null, until another list is set.
     */
    private List<InscribeMedia> medias = new ArrayList<InscribeMedia>();

    public InscribeMediaList() {
    }

    /**
     * Stores the given list without copying it.
     */
    public InscribeMediaList(List<InscribeMedia> medias) {
        this.medias = medias;
    }

    public List<InscribeMedia> getMedias() {
        return medias;
    }

    public void setMedias(List<InscribeMedia> medias) {
        this.medias = medias;
    }
}
