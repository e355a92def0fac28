/*
 * Wraps a list of FileImportStatus objects so that JAXB can write and read it as one XML root
 * element, fileImportStatusList.
 */
package com.selmevia.inscribe.domain.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import com.selmevia.inscribe.domain.FileImportStatus;

/** XML wrapper of a list of {@link FileImportStatus}s. */
@XmlRootElement(name = "fileImportStatusList")
@XmlAccessorType(XmlAccessType.FIELD)
public class FileImportStatusList {

    /**
     * Empty by default. The constructor and setter put the caller's own list in its place rather
     * than a copy, so later changes to that list show up here.
     */
    private List<FileImportStatus> fileImportStatuses = new ArrayList<FileImportStatus>();

    public FileImportStatusList() {
    }

    public FileImportStatusList(List<FileImportStatus> fileImportStatuses) {
        this.fileImportStatuses = fileImportStatuses;
    }

    public List<FileImportStatus> getFileImportStatuses() {
        return fileImportStatuses;
    }

    public void setFileImportStatuses(List<FileImportStatus> fileImportStatuses) {
        this.fileImportStatuses = fileImportStatuses;
    }
}
