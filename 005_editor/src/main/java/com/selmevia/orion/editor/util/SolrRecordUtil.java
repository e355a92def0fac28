package com.selmevia.orion.editor.util;

import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SolrRecordUtil {
	
	/** converts a Solr Response result or individual Document result (a Map)
	*    into a LinkedHashMap
	*/ 
	public static LinkedHashMap<String, Object> SolrDocToFieldValueMap (Map<String, Collection<Object>> solrRecord) {
				 	
		// Shallow copy in the input's key order. The value collections are the same objects, not
		// copies. Null input gives null.
		LinkedHashMap<String, Object> fieldValueMap = new LinkedHashMap<String, Object>();
							
	  	if (solrRecord == null ) return null;
		
		for (String key : solrRecord.keySet()) {			
			fieldValueMap.put (key, solrRecord.get(key));	
		}	
				
		return fieldValueMap;
	}
	
	/**
	 * Adds one entry per result, keyed by the first ln_ID value. A later result with the same id
	 * replaces the earlier map but keeps its position. Every result must hold ln_ID as a List.
	 */
	public static void constructFieldValueMap (SearchResponseDAO recordSearchResult, LinkedHashMap<String, Object> recordIdFieldValueMap) {
		constructFieldValueMap(recordSearchResult, recordIdFieldValueMap, false);
	}

	/**
	 * As above; with allTemplateFields the template fields of the other types (_i, _l, _f, _dt, _p)
	 * are kept under their cleaned names too, not only the "_s" ones.
	 */
	public static void constructFieldValueMap (SearchResponseDAO recordSearchResult, LinkedHashMap<String, Object> recordIdFieldValueMap, boolean allTemplateFields) {

			
			if (recordSearchResult != null && recordSearchResult.size() > 0) {
				int n = recordSearchResult.size();
				
				for (int i=0; i<n; i++) {
					
					Map<String, Collection<Object>> record = recordSearchResult.getResults(i);
					LinkedHashMap<String, Object> solrFieldValueMap   = SolrRecordUtil.SolrDocToFieldValueMap (record);
					LinkedHashMap<String, Object> fieldValueMap = new LinkedHashMap<String, Object>();
					
	
					for (Map.Entry<String, Object> entry : solrFieldValueMap.entrySet()) {
						
						String field = entry.getKey();
						
						// Fields ending "_s" are kept under their cleaned name and dropped if that
						// name is blank. Other fields are kept only if INTERNAL.isKey accepts
						// them, so "title_i" is dropped while ln_ID, needed as the key, is kept.
						if (field.endsWith(SearchDAO.STRING_SUFFIX) || (allTemplateFields && !SearchDAO.INTERNAL.isKey(field)
								&& !field.endsWith(SearchDAO.AUTO_SUFFIX))) {			
					      	// only keep string type template field
							field = recordSearchResult.cleanFieldName(field);
							if (field !=null && StringUtils.isNotBlank(field))
								fieldValueMap.put (field, entry.getValue());
						}
						else {					
								// for fields with basic types, only keep internal fields (i.e., ln_* )
							if (SearchDAO.INTERNAL.isKey(field))	
	
								fieldValueMap.put (field, entry.getValue());
	
							}
					}
															
					((LinkedHashMap) recordIdFieldValueMap).put (((List) fieldValueMap.get("ln_ID")).get(0), fieldValueMap);
				}
			}	
			
			
	}
	

	/**
	 * Puts prefix before each term of q that names no field and joins the terms with separator:
	 * ("harbour map", "ln_TEXT:", " AND ") gives "ln_TEXT:harbour AND ln_TEXT:map". A blank q is
	 * given back as it is; the operators AND, OR and NOT stay between their terms.
	 */
	public static String prependFieldToTerms(String q, String prefix, String separator) {
		if (StringUtils.isBlank(q)) return q;
		StringBuilder sb = new StringBuilder();
		boolean operator = true;
		for (String term : q.trim().split("\\s+")) {
			if (term.equals("AND") || term.equals("OR") || term.equals("NOT")) {
				sb.append(' ').append(term).append(' ');
				operator = true;
				continue;
			}
			if (!operator) sb.append(separator);
			sb.append(term.contains(":") ? term : prefix + term);
			operator = false;
		}
		return sb.toString().trim();
	}
}
