/*
 * Reads and writes shared media collections in the SHARED_COLLECTIONS table through a JdbcTemplate
 * that exists only after setDataSource. Each row becomes a SharedMediaCollection whose id joins
 * institution, collection and unique collection ids with "~", and whose extended properties carry
 * the URI and crawl times. saveMediaCollection and the maintenance pair use one ReentrantLock: a
 * save waits while another thread holds maintenance, while the thread holding it may still save.
 */
package com.selmevia.insight.core.dao.jdbc;

import com.selmevia.insight.core.dao.MediaCollectionDao;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.SharedExtendedCollectionProperties;
import com.selmevia.insight.core.domain.SharedMediaCollection;
import com.selmevia.insight.core.domain.logic.Maintainable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * Shared (public) media collections in the SHARED_COLLECTIONS table. Writes run under the DAO's
 * maintenance lock: startMaintenance waits for a running write and holds further ones off until
 * endMaintenance.
 */
public class JdbcCollectionDao implements MediaCollectionDao, Maintainable {

	/**
	 * Base query for both readers, which append their own WHERE or ORDER BY.
	 */
	protected static final String SELECT = "SELECT COLLECTION_ID, INSTITUTION_ID, UNIQUE_COLLECTION_ID, COLLECTION_NAME, "
	        + "COLLECTION_TYPE, URI, LAST_CRAWL, LAST_PROCESSED FROM SHARED_COLLECTIONS";

	/**
	 * Null until setDataSource, so no query or save works before that call.
	 */
	protected JdbcTemplate jdbcTemplate = null;
	protected final ReentrantLock maintenanceLock = new ReentrantLock();

	/**
	 * Builds the composite id from the row, e.g. institution 5, collection 12 and unique id iiif
	 * give "5~12~iiif"; the properties take that composite id rather than the bare COLLECTION_ID.
	 */
	protected final RowMapper<SharedMediaCollection> rowMapper = new RowMapper<SharedMediaCollection>() {
		public SharedMediaCollection mapRow(ResultSet rs, int rowNum) throws SQLException {
			SharedMediaCollection mc = new SharedMediaCollection();
			mc.setCollectionId(rs.getString("COLLECTION_ID"));
			mc.setInstitutionId(rs.getString("INSTITUTION_ID"));
			mc.setUniqueCollectionId(rs.getString("UNIQUE_COLLECTION_ID"));
			mc.setId(mc.getInstitutionId() + "~" + mc.getCollectionId() + "~" + mc.getUniqueCollectionId());
			mc.setCollectionName(rs.getString("COLLECTION_NAME"));
			mc.setCollectionType(rs.getString("COLLECTION_TYPE"));
			SharedExtendedCollectionProperties props = new SharedExtendedCollectionProperties();
			props.setCollectionId(mc.getId());
			props.setUri(rs.getString("URI"));
			props.setLastCrawl(rs.getTimestamp("LAST_CRAWL"));
			props.setLastProcessed(rs.getTimestamp("LAST_PROCESSED"));
			mc.setExtendedCollectionProperties(props);
			return mc;
		}
	};

	public List<MediaCollection> getPublicMediaCollections() {
		// The query results are copied into an ArrayList typed to the interface's
		// List<MediaCollection>.
		return new ArrayList<MediaCollection>(jdbcTemplate.query(SELECT + " ORDER BY COLLECTION_ID", rowMapper));
	}

	public SharedMediaCollection getSharedCollection(String uri) {
		// When several rows share the URI, the first one returned is used.
		List<SharedMediaCollection> list = jdbcTemplate.query(SELECT + " WHERE URI = ?", rowMapper, uri);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Inserts a collection without a collection id (which the table gives it), else updates it.
	 */
	public void saveMediaCollection(MediaCollection mc) {
		// Released in finally, so a failing insert or update still frees the lock for maintenance
		// and other saves.
		maintenanceLock.lock();
		try {
			insertOrUpdate(mc);
		} finally {
			maintenanceLock.unlock();
		}
	}

	protected void insertOrUpdate(MediaCollection mc) {
		SharedExtendedCollectionProperties props = (SharedExtendedCollectionProperties) mc.getExtendedCollectionProperties();
		if (mc.getCollectionId() == null) {
			jdbcTemplate.update("INSERT INTO SHARED_COLLECTIONS (INSTITUTION_ID, UNIQUE_COLLECTION_ID, COLLECTION_NAME, "
			        + "COLLECTION_TYPE, URI, LAST_CRAWL, LAST_PROCESSED) VALUES (?, ?, ?, ?, ?, ?, ?)",
			        mc.getInstitutionId(), mc.getUniqueCollectionId(), mc.getCollectionName(), mc.getCollectionType(),
			        props.getUri(), props.getLastCrawl(), props.getLastProcessed());
			// The table assigns COLLECTION_ID, so it is read back by URI, and the composite id and
			// the properties' collection id are rebuilt from it.
			mc.setCollectionId(jdbcTemplate.queryForObject("SELECT COLLECTION_ID FROM SHARED_COLLECTIONS WHERE URI = ?",
			        String.class, props.getUri()));
			mc.setId(mc.getInstitutionId() + "~" + mc.getCollectionId() + "~" + mc.getUniqueCollectionId());
			props.setCollectionId(mc.getId());
		} else {
			// Only name, type, URI and times change; institution and unique collection id stay as
			// inserted. The string collection id is parsed to a Long here.
			jdbcTemplate.update("UPDATE SHARED_COLLECTIONS SET COLLECTION_NAME = ?, COLLECTION_TYPE = ?, URI = ?, "
			        + "LAST_CRAWL = ?, LAST_PROCESSED = ? WHERE COLLECTION_ID = ?", mc.getCollectionName(),
			        mc.getCollectionType(), props.getUri(), props.getLastCrawl(), props.getLastProcessed(),
			        Long.valueOf(mc.getCollectionId()));
		}
	}

	/**
	 * Blocks until no other thread is saving or in maintenance; each call must be matched by
	 * endMaintenance on the same thread.
	 */
	public void startMaintenance() {
		maintenanceLock.lock();
	}

	/**
	 * ReentrantLock.unlock throws IllegalMonitorStateException when the calling thread does not
	 * hold the lock.
	 */
	public void endMaintenance() {
		maintenanceLock.unlock();
	}

	public void setDataSource(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}
}
