/*
 * Passes Presentation requests through the PresentationDAO from DAOFactory with a begin and commit
 * around each DAO call, holding DBUtil's shared lock for the save and the list read. Reads report
 * failure only by returning null or an empty list.
 */
package com.talrabex.webadmin.service;

import com.talrabex.webadmin.dao.DAOFactory;
import com.talrabex.webadmin.dao.PresentationDAO;
import com.talrabex.webadmin.domain.Presentation;
import com.talrabex.webadmin.util.db.DBUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Each method runs one DAO transaction. Errors are rolled back and printed; edit rethrows them.
 */
public class PresentationServiceImpl implements PresentationService {
	public PresentationServiceImpl() {
		
	}
	
	@Override
	public Presentation getPresentation(Integer id) {
		try {
			PresentationDAO presentationDao = DAOFactory.getFactory().getPresentationDAO();
			presentationDao.beginTransaction();
			Presentation p = presentationDao.getPresentation(id);
			presentationDao.commitTransaction();
			// Reached only if begin, fetch and commit all succeed; any throw falls through to the
			// null return.
			return p;
		} catch(Exception e) {
			DBUtil.rollback();
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public void editPresentation(Presentation p) {
		try {
			synchronized(DBUtil.getLock()) {
				PresentationDAO presentationDao = DAOFactory.getFactory().getPresentationDAO();
				presentationDao.beginTransaction();
				presentationDao.save(p);
				presentationDao.commitTransaction();
			}
		} catch(Exception e) {
			DBUtil.rollback();
			e.printStackTrace();
			// The unchecked wrapper lets the failure leave editPresentation, which declares no
			// exceptions.
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public List<Presentation> listPresentations() {
		// Delegates with both paging values null.
		return listPresentations(null,null);
	}
	
	@Override
	public List<Presentation> listPresentations(Integer offset, Integer resultSize) {
		List<Presentation> presentations = new ArrayList<Presentation>();
		try {
			synchronized(DBUtil.getLock()) {
				PresentationDAO presentationDao = DAOFactory.getFactory().getPresentationDAO();
				presentationDao.beginTransaction();
				// If the commit throws after this assignment, these rows are still returned.
				presentations = presentationDao.getPresentationList(offset, resultSize,true);
				presentationDao.commitTransaction();
			}
		} catch(Exception e) {
			DBUtil.rollback();
			e.printStackTrace();
		}
		return presentations;
	}
}
