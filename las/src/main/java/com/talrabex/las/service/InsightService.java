package com.talrabex.las.service;

import com.talrabex.insight.server.Field;
import com.talrabex.las.insight.collection.CollectionAccess;

import java.util.List;

/**
 * The fields and user groups of the collection that a CollectionAccess has selected.
 */
public interface InsightService {
	public void setCollectionAccess(CollectionAccess collectionAccess);
	public CollectionAccess getCollectionAccess();
	public List<Field> getFields() throws Exception;
	public List<String> getUserGroupNames() throws Exception;
}
