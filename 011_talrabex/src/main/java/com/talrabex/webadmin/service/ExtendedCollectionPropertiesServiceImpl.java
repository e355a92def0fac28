/*
 * Service layer over ExtendedCollectionPropertiesDAO, fetched from DAOFactory per call. Each
 * method wraps one DAO call between begin and commit. The paged list method is public but not in
 * the interface, which only exposes the unpaged form.
 */
package com.talrabex.webadmin.service;

import com.talrabex.webadmin.dao.DAOFactory;
import com.talrabex.webadmin.dao.ExtendedCollectionPropertiesDAO;
import com.talrabex.webadmin.domain.ExtendedCollectionProperties;
import com.talrabex.webadmin.util.db.DBUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Save and list hold the DBUtil lock around begin, DAO call and commit. Any exception rolls back
 * and is printed; save then throws it on to the caller.
 */
public class ExtendedCollectionPropertiesServiceImpl implements ExtendedCollectionPropertiesService {

	public List<ExtendedCollectionProperties> listExtendedCollectionProperties() {
		// The unpaged list is the paged one called with null offset and size.
		return listExtendedCollectionProperties(null, null);
	}

	/**
	 * There is no separate update method, so whether save inserts or replaces existing properties
	 * is left to the DAO.
	 */
	public void addExtendedCollectionProperties(
			ExtendedCollectionProperties ecp) {
		try {
            synchronized (DBUtil.getLock()) {
                ExtendedCollectionPropertiesDAO ecpDao = DAOFactory.getFactory().getExtendedCollectionPropertiesDAO();
                ecpDao.beginTransaction();

                ecpDao.save(ecp);
                
                ecpDao.commitTransaction();
            }
        } catch (Exception e) {
            DBUtil.rollback();
            e.printStackTrace();
            throw new RuntimeException(e);
        }
	}

	public List<ExtendedCollectionProperties> listExtendedCollectionProperties(Integer offset, Integer resultSize) {
		// Stays empty, not null, when the DAO call or commit throws.
		List<ExtendedCollectionProperties> ecps = new ArrayList<ExtendedCollectionProperties>();

        try {
            synchronized (DBUtil.getLock()) {
                ExtendedCollectionPropertiesDAO ecpDao = DAOFactory.getFactory().getExtendedCollectionPropertiesDAO();
                ecpDao.beginTransaction();

                // Offset and resultSize pass through unchanged, and the true flag is forwarded as
                // is.
                ecps = ecpDao.getExtendedCollectionPropertiesList(offset, resultSize, true);

                ecpDao.commitTransaction();
            }
        } catch (Exception e) {
            DBUtil.rollback();
            e.printStackTrace();
        }
        return ecps;
	}

	/**
	 * No lock is taken. A missing entry and a failed lookup both give the caller null.
	 */
	public ExtendedCollectionProperties getExtendedCollectionProperties(String collectionId) {
		try {
            ExtendedCollectionPropertiesDAO ecpDao = DAOFactory.getFactory().getExtendedCollectionPropertiesDAO();
            ecpDao.beginTransaction();

            ExtendedCollectionProperties ecp = ecpDao.getExtendedCollectionProperties(collectionId);
            
            ecpDao.commitTransaction();
            
            return ecp;
            
        } catch (Exception e) {
            DBUtil.rollback();
            e.printStackTrace();
        }
        return null;
	}

}
