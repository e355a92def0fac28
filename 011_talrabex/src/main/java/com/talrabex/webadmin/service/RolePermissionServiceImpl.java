/*
 * Reads and writes RolePermission rows through the RolePermissionDAO from DAOFactory.
 * Single-object saves and deletes go through the DAO, while the default-role reset and the deletes
 * by role name and by collection id run HQL bulk statements on DBUtil.getCurrentSession(), with
 * the DAO only beginning and committing around them. Collection-wide operations match roles whose
 * roleName starts with the collection id and a colon. A read whose DAO call fails returns an empty
 * list.
 */
package com.talrabex.webadmin.service;

import com.talrabex.webadmin.dao.DAOFactory;
import com.talrabex.webadmin.dao.RolePermissionDAO;
import com.talrabex.webadmin.domain.RolePermission;
import com.talrabex.webadmin.util.db.DBUtil;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;

/**
 * Each method holds DBUtil's lock for one transaction. Errors are rolled back and printed; the
 * writes then throw them on to the caller.
 */
public class RolePermissionServiceImpl implements RolePermissionService {
	/**
	 * Keeps no fields; each method obtains its DAO from DAOFactory on every call.
	 */
	public RolePermissionServiceImpl() {
		
	}
	
	@Override
	public void addRolePermission(RolePermission rolePermission) {
		try {
			synchronized(DBUtil.getLock()) {
				RolePermissionDAO rolePermissionDao = DAOFactory.getFactory().getRolePermissionDAO();
				rolePermissionDao.beginTransaction();
				rolePermissionDao.save(rolePermission);
				rolePermissionDao.commitTransaction();
			}
		} catch(Exception e) {
			DBUtil.rollback();
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void addAllRolePermissions(List<RolePermission> rolePermissionList) {
		// All saves share one transaction, so any failure rolls back the whole list. A null list
		// throws inside the try and is logged and rethrown.
		try {
			synchronized(DBUtil.getLock()) {
				RolePermissionDAO rolePermissionDao = DAOFactory.getFactory().getRolePermissionDAO();
				rolePermissionDao.beginTransaction();
				// An empty list still begins and commits a transaction with no saves.
				for(RolePermission rolePermission : rolePermissionList) {
					rolePermissionDao.save(rolePermission);
				}
				rolePermissionDao.commitTransaction();
			}
		} catch(Exception e) {
			DBUtil.rollback();
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void deleteRolePermission(RolePermission rolePermission) {
		try {
			synchronized(DBUtil.getLock()) {
				RolePermissionDAO rolePermissionDao = DAOFactory.getFactory().getRolePermissionDAO();
				rolePermissionDao.beginTransaction();
				rolePermissionDao.delete(rolePermission);
				rolePermissionDao.commitTransaction();
			}
		} catch(Exception e) {
			DBUtil.rollback();
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void updateDefaultRoleByCollectionId(String collectionId) {
		// DefaultRole is reset to 0 for every role of the collection, using the same id-and-colon
		// prefix as deleteRolePermissionByCollectionId; % or _ inside collectionId act as LIKE
		// wildcards, and a null id becomes the text "null:%".
		String updateDefaultRoleByCollectionIdQuery = "UPDATE com.talrabex.webadmin.domain.RolePermission SET DefaultRole=0 WHERE roleName like ?";
		try {
			synchronized(DBUtil.getLock()) {
				RolePermissionDAO rolePermissionDao = DAOFactory.getFactory().getRolePermissionDAO();
				rolePermissionDao.beginTransaction();
				// setString binds the zero-based positional ?, and executeUpdate's row count is
				// discarded; a bulk HQL update goes straight to the database, so RolePermission
				// objects already loaded in this session keep their old DefaultRole.
				Query q = DBUtil.getCurrentSession().createQuery(updateDefaultRoleByCollectionIdQuery).setString(0, collectionId+":%");
				q.executeUpdate();
				rolePermissionDao.commitTransaction();
			}
		} catch(Exception e) {
			DBUtil.rollback();
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void deleteRolePermissionByRoleName(String roleName) {
		// Exact match on roleName, so only that one role's rows go, unlike the prefix match used
		// for a whole collection.
		String deleteByRoleNameQuery = "DELETE FROM RolePermission as rp WHERE rp.roleName=?";
		try {
			synchronized(DBUtil.getLock()) {
				RolePermissionDAO rolePermissionDao = DAOFactory.getFactory().getRolePermissionDAO();
				rolePermissionDao.beginTransaction();
				Query q = DBUtil.getCurrentSession().createQuery(deleteByRoleNameQuery).setString(0, roleName);
				q.executeUpdate();
				rolePermissionDao.commitTransaction();
			}
		} catch(Exception e) {
			DBUtil.rollback();
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void deleteRolePermissionByCollectionId(String lcid) {
		// Binds a named parameter rather than the positional ? used by the other two queries.
		String deleteByRoleNameQuery = "DELETE FROM RolePermission as rp where rp.roleName like :collectionId";
		try {
			synchronized(DBUtil.getLock()) {
				RolePermissionDAO rolePermissionDao = DAOFactory.getFactory().getRolePermissionDAO();
				rolePermissionDao.beginTransaction();
				Query q = DBUtil.getCurrentSession().createQuery(deleteByRoleNameQuery);
				// For lcid "12" the pattern is "12:%", so the roles of collection "123" stay.
				q.setParameter("collectionId", lcid+":%");
				q.executeUpdate();
				rolePermissionDao.commitTransaction();
			}
		} catch(Exception e) {
			DBUtil.rollback();
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public List<RolePermission> listRolePermissions() {
		// Null paging values go through to the DAO unchanged.
		return listRolePermissions(null,null);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public List<RolePermission> listRolePermissions(Integer offset, Integer resultSize) {
		List<RolePermission> rolePermissions = new ArrayList<RolePermission>();
		try {
			synchronized(DBUtil.getLock()) {
				RolePermissionDAO rolePermissionDao = DAOFactory.getFactory().getRolePermissionDAO();
				rolePermissionDao.beginTransaction();
				// A commit failure after this assignment still returns the fetched list; the empty
				// default survives only when the DAO call throws.
				rolePermissions = rolePermissionDao.getRolePermissionList(offset, resultSize, true);
				rolePermissionDao.commitTransaction();
			}
		} catch(Exception e) {
			DBUtil.rollback();
			e.printStackTrace();
		}
		return rolePermissions;
	}
	
	@Override
	public List<RolePermission> getRolePermissionsByCredentialName(String credentialName) {
		// Same null paging as listRolePermissions.
		return getRolePermissionsByCredentialName(credentialName,null,null);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public List<RolePermission> getRolePermissionsByCredentialName(String credentialName, Integer offset, Integer resultSize) {
		List<RolePermission> rolePermissions = new ArrayList<RolePermission>();
		try {
			synchronized(DBUtil.getLock()) {
				RolePermissionDAO rolePermissionDao = DAOFactory.getFactory().getRolePermissionDAO();
				rolePermissionDao.beginTransaction();
				// The DAO takes the paging values before credentialName, unlike this method's
				// parameter order.
				rolePermissions = rolePermissionDao.getCredentialPermissionList(offset,resultSize,credentialName,true);
				rolePermissionDao.commitTransaction();
			}
		} catch(Exception e) {
			DBUtil.rollback();
			e.printStackTrace();
		}
		return rolePermissions;
	}
	
	@Override
	public List<RolePermission> getRolePermissionsByRoleName(String roleName) {
		List<RolePermission> rolePermissions = new ArrayList<RolePermission>();
		try {
			synchronized(DBUtil.getLock()) {
				RolePermissionDAO rolePermissionDao = DAOFactory.getFactory().getRolePermissionDAO();
				rolePermissionDao.beginTransaction();
				// No paging here: the DAO gets null offset and size, the flag, then roleName last.
				rolePermissions = rolePermissionDao.getRolePermissionByRoleName(null,null,true,roleName);
				rolePermissionDao.commitTransaction();
			}
		} catch(Exception e) {
			DBUtil.rollback();
			e.printStackTrace();
		}
		return rolePermissions;
	}
}
