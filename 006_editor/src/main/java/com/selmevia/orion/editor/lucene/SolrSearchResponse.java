/*
 * Wraps one Solr QueryResponse behind the search response interface, answering document counts,
 * per-document field maps and facet lookups. The constructor keeps the response only when it holds
 * a result list, and it caches the field names of the first document. Facet methods read straight
 * from the facet data on that response.
 */
package com.selmevia.orion.editor.lucene;

import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;

public class SolrSearchResponse implements SearchResponseDAO {
	
	protected QueryResponse qr = null;
	private static final Logger logger = Logger.getLogger(SolrSearchResponse.class);
	protected Collection<String> fields = new ArrayList<String>();
	
	public SolrSearchResponse(QueryResponse qr ) {
		
		// When the response or its result list is null, qr stays null and fields stays an empty
		// list.
		if(qr != null && qr.getResults() != null) {
			this.qr = qr;
			if(qr.getResults().size() > 0) {
				try {
					// Field names are taken from the first document only and are returned later by
					// getFieldValues.
					fields = qr.getResults().get(0).getFieldNames();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	} 
	
	/**
	 * Reads the first value stored under the internal collection key and replaces each "-" with
	 * "~", so "ABC-1-2" becomes "ABC~1~2". It returns null when the key is absent.
	 */
	@SuppressWarnings("unchecked")
	public static String getLunaCollectionId(Map<String, Collection<Object>> fieldValueMap) {
		
		String lunaCollectionId = null;
		
		if(fieldValueMap.containsKey(SearchDAO.INTERNAL._COLLECTION.toString())) {
			lunaCollectionId = (String) ((List<Object>) fieldValueMap.get(SearchDAO.INTERNAL._COLLECTION.toString())).get(0);
			if(lunaCollectionId != null) {
				lunaCollectionId = lunaCollectionId.replace("-", "~");
			}
		}
		return lunaCollectionId;
	}

	@Override
	public int size() {
		if(qr != null && qr.getResults() != null && qr.getResults().size() >= 0) {
			return  qr.getResults().size();
		} else {
			return 0;
		}
	}

	@Override
	public Map<String, Collection<Object>> getResults(int i) {
		
		if(qr != null && qr.getResults().size() != 0 ) {
			SolrDocument sd = qr.getResults().get(i);
			return sd.getFieldValuesMap();
		} else {
			return null;
		}
	}

	@Override
	public Collection<String> getFields() {
		
		if(qr != null && qr.getResults().size() != 0) {
			SolrDocument sd = qr.getResults().get(0);
			Collection<String> c = new ArrayList<String>(sd.getFieldNames());
			c.remove("text");
			c.remove("type");
			return c;
		} else {
			return null;
		}
	}
	
	@Override
	public String cleanFieldName(String name) {
		
		// Strips the last underscore suffix unless the name starts with "ln_". For example
		// "title_t" becomes "title", "a_b_c" becomes "a_b", and "ln_title" is left unchanged.
		if(name.contains("_") && !name.startsWith("ln_")) {
			name = name.substring(0, name.lastIndexOf("_"));
		} 
		return name;
	}
	
	@Override
	public int totalNumFound() {
		
		if(qr != null && qr.getResults() != null && qr.getResults().size() >= 0) {
			// This is the total number of matches reported by Solr, not the number of documents in
			// this page, and it is narrowed from long to int.
			return (int) qr.getResults().getNumFound(); 
		} else {
			return 0;
		}
	}

	/**
	 * Uses the first facet field of the response and returns up to num entries of the form
	 * "name&&&count", such as "Paris&&&12". Only names that start with the prefix, ignoring case,
	 * are kept, and an empty prefix matches every name.
	 */
	@Override
	public Collection<String> getValueList(String prefix, int num) {

		Collection<String> ret = new ArrayList<String>();
		String fld = qr.getFacetFields().get(0).getName();
		int i = 0;
		if( qr.getFacetField(fld).getValues() != null ) {
			for(FacetField.Count c : qr.getFacetField(fld).getValues()) {
				// The counter grows only for kept entries, so num limits matches rather than
				// values scanned.
				if(i >= num) { return ret; }
				 if(prefix.isEmpty() || StringUtils.startsWithIgnoreCase(c.getName(), prefix) ) {
					ret.add(c.getName() + "&&&" + c.getCount());
					i++;
				}
			}
		} 
		return ret;
	}
	
	@Override
	public Collection<String> getFieldValues() {
		return fields;
	}
	 
	/**
	 * Maps each facet field name to its number of distinct values, keeping only fields that have
	 * at least minCount values. It returns null when there is no response.
	 */
	@Override
    public Map<String, Integer> getFacetFields(int minCount) {

        if (qr == null) {
            return null;
        }

        Map<String, Integer> ret = new HashMap<String, Integer>();

        if (CollectionUtils.isNotEmpty(qr.getFacetFields())) {
            List<FacetField> facetFields = qr.getFacetFields();
            int n = facetFields.size();
            for (int i = 0; i < n; i++) {
                FacetField field = facetFields.get(i);
                if (field.getValueCount() >= minCount) {
                    ret.put(field.getName(),
                            field.getValueCount());
                }
            }
        }
        return ret;
    }

	/**
	 * Returns the facet value names whose document count is at least minCount, in the order Solr
	 * returned them.
	 */
	@Override
	public List<String> getFacets(String field, int minCount) {
		
		List<String> toReturn = new ArrayList<String>();
		FacetField f = qr.getFacetField(field);
		List<FacetField.Count> v = f.getValues();
		for (FacetField.Count c: v) {
			if (c.getCount() >= minCount)
				toReturn.add(c.getName());
		}
		return toReturn;
	}

	@Override
	public Map<String, Long> getFacets(String field) {
		
		// A LinkedHashMap keeps the facet values in the order Solr returned them, with each name
		// mapped to its count.
		Map<String, Long> toReturn = new LinkedHashMap<String,Long>();
		FacetField f = qr.getFacetField(field);
		List<FacetField.Count> v = f.getValues();
		for (FacetField.Count c: v) {
			toReturn.put(c.getName(),c.getCount());
		}
		return toReturn;		
	}

}
