package com.selmevia.orion.editor.support;

import java.util.Collection;
import java.util.Map;

public interface SearchResponseDAO {
	public Collection<String> getFields();
    /**
     * Callers read results by index, from 0 to size() - 1.
     */
    public Map<String, Collection<Object>>getResults(int i);
    public String cleanFieldName(String field);
    public int size();
    public int totalNumFound();
    public Collection<String> getValueList(String fieldName);
    public Collection<String> getFieldValues();
    public Map<String,Integer> getFacetFields(int minCount);
}
