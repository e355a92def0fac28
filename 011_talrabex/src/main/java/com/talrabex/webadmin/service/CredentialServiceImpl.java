/*
 * Service layer over CredentialDAO, fetched from DAOFactory on each call. Every method makes one
 * DAO call between begin and commit and sends failures to DBUtil.rollback. The two getters run
 * outside the shared lock and return null on any exception.
 */
package com.talrabex.webadmin.service;

import com.talrabex.webadmin.dao.CredentialDAO;
import com.talrabex.webadmin.dao.DAOFactory;
import com.talrabex.webadmin.domain.Credential;
import com.talrabex.webadmin.util.db.DBUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Add, delete and list hold the DBUtil lock for the whole transaction. Exceptions roll back
 * through DBUtil and print the trace; add and delete then throw them on to the caller.
 */
public class CredentialServiceImpl implements CredentialService {

    public void addCredential(Credential credential) {

        try {
            // The lock spans the whole DAO lookup, begin, save and commit sequence, not just the
            // save.
            synchronized (DBUtil.getLock()) {
                CredentialDAO credentialDao = DAOFactory.getFactory().getCredentialDAO();
                credentialDao.beginTransaction();

                credentialDao.save(credential);
                
                credentialDao.commitTransaction();
            }
        } catch (Exception e) {
            DBUtil.rollback();
            e.printStackTrace();
            // Wrapping keeps the interface free of checked exceptions and keeps the original
            // failure as the cause.
            throw new RuntimeException(e);
        }
    }

    public void deleteCredential(Credential credential) {
        try {
            synchronized (DBUtil.getLock()) {
                CredentialDAO credentialDao = DAOFactory.getFactory().getCredentialDAO();
                credentialDao.beginTransaction();

                credentialDao.delete(credential);
                
                credentialDao.commitTransaction();
            }
        } catch (Exception e) {
            DBUtil.rollback();
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public List<Credential> listCredentials() {
        // Null paging arguments go straight to the DAO through the two-argument form.
        return listCredentials(null, null);
    }

    public List<Credential> listCredentials(Integer offset, Integer resultSize) {

        // This starting empty list is what callers get if the list call or commit throws.
        List<Credential> credentials = new ArrayList<Credential>();

        try {
            synchronized (DBUtil.getLock()) {
                CredentialDAO credentialDao = DAOFactory.getFactory().getCredentialDAO();
                credentialDao.beginTransaction();

                // The null third argument and the true flag go to the DAO as they are.
                credentials = credentialDao.getCredentialList(offset, resultSize, null, true);

                credentialDao.commitTransaction();
            }
        } catch (Exception e) {
            DBUtil.rollback();
            e.printStackTrace();
        }
        return credentials;
    }
    
    /**
     * Null comes back both when the DAO finds no credential for the name and when any step throws.
     */
    public Credential getCredentialByName(String name) {
    	try {
            CredentialDAO credentialDao = DAOFactory.getFactory().getCredentialDAO();
            credentialDao.beginTransaction();
            
            Credential cred = credentialDao.getCredentialByName(name);
            
            credentialDao.commitTransaction();

            return cred;
        } catch (Exception e) {
            DBUtil.rollback();
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Same pattern as getCredentialByName, keyed by the int id. An exception is printed and turns
     * into a null return, never an error for the caller.
     */
    public Credential getCredential(int id) {
    	try {
    		CredentialDAO credentialDao = DAOFactory.getFactory().getCredentialDAO();
    		credentialDao.beginTransaction();
    		
    		Credential cred = credentialDao.getCredential(id);
    		
    		credentialDao.commitTransaction();
    		
    		return cred;
    	} catch (Exception e) {
            DBUtil.rollback();
            e.printStackTrace();
        }
    	
    	return null;
    }
}
