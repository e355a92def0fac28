/*
 * Maps the GenericDAO calls onto a PublisherSolrServerAdapter that must be set before any write.
 * save sends the media's Solr document, delete removes it by id, and deleteByCollectionId removes
 * by the mediaCollectionId field. The lookups answer null, and beginTransaction does nothing.
 */
package com.selmevia.publisher.common.dao;

import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.common.solr.PublisherSolrServerAdapter;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Media of one Solr core (through its adapter). Saves and deletes are sent at once and become
 * visible at commitTransaction.
 */
public class SolrMediaDAO implements MediaDAO {

	protected final Log logger = LogFactory.getLog(getClass());

	protected PublisherSolrServerAdapter adapter = null;

	@Override
	public PublisherMedia findByPrimaryKey(Long id) {
		return null;
	}

	@Override
	public List<PublisherMedia> findByExample(PublisherMedia exampleInstance, String[] excludeProperty) {
		return null;
	}

	@Override
	public List<PublisherMedia> findAll(int startIndex, int fetchSize) {
		return null;
	}

	@Override
	public List<PublisherMedia> findByLocation(String latitude, String longitude, String distInKm) {
		return null;
	}

	@Override
	public PublisherMedia save(PublisherMedia entity) {
		// add answers null once all its retries have failed, and that null is turned into an
		// exception here.
		if (adapter.add(entity.getSolrInputDocument()) == null) {
			throw new IllegalStateException("could not index media " + entity.id());
		}
		return entity;
	}

	@Override
	public List<PublisherMedia> save(List<PublisherMedia> entities) {
		// Sends the media one at a time, so a failure stops the loop with the earlier media
		// already sent.
		for (PublisherMedia m : entities) {
			save(m);
		}
		return entities;
	}

	@Override
	public void delete(PublisherMedia entity) {
		try {
			adapter.deleteById(entity.id());
		} catch (Exception e) {
			throw new IllegalStateException("could not delete media " + entity.id(), e);
		}
	}

	@Override
	public void delete(List<PublisherMedia> entities) {
		for (PublisherMedia m : entities) {
			delete(m);
		}
	}

	@Override
	public void deleteByCollectionId(String collectionId) {
		try {
			// Backslashes are escaped before quotes so that the added escapes are not doubled. For
			// example, the collection a"b gives the query mediaCollectionId:"a\"b".
			adapter.deleteByQuery("mediaCollectionId:\"" + collectionId.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
			// Commits at once, so, unlike delete, the removal is visible when this returns.
			adapter.commit();
		} catch (Exception e) {
			throw new IllegalStateException("could not delete the media of collection " + collectionId, e);
		}
	}

	@Override
	public void beginTransaction() {
	}

	@Override
	public void commitTransaction() {
		try {
			adapter.commit();
		} catch (Exception e) {
			throw new IllegalStateException("commit failed", e);
		}
	}

	public void setAdapter(PublisherSolrServerAdapter adapter) { this.adapter = adapter; }
	public PublisherSolrServerAdapter getAdapter() { return adapter; }
}
