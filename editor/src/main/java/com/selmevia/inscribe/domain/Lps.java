package com.selmevia.inscribe.domain;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The path segment under which a batch's media files are stored and served ("lpsDir" of a media
 * record): one folder per collection and batch, e.g. "3/45", where the media processor and
 * MediaManager keep them (media.baseMediaDir/unique collection id/batch id).
 */
@XmlRootElement(name = "lps")
@XmlAccessorType(XmlAccessType.FIELD)
public class Lps implements Serializable {

    private static final long serialVersionUID = 1L;

    private long lpsId;
    private String lpsValue;

    public Lps() {
    }

    public Lps(String lpsValue) {
        this.lpsValue = lpsValue;
    }

    public Lps(long lpsId, String lpsValue) {
        this.lpsId = lpsId;
        this.lpsValue = lpsValue;
    }

    /** The user is no folder level: the media processor is told it for the default collection only. */
    public Lps(LunaCollectionId lunaCollectionId, int userId, long batchId) {
        this(lunaCollectionId.getUniqueCollectionId() + "/" + batchId);
    }

    public long getLpsId() { return lpsId; }
    public void setLpsId(long lpsId) { this.lpsId = lpsId; }
    public String getLpsValue() { return lpsValue; }
    public void setLpsValue(String lpsValue) { this.lpsValue = lpsValue; }
}
