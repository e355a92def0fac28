package com.selmevia.publisher.common.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.solr.common.SolrInputDocument;

/**
 * A bag of Solr fields, each holding one or more values in the order they were added.
 */
public class SolrObject implements Serializable {

	private static final long serialVersionUID = 1L;

	protected Map<String, List<Object>> fields = new LinkedHashMap<String, List<Object>>();

	public void addField(String name, Object value) {
		List<Object> values = fields.get(name);
		if (values == null) {
			values = new ArrayList<Object>();
			fields.put(name, values);
		}
		values.add(value);
	}

	/** The first value of the field, or null. */
	public Object getFieldValue(String name) {
		List<Object> values = fields.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	/** Every value of the field as text, or null when it has none. */
	public List<String> getFieldValueList(String name) {
		List<Object> values = fields.get(name);
		if (values == null) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		for (Object v : values) {
			list.add(v == null ? null : v.toString());
		}
		return list;
	}

	public Set<String> getFieldNames() {
		return fields.keySet();
	}

	/** Hook for subclasses to add their derived fields before the document is sent. */
	public void prepareSolrInputDocument() {
	}

	/** A document holding every field and value of this object. */
	public SolrInputDocument getSolrInputDocument() {
		SolrInputDocument doc = new SolrInputDocument();
		for (Map.Entry<String, List<Object>> e : fields.entrySet()) {
			for (Object v : e.getValue()) {
				doc.addField(e.getKey(), v);
			}
		}
		return doc;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + fields;
	}
}
