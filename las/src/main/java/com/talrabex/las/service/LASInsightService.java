package com.talrabex.las.service;

import com.talrabex.insight.server.Field;
import com.talrabex.las.insight.collection.CollectionAccess;

import java.util.List;

/**
 * InsightService on the collection and user servers of the collection access. The controllers
 * share one instance, so the collection access set by a request is kept for its thread only.
 */
public class LASInsightService implements InsightService {
	protected final ThreadLocal<CollectionAccess> collectionAccess = new ThreadLocal<CollectionAccess>();

	public void setCollectionAccess(CollectionAccess access) {
		collectionAccess.set(access);
	}

	public CollectionAccess getCollectionAccess() {
		return collectionAccess.get();
	}

	/** The fields of the selected collection, those of its primary entity type first. */
	@SuppressWarnings("unchecked")
	public List<Field> getFields() throws Exception {
		return getCollectionAccess().createEntityManager().getEntityFieldList();
	}

	/** The names of the user groups of the user server, sorted. */
	@SuppressWarnings("unchecked")
	public List<String> getUserGroupNames() {
		return getCollectionAccess().getUserGroupNames();
	}
}
