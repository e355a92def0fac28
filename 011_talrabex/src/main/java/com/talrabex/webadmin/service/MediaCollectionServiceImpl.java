/*
 * Passes MediaCollection requests through the MediaCollectionDAO that DAOFactory supplies, with
 * beginTransaction and commitTransaction around each DAO call. Saves, deletes and list reads hold
 * the object from DBUtil.getLock(), the same monitor the other service classes here take, so these
 * calls and theirs run one at a time. A read whose DAO call fails returns null or an empty list
 * rather than throwing.
 */
package com.talrabex.webadmin.service;

import com.talrabex.webadmin.dao.DAOFactory;
import com.talrabex.webadmin.dao.MediaCollectionDAO;
import com.talrabex.webadmin.domain.MediaCollection;
import com.talrabex.webadmin.util.db.DBUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Each method runs one DAO transaction. Failures are rolled back and printed; edit and delete
 * then throw them on to the caller.
 */
public class MediaCollectionServiceImpl implements MediaCollectionService {
	public MediaCollectionServiceImpl() {
		
	}
	
	@Override
	public void editMediaCollection(MediaCollection mc) {
		try {
			synchronized(DBUtil.getLock()) {
				MediaCollectionDAO mediaCollectionDao = DAOFactory.getFactory().getMediaCollectionDAO();
				mediaCollectionDao.beginTransaction();
				mediaCollectionDao.save(mc);
				mediaCollectionDao.commitTransaction();
			}
		} catch(Exception e) {
			// Rollback goes through DBUtil because the DAO variable is scoped inside the try and
			// can't be reached here.
			DBUtil.rollback();
			e.printStackTrace();
			// Wrapping lets checked exceptions leave a method whose signature declares none.
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void deleteMediaCollection(MediaCollection mc) {
		try {
			synchronized(DBUtil.getLock()) {
				MediaCollectionDAO mediaCollectionDao = DAOFactory.getFactory().getMediaCollectionDAO();
				mediaCollectionDao.beginTransaction();
				mediaCollectionDao.delete(mc);
				mediaCollectionDao.commitTransaction();
			}
		} catch(Exception e) {
			DBUtil.rollback();
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public MediaCollection getMediaCollection(String id) {
		try {
			MediaCollectionDAO mediaCollectionDao = DAOFactory.getFactory().getMediaCollectionDAO();
			mediaCollectionDao.beginTransaction();
			MediaCollection mc = mediaCollectionDao.getMediaCollection(id);
			mediaCollectionDao.commitTransaction();
			// Any throw, even from the commit after a successful read, ends in the null return
			// below.
			return mc;
		} catch(Exception e) {
			DBUtil.rollback();
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public List<MediaCollection> listMediaCollections() {
		return listMediaCollections(null,null);
	}
	
	@Override
	public List<MediaCollection> listMediaCollections(Integer offset, Integer resultSize) {
		List<MediaCollection> mediaCollections = new ArrayList<MediaCollection>();
		try {
			synchronized(DBUtil.getLock()) {
				MediaCollectionDAO mediaCollectionDao = DAOFactory.getFactory().getMediaCollectionDAO();
				mediaCollectionDao.beginTransaction();
				// If the commit below throws, the rows fetched here are still returned; the empty
				// default list survives only when this call throws.
				mediaCollections = mediaCollectionDao.getMediaCollectionList(offset, resultSize,true);
				mediaCollectionDao.commitTransaction();
			}
		} catch(Exception e) {
			DBUtil.rollback();
			e.printStackTrace();
		}
		return mediaCollections;
	}
}
