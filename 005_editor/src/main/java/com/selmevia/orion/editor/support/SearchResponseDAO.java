/*
 * Read-only view of one search response: field names, each hit as a map from field name to its
 * values, hit counts and facet values; callers read hits with getResults from 0 below size().
 */
package com.selmevia.orion.editor.support;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface SearchResponseDAO {
	public Collection<String> getFields();
    public Map<String, Collection<Object>>getResults(int i);
    /**
     * Callers use this to turn an indexed field name carrying a type suffix into the plain name
     * the template knows.
     */
    public String cleanFieldName(String field);
    public int size();
    public int totalNumFound();
    /** The facet values that start with prefix, at most num, each as "value&&&count". */
    public Collection<String> getValueList(String prefix, int num);
    public Collection<String> getFieldValues();
    public Map<String,Integer> getFacetFields(int minCount);
    public List<String> getFacets(String field, int minCount);
    public Map<String, Long> getFacets(String field);
}
