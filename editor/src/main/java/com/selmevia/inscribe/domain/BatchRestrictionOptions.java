/*
 * Holds one batch's automatic restriction settings as a JAXB bean whose fields are read and
 * written directly. The nested adapter turns the run time into the text LocalDateTime.toString
 * produces and reads it back with LocalDateTime.parse.
 */
package com.selmevia.inscribe.domain;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The restriction a batch gets applied automatically after it changed
 * (`batch_restriction_options`, one row per batch): the query, the restriction option, the users
 * still permitted and the time of day to run at.
 */
@XmlRootElement(name = "batchRestrictionOptions")
@XmlAccessorType(XmlAccessType.FIELD)
public class BatchRestrictionOptions implements Serializable {

    private static final long serialVersionUID = 1L;

    private long batchId;
    private String query;
    private String restrictionType;
    /**
     * Starts empty rather than null, so callers can add to it at once. The setter stores the given
     * list itself, so passing null makes the getter return null.
     */
    private List<String> permittedUserList = new ArrayList<String>();
    /**
     * JAXB has no built-in mapping for LocalDateTime, so without this adapter the run time could
     * not be written as XML text.
     */
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime runAt;

    /**
     * A null passes through as null in both directions, so a missing runAt element stays missing.
     * Text that LocalDateTime.parse rejects throws DateTimeParseException out of unmarshal.
     */
    public static class LocalDateTimeAdapter extends XmlAdapter<String, LocalDateTime> {
        @Override
        public LocalDateTime unmarshal(String v) {
            return v == null ? null : LocalDateTime.parse(v);
        }

        @Override
        public String marshal(LocalDateTime v) {
            // toString drops seconds that are zero and writes only hours and minutes, a form parse
            // still accepts, so every value read back equals the one written.
            return v == null ? null : v.toString();
        }
    }

    public long getBatchId() { return batchId; }
    public void setBatchId(long batchId) { this.batchId = batchId; }
    public String getQuery() { return query; }
    public void setQuery(String query) { this.query = query; }
    public String getRestrictionType() { return restrictionType; }
    public void setRestrictionType(String restrictionType) { this.restrictionType = restrictionType; }
    public List<String> getPermittedUserList() { return permittedUserList; }
    public void setPermittedUserList(List<String> permittedUserList) { this.permittedUserList = permittedUserList; }
    public LocalDateTime getRunAt() { return runAt; }
    public void setRunAt(LocalDateTime runAt) { this.runAt = runAt; }
}
