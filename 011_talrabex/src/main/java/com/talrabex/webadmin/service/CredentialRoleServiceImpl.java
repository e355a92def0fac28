/*
 * Service layer over CredentialRoleDAO, fetched from DAOFactory on each call. Most methods bracket
 * one DAO call with begin and commit. The bulk delete runs an HQL query on DBUtil's current
 * session inside that bracket. The delete by role name chains two public methods, a lookup and
 * then a delete, and each opens its own transaction.
 */
package com.talrabex.webadmin.service;

import com.talrabex.webadmin.dao.CredentialRoleDAO;
import com.talrabex.webadmin.dao.DAOFactory;
import com.talrabex.webadmin.domain.CredentialRole;
import com.talrabex.webadmin.util.db.DBUtil;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;

/**
 * Writes and listing hold the DBUtil lock for the whole transaction. Exceptions are rolled back
 * and printed; the writes then throw them on to the caller.
 */
public class CredentialRoleServiceImpl implements CredentialRoleService {

	public void addCredentialRole(CredentialRole credentialRole) {
		try {
            // The lock covers the DAO lookup, begin, save and commit, so another locked call
            // cannot slip in between them.
            synchronized (DBUtil.getLock()) {
                CredentialRoleDAO credentialRoleDao = DAOFactory.getFactory().getCredentialRoleDAO();
                credentialRoleDao.beginTransaction();
                credentialRole.setId(credentialRole.getId());
                credentialRoleDao.save(credentialRole);
                
                credentialRoleDao.commitTransaction();
            }
       	 } catch (Exception e) {
           DBUtil.rollback();
           e.printStackTrace();
           throw new RuntimeException(e);
       	 }
	}

	public void deleteCredentialRole(CredentialRole credentialRole) {
		try {
            synchronized (DBUtil.getLock()) {
                CredentialRoleDAO credentialRoleDao = DAOFactory.getFactory().getCredentialRoleDAO();
                credentialRoleDao.beginTransaction();

                credentialRoleDao.delete(credentialRole);
                
                credentialRoleDao.commitTransaction();
            }
        } catch (Exception e) {
            DBUtil.rollback();
            e.printStackTrace();
            throw new RuntimeException(e);
        }
	}

    public List<CredentialRole> listCredentialRoles() {
        return listCredentialRoles(null, null);
    }

	public List<CredentialRole> listCredentialRoles(Integer offset,
			Integer resultSize) {
		List<CredentialRole> credentialRoles = new ArrayList<CredentialRole>();

        try {
            synchronized (DBUtil.getLock()) {
                CredentialRoleDAO credentialRoleDao = DAOFactory.getFactory().getCredentialRoleDAO();
                credentialRoleDao.beginTransaction();

                credentialRoles = credentialRoleDao.getCredentialRoleList(offset, resultSize, null, true);

                credentialRoleDao.commitTransaction();
            }
        } catch (Exception e) {
            DBUtil.rollback();
            e.printStackTrace();
        }
        return credentialRoles;
	}
	
	/**
	 * Runs without the lock. A failure gives null rather than an empty list, so callers must check
	 * for null.
	 */
	public List<CredentialRole> getCredentialRoles(int credentialId) {
		try {
			CredentialRoleDAO credentialRoleDao = DAOFactory.getFactory().getCredentialRoleDAO();
			credentialRoleDao.beginTransaction();
			
			List<CredentialRole> credRoles = credentialRoleDao.getCredentialRoles(credentialId);
			
			credentialRoleDao.commitTransaction();
			return credRoles;
		} catch (Exception e) {
			DBUtil.rollback();
            e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Not declared in CredentialRoleService; deleteCredentialRolesByRoleName uses it to find the
	 * row to remove.
	 */
	public CredentialRole getCredentialRoleByRoleName(String roleName) {
		try {
			CredentialRoleDAO credentialRoleDao = DAOFactory.getFactory().getCredentialRoleDAO();
			credentialRoleDao.beginTransaction();
			
			// Only the role name is supplied. The other three filters stay null and the trailing
			// true is forwarded unchanged.
			List<CredentialRole> credRoles = credentialRoleDao.getCredentialRoleList(null, null, null, null, roleName, true);
			
			credentialRoleDao.commitTransaction();

			// Gives the first element in the DAO's order, so of two rows with the same name only
			// the first is returned. A null or empty list gives null.
			if (credRoles != null && credRoles.size() > 0) {
				return credRoles.get(0);
			} else {
				return null;
			}
		} catch (Exception e) {
			DBUtil.rollback();
            e.printStackTrace();
            // Here the catch returns null itself, not by falling through as the other getters do.
            return null;
		}
	}

	/**
	 * Every save shares the one transaction begun before the loop, and a single commit follows. An
	 * exception from any save skips the commit and goes to DBUtil.rollback. An empty list still
	 * begins and commits with no saves.
	 */
	@Override
	public void addAllCredentialRoles(List<CredentialRole> credentialRoleList) {
		try {
            synchronized (DBUtil.getLock()) {
                CredentialRoleDAO credentialRoleDao = DAOFactory.getFactory().getCredentialRoleDAO();
                credentialRoleDao.beginTransaction();
                
                for (CredentialRole credentialRole : credentialRoleList) {
                	credentialRoleDao.save(credentialRole);
                }
                
                credentialRoleDao.commitTransaction();
            }
       	 } catch (Exception e) {
           DBUtil.rollback();
           e.printStackTrace();
           throw new RuntimeException(e);
       	 }
	}

	@Override
	public void deleteCredentialRolesByCredentialId(int id) {
		// HQL bulk delete on the CredentialRole entity's credentialsId property, with one
		// positional parameter.
		String deleteByCredentialIdQuery = "DELETE FROM CredentialRole as cr WHERE cr.credentialsId=?";
		
		try {
            synchronized (DBUtil.getLock()) {
                // The DAO only frames the work with begin and commit; the delete itself runs on
                // DBUtil's current session.
                CredentialRoleDAO credentialRoleDao = DAOFactory.getFactory().getCredentialRoleDAO();
                credentialRoleDao.beginTransaction();
                
                // The int id is bound as a long at position 0. executeUpdate removes all matching
                // rows in one statement without loading them.
                Query q = DBUtil.getCurrentSession().createQuery(deleteByCredentialIdQuery).setLong(0, id);
                q.executeUpdate();
                
                credentialRoleDao.commitTransaction();
            }
       	 } catch (Exception e) {
           DBUtil.rollback();
           e.printStackTrace();
           throw new RuntimeException(e);
       	 }
	}
	
	/**
	 * Two separate transactions, a lookup and then a delete, run one after the other without a
	 * lock held between them. Nothing happens when the lookup returns null, whether no row matched
	 * or the lookup threw.
	 */
	public void deleteCredentialRolesByRoleName(String roleName) {
		CredentialRole cr = getCredentialRoleByRoleName(roleName);
		if (cr != null) {
			deleteCredentialRole(cr);
		}
	}
}
