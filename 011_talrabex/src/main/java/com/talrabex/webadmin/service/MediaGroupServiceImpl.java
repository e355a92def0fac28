/*
 * Passes MediaGroup requests through the MediaGroupDAO from DAOFactory, with one begin and commit
 * around each DAO call. The save and the list read hold DBUtil's shared lock during their
 * transaction. A failed lookup yields null and a failed list yields the empty list, so callers see
 * no exception from reads.
 */
package com.talrabex.webadmin.service;

import com.talrabex.webadmin.dao.DAOFactory;
import com.talrabex.webadmin.dao.MediaGroupDAO;
import com.talrabex.webadmin.domain.MediaGroup;
import com.talrabex.webadmin.util.db.DBUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Each method runs one DAO transaction. Errors are rolled back and printed; edit rethrows them.
 */
public class MediaGroupServiceImpl implements MediaGroupService {
	public MediaGroupServiceImpl() {
		
	}
	
	@Override
	public MediaGroup getMediaGroup(Integer id) {
		try {
			MediaGroupDAO mediaGroupDao = DAOFactory.getFactory().getMediaGroupDAO();
			mediaGroupDao.beginTransaction();
			MediaGroup mg = mediaGroupDao.getMediaGroup(id);
			mediaGroupDao.commitTransaction();
			return mg;
		} catch(Exception e) {
			DBUtil.rollback();
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public void editMediaGroup(MediaGroup mg) {
		try {
			synchronized(DBUtil.getLock()) {
				MediaGroupDAO mediaGroupDao = DAOFactory.getFactory().getMediaGroupDAO();
				mediaGroupDao.beginTransaction();
				mediaGroupDao.save(mg);
				mediaGroupDao.commitTransaction();
			}
		} catch(Exception e) {
			// DBUtil performs the rollback since the DAO is declared inside the try block.
			DBUtil.rollback();
			e.printStackTrace();
			// Rethrown unchecked so the caller sees the failure though editMediaGroup declares no
			// exceptions.
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public List<MediaGroup> listMediaGroups() {
		// Null offset and size are handed on unchanged; what they select is up to the DAO.
		return listMediaGroups(null,null);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public List<MediaGroup> listMediaGroups(Integer offset, Integer resultSize) {
		List<MediaGroup> mediaGroups = new ArrayList<MediaGroup>();
		try {
			synchronized(DBUtil.getLock()) {
				MediaGroupDAO mediaGroupDao = DAOFactory.getFactory().getMediaGroupDAO();
				mediaGroupDao.beginTransaction();
				// A commit failure after this assignment still returns the fetched groups.
				mediaGroups = mediaGroupDao.getMediaGroupList(offset, resultSize,true);
				mediaGroupDao.commitTransaction();
			}
		} catch(Exception e) {
			DBUtil.rollback();
			e.printStackTrace();
		}
		return mediaGroups;
	}
}
