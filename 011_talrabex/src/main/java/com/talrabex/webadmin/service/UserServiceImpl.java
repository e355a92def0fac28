/*
 * Runs User operations through the UserDAO from DAOFactory, each DAO call inside DBUtil's shared
 * lock and its own transaction. Lookups and lists print a failure and return null or an empty
 * list, while add and delete roll back and rethrow it unchecked. The two batch methods cut the id
 * array into chunks of at most MAX_NUM_PARAMETER ids, one transaction per chunk, so a failed chunk
 * is rolled back and printed while chunks already committed stay and later ones still run.
 * getSuperAdmins filters the listUsers result in memory.
 */
package com.talrabex.webadmin.service;

import com.talrabex.webadmin.dao.DAOFactory;
import com.talrabex.webadmin.dao.UserDAO;
import com.talrabex.webadmin.domain.User;
import com.talrabex.webadmin.util.db.DBUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.hibernate.ScrollableResults;

public class UserServiceImpl implements UserService {
	/**
	 * Upper bound on ids handed to the DAO per transaction by the batch methods.
	 */
	protected static final int MAX_NUM_PARAMETER = 2000;
	
	public UserServiceImpl() {
		
	}
	
	@Override
	public User getUser(Integer id) {
		User user = null;
		try {
			synchronized(DBUtil.getLock()) {
				UserDAO userDao = DAOFactory.getFactory().getUserDAO();
				userDao.beginTransaction();
				user = userDao.getUser(id);
				userDao.commitTransaction();
			}
		} catch(Exception e) {
			DBUtil.rollback();
			e.printStackTrace();
		}
		return user;
	}
	
	@Override
	public User getUser(String username) {
		User user = null;
		try {
			synchronized(DBUtil.getLock()) {
				UserDAO userDao = DAOFactory.getFactory().getUserDAO();
				userDao.beginTransaction();
				user = userDao.getUser(username);
				userDao.commitTransaction();
			}
		} catch(Exception e) {
			DBUtil.rollback();
			e.printStackTrace();
		}
		return user;
	}
	
	@Override
	public void addUser(User user) {
		try {
			synchronized(DBUtil.getLock()) {
				UserDAO userDao = DAOFactory.getFactory().getUserDAO();
				userDao.beginTransaction();
				userDao.save(user);
				userDao.commitTransaction();
			}
		} catch(Exception e) {
			DBUtil.rollback();
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void deleteUser(User user) {
		try {
			synchronized(DBUtil.getLock()) {
				UserDAO userDao = DAOFactory.getFactory().getUserDAO();
				userDao.beginTransaction();
				userDao.delete(user);
				userDao.commitTransaction();
			}
		} catch(Exception e) {
			DBUtil.rollback();
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public List<User> listUsers() {
		return listUsers(null,null,null);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public List<User> listUsers(Integer offset, Integer resultSize, Integer[] userIds) {
		List<User> users = new ArrayList<User>();
		try {
			synchronized(DBUtil.getLock()) {
				UserDAO userDao = DAOFactory.getFactory().getUserDAO();
				userDao.beginTransaction();
				users = userDao.getUserList(offset, resultSize, userIds, true);
				userDao.commitTransaction();
			}
		} catch(Exception e) {
			DBUtil.rollback();
			e.printStackTrace();
		}
		return users;
	}
	
	@Override
	public void batchEditUsers(User updatedUserProps) {
		// A null updatedUserProps throws here, before any try block, straight to the caller.
		Integer[] ids = updatedUserProps.getIds();
		int numUsers = 0;
		if(ids != null) {
			numUsers = ids.length;
		}
		// Chunking trace for 4500 ids: iterations is 2 and the passes cover [0,2000), [2000,4000)
		// and [4000,4500). For 1500 ids iterations is 0 and one pass covers [0,1500).
		int iterations = numUsers/MAX_NUM_PARAMETER;
		int beginIndex = 0;
		int endIndex = (iterations == 0) ? numUsers : MAX_NUM_PARAMETER;
		int count = 0;
		
		// Runs iterations+1 passes; with an exact multiple such as 4000 ids the last pass covers
		// [4000,4000) and sends an empty array to the DAO. A null ids array loops once and skips
		// the body.
		while(count <= iterations) {
			if(ids != null) {
				// subarray keeps the component type of its input, so the cast to Integer[] holds.
				Integer[] ids_ = (Integer[]) ArrayUtils.subarray(ids, beginIndex, endIndex);
				try {
					synchronized(DBUtil.getLock()) {
						UserDAO userDao = DAOFactory.getFactory().getUserDAO();
						userDao.beginTransaction();
						ScrollableResults results =  userDao.getScrollableUserList(null,null,ids_,true);
						userDao.batchUpdateUsers(results,updatedUserProps);
						userDao.commitTransaction();
					}
				} catch(Exception e) {
					DBUtil.rollback();
					// Errors are not rethrown, so the loop goes on to the next chunk.
					e.printStackTrace();
				}
			}
			count++;
			beginIndex = endIndex;
			// Later chunk ends are multiples of MAX_NUM_PARAMETER; the final one is clamped to
			// numUsers.
			endIndex = (count < iterations) ? (MAX_NUM_PARAMETER *(count+1)) : numUsers;
		}
	}
	
	@Override
	public void batchDeleteUsers(Integer[] ids) {
		int numUsers = 0;
		if(ids != null) {
			numUsers = ids.length;
		}
		// Chunked exactly as in batchEditUsers; a null ids array makes one pass that does nothing.
		int iterations = numUsers/MAX_NUM_PARAMETER;
		int beginIndex = 0;
		int endIndex = (iterations == 0) ? numUsers : MAX_NUM_PARAMETER;
		int count = 0;
		
		while(count <= iterations) {
			if(ids != null) {
				Integer[] ids_ = (Integer[]) ArrayUtils.subarray(ids, beginIndex, endIndex);
				try {
					synchronized(DBUtil.getLock()) {
						UserDAO userDao = DAOFactory.getFactory().getUserDAO();
						userDao.beginTransaction();
						userDao.batchDeleteUsers(ids_);
						userDao.commitTransaction();
					}
				} catch(Exception e) {
					DBUtil.rollback();
					e.printStackTrace();
				}
			}
			count++;
			beginIndex = endIndex;
			endIndex = (count < iterations) ? (MAX_NUM_PARAMETER *(count+1)) : numUsers;
		}
	}
	
	@Override
	public List<User> getSuperAdmins() {
		// An empty list from a failed listUsers call yields an empty result.
		List<User> allUsers = this.listUsers(null,null,null);
		Iterator<User> i = allUsers.iterator();
		while (i.hasNext()) {
			User u = i.next();
			// A null flag counts as not super admin; removing through the iterator keeps the
			// traversal valid while the list shrinks.
			if(!(u.getSuperAdmin() != null && u.getSuperAdmin()))
				i.remove();
		}
		return allUsers;
	}
}
