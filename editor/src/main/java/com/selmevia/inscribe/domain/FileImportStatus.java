/*
 * Carries one uploaded file's name, its import status code and the id of the media created from
 * it, as a JAXB bean whose fields map directly to XML elements.
 */
package com.selmevia.inscribe.domain;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** The import state of one uploaded file of a batch, as the uploader asks for it. */
@XmlRootElement(name = "fileImportStatus")
@XmlAccessorType(XmlAccessType.FIELD)
public class FileImportStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fileName;
    private int status;
    private long mediaId;

    /**
     * JAXB needs this no-argument constructor to build instances while reading XML. The fields
     * stay null or zero until the matching elements fill them.
     */
    public FileImportStatus() {
    }

    public FileImportStatus(String fileName, int status, long mediaId) {
        this.fileName = fileName;
        this.status = status;
        this.mediaId = mediaId;
    }

    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public long getMediaId() { return mediaId; }
    public void setMediaId(long mediaId) { this.mediaId = mediaId; }
}
