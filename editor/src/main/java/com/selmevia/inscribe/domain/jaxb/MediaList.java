/*
 * Wraps a list of Media objects so that JAXB can write and read it as the root element mediaList.
 */
package com.selmevia.inscribe.domain.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import com.selmevia.inscribe.domain.Media;

/** XML wrapper of a list of {@link Media}s. */
@XmlRootElement(name = "mediaList")
@XmlAccessorType(XmlAccessType.FIELD)
public class MediaList {

    /**
     * Empty by default. The constructor and setter keep the passed list reference, which may be
     * null.
     */
    private List<Media> medias = new ArrayList<Media>();

    public MediaList() {
    }

    public MediaList(List<Media> medias) {
        this.medias = medias;
    }

    public List<Media> getMedias() {
        return medias;
    }

    public void setMedias(List<Media> medias) {
        this.medias = medias;
    }
}
