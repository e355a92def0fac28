/*
 * Wraps a list of ImageResFile objects so that JAXB can write and read it as one root element,
 * imageResFileList.
 */
package com.selmevia.inscribe.domain.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import com.selmevia.inscribe.domain.ImageResFile;

/** XML wrapper of a list of {@link ImageResFile}s. */
@XmlRootElement(name = "imageResFileList")
@XmlAccessorType(XmlAccessType.FIELD)
public class ImageResFileList {

    /**
     * Empty by default. The constructor and setter keep the caller's list reference, which may be
     * null.
     */
    private List<ImageResFile> imageResFiles = new ArrayList<ImageResFile>();

    public ImageResFileList() {
    }

    public ImageResFileList(List<ImageResFile> imageResFiles) {
        this.imageResFiles = imageResFiles;
    }

    public List<ImageResFile> getImageResFiles() {
        return imageResFiles;
    }

    public void setImageResFiles(List<ImageResFile> imageResFiles) {
        this.imageResFiles = imageResFiles;
    }
}
