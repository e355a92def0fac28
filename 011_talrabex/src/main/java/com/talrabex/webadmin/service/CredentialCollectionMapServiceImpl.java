/*
 * Service layer over CredentialCollectionMapDAO, fetched fresh from DAOFactory in every method.
 * Each method brackets exactly one DAO call with begin and commit, in that order. All rollbacks go
 * through DBUtil, not through the DAO.
 */
package com.talrabex.webadmin.service;

import com.talrabex.webadmin.dao.CredentialCollectionMapDAO;
import com.talrabex.webadmin.dao.DAOFactory;
import com.talrabex.webadmin.domain.CredentialCollectionMap;
import com.talrabex.webadmin.util.db.DBUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes and listing hold the DBUtil lock around begin, one DAO call and commit. Exceptions are
 * rolled back and printed; a failed add or delete throws it on to the caller.
 */
public class CredentialCollectionMapServiceImpl implements CredentialCollectionMapService {
	
	public void addCredentialCollectionMap(CredentialCollectionMap credentialCollectionMap) {
		
		try {
            // The lock is the same object the other services in this package synchronize on, so
            // these writes never interleave with theirs.
            synchronized (DBUtil.getLock()) {
                CredentialCollectionMapDAO credentialCollectionMapDao = DAOFactory.getFactory().getCredentialCollectionMapDAO();
                credentialCollectionMapDao.beginTransaction();

                credentialCollectionMapDao.save(credentialCollectionMap);
                
                credentialCollectionMapDao.commitTransaction();
            }
        } catch (Exception e) {
            DBUtil.rollback();
            e.printStackTrace();
            // The RuntimeException carries the original as its cause, so callers see the failure
            // without needing a throws clause.
            throw new RuntimeException(e);
        }
	}
	
	public void deleteCredentialCollectionMap(CredentialCollectionMap ccm) {
		try {
            synchronized (DBUtil.getLock()) {
            	
            	CredentialCollectionMapDAO credentialCollectionMapDAO = DAOFactory.getFactory().getCredentialCollectionMapDAO();
            	credentialCollectionMapDAO.beginTransaction();

            	credentialCollectionMapDAO.delete(ccm);
                
            	credentialCollectionMapDAO.commitTransaction();
            }
        } catch (Exception e) {
            // Reached for a failure in getting the DAO, beginning, deleting or committing. Commit
            // is skipped in each case, and the lock is already released here.
            DBUtil.rollback();
            e.printStackTrace();
            throw new RuntimeException(e);
        }
	}

	    public List<CredentialCollectionMap> listCredentialCollectionMaps() {
	        // The unpaged form forwards null offset and size to the paged one.
	        return listCredentialCollectionMaps(null, null);
	    }

		public List<CredentialCollectionMap> listCredentialCollectionMaps(Integer offset,
				Integer resultSize) {
			
	        // An empty list is returned if the DAO call or commit throws.
	        List<CredentialCollectionMap> credentialCollectionMaps = new ArrayList<CredentialCollectionMap>();

	        try {
	            synchronized (DBUtil.getLock()) {
	                CredentialCollectionMapDAO credentialCollectionMapDao = DAOFactory.getFactory().getCredentialCollectionMapDAO();
	                credentialCollectionMapDao.beginTransaction();

	                // The third argument, null, and the trailing true go unchanged to the DAO;
	                // their effect is defined there.
	                credentialCollectionMaps = credentialCollectionMapDao.getCredentialCollectionMapList(offset, resultSize, null, true);

	                credentialCollectionMapDao.commitTransaction();
	            }
	        } catch (Exception e) {
	            DBUtil.rollback();
	            e.printStackTrace();
	        }
	        return credentialCollectionMaps;
		}
		
		/**
		 * Takes no lock. Any exception leads to rollback, a printed trace and a null return, the
		 * same value as a lookup that found nothing.
		 */
		public CredentialCollectionMap getCredentialCollectionMap(Integer credentialId, String collectionId) {
			try {
				CredentialCollectionMapDAO credentialCollectionMapDao = DAOFactory.getFactory().getCredentialCollectionMapDAO();
				credentialCollectionMapDao.beginTransaction();
				
				CredentialCollectionMap ccm = credentialCollectionMapDao.getCredentialCollectionMap(credentialId, collectionId);
				
				credentialCollectionMapDao.commitTransaction();
				
				return ccm;
			} catch (Exception e) {
				DBUtil.rollback();
				e.printStackTrace();
			}
			
			return null;
		}
}
