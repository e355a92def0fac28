/*
 * Contract for an indexing report: a collection name, two success counters, paired failure names
 * and messages that can be merged from another report, and a text rendering.
 */
package com.selmevia.publisher.domain;

import java.util.List;

public interface Report {

    public long getTotalNumberOfSuccess();

    public void setTotalNumberOfSuccess(long total);

    public String getCollectionName();

    public void setCollectionName(String name);

    public void addErrorRecordInfo(String recordName, String errorMessage);

    public void addErrorRecordInfo(Report other);

    public List<String> getErrorResourceNames();

    public List<String> getErrorMessages();

    public String report();

    public long getNumberOfSuccess();

    public void setNumberOfSuccess(long i);

}
