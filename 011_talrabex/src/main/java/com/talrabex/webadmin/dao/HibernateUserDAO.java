package com.talrabex.webadmin.dao;

import com.talrabex.webadmin.domain.User;
import com.talrabex.webadmin.util.db.DBUtil;
import com.selmevia.security.permission.PermissionManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.hibernate.CacheMode;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate version of the <code>UserDAO</code> interface
 *
 */

public class HibernateUserDAO extends HibernateDAO<User, Long>  implements UserDAO {

    protected final Log logger = LogFactory.getLog(getClass());

    // maximum number of ids placed in a single IN restriction
    protected static final int MAX_NUM_PARAMETER = 2000;

    /**
	 * constructor
	 */
    public HibernateUserDAO() {
        super(User.class);
    }

    /**
     * Returns a list of all <code>User</code> objects in the database.  An optional list of IDs 
     * can be supplied
     * @param firstResult
     * @param maxResult
     * @param userIds
     * @param isAscendingOrder
     */
    @SuppressWarnings("unchecked")
	public List<User> getUserList(Integer firstResult, Integer maxResult, Integer[] userIds, boolean 
			isAscendingOrder) {
        // Ids are queried in chunks of at most MAX_NUM_PARAMETER. A null userIds gives one
        // unrestricted query over all users.
        logger.debug("getUserList(...)");
        List<User> userList = new ArrayList<User>();
        Session session = null; 

        // Query the userIds in chunks of at most MAX_NUM_PARAMETER ids and combine the results
        
        session = DBUtil.getCurrentSession();
        int numUsers = 0;
        if (userIds != null) {
        	numUsers = userIds.length;
        }
        
        // Example: 4500 ids give iterations 2, and the loop runs three times over [0,2000),
        // [2000,4000) and [4000,4500).
        int iterations = (numUsers - 1)/MAX_NUM_PARAMETER;	
        int beginIndex = 0, endIndex = (iterations == 0)? numUsers : MAX_NUM_PARAMETER;
        Integer[] ids_; 
        for (int i = 0; i <= iterations; i ++) {
        	
        	Criteria crit = session.createCriteria(User.class); 
            
	        // Offset and limit apply to each chunk's query separately. The combined list can
	        // exceed maxResult and is sorted only within each chunk.
	        if (firstResult != null) {
			    crit.setFirstResult(firstResult);
			}
			if (maxResult != null) {
	            crit.setMaxResults(maxResult);
			}
			if (userIds != null) {
				ids_ = (Integer[])ArrayUtils.subarray(userIds, beginIndex, endIndex);
	            crit.add(Restrictions.in("id", ids_));
			}
		
	        if (isAscendingOrder) {
	            userList.addAll(crit.addOrder(Order.asc("id")).list());
	        } else {
	            userList.addAll(crit.addOrder(Order.desc("id")).list());
	        }
	        
	        beginIndex = endIndex;
	        // All chunks but the last span MAX_NUM_PARAMETER ids. The last chunk ends at numUsers.
	        endIndex = (i+1 < iterations)? (i+2)*MAX_NUM_PARAMETER : numUsers; 
        }


        return userList;
    }
    
    /**
     * Returns a scrollable list of all <code>User</code> objects in the database.  An optional list of IDs 
     * can be supplied; only the first MAX_NUM_PARAMETER of them are used.
     * @param firstResult
     * @param maxResult
     * @param userIds
     * @param isAscendingOrder
     */
    public ScrollableResults getScrollableUserList(Integer firstResult, Integer maxResult, Integer[] userIds, boolean 
			isAscendingOrder) {
        logger.debug("getScrollableUserList(...)");
        ScrollableResults userList = null;
        Session session = null; 

        session = DBUtil.getCurrentSession();
        
        Criteria crit = session.createCriteria(User.class); 
    
        if (firstResult != null) {
		    crit.setFirstResult(firstResult);
		}
		if (maxResult != null) {
            crit.setMaxResults(maxResult);
		}
		if (userIds != null) {
			
			// Ids past the first MAX_NUM_PARAMETER are dropped and no further chunks are queried.
			if (userIds.length > MAX_NUM_PARAMETER) {
				userIds = (Integer[])ArrayUtils.subarray(userIds, 0, MAX_NUM_PARAMETER);
			}
			crit.add(Restrictions.in("id", userIds));
		}
	
        if (isAscendingOrder) {
            // CacheMode.IGNORE keeps scrolled users out of the second-level cache. The
            // forward-only cursor stays open until the caller closes it.
            userList = crit.addOrder(Order.asc("id")).setCacheMode(CacheMode.IGNORE).
            	scroll(ScrollMode.FORWARD_ONLY);
        } else {
        	userList = crit.addOrder(Order.desc("id")).setCacheMode(CacheMode.IGNORE).
        		scroll(ScrollMode.FORWARD_ONLY);
        }

        return userList;
    }

    
    
    /**
     * Returns a single <code>User</code> object based upon a user id.
     * @param userId
     */
    @SuppressWarnings("unchecked")
	public User getUser(Integer userId) {
        logger.debug("getUser(...)");
        List<User> userList = null;
        Session session = null; 

        session = DBUtil.getCurrentSession();
        Criteria crit = session.createCriteria(User.class); 

        // Search based on id
		if (userId != null) {
            crit.add(Restrictions.eq("id", userId));
            userList = crit.addOrder(Order.asc("id")).list();
        } 

        return (userList == null || userList.isEmpty()) ? null : userList.get(0);
    }	
    
    
    
    /**
     * Returns a single <code>User</code> object based upon a username.
     * @param username
     */
    @SuppressWarnings("unchecked")
	public User getUser(String username) {
        logger.debug("getUser(...)");
        List<User> userList = null;
        Session session = null; 

        session = DBUtil.getCurrentSession();
        Criteria crit = session.createCriteria(User.class); 

        // Search based on username
		if (username != null) {
            crit.add(Restrictions.eq("username", username));
            // If several users share a username, the one with the lowest id is returned.
            userList = crit.addOrder(Order.asc("id")).list();
        } 

        return (userList == null || userList.isEmpty()) ? null : userList.get(0);
    }	

    
    /**
     * Batch update of <code>User</code> objects that are iterated upon and 
     * assigned the supplied properties.
     * @param users
     * @param updatedUserProps
     */
    public void batchUpdateUsers(ScrollableResults users, User updatedUserProps) {
        logger.debug("batchUpdateUsers(...)");

        User user;
		// The subject is read once. Its super admin role is then checked for every user.
		Subject subject = SecurityUtils.getSubject();
        Session session = null; 

        session = DBUtil.getCurrentSession();
        
		int count = 0;
		while ( users.next() ) {

	        // Each scrolled row holds the User entity in column 0.
	        user = (User)users.get(0);

	        // A null property in updatedUserProps leaves that field unchanged on every user.
	        if (updatedUserProps.getCredentialsId() != null) {
	        	user.setCredentialsId(updatedUserProps.getCredentialsId());
	        } 
	        if (updatedUserProps.getDefaultPageSize() != null) {
	        	user.setDefaultPageSize(updatedUserProps.getDefaultPageSize());
	        } 
	        if (updatedUserProps.getDefaultThumbnailSize() != null) {
	        	user.setDefaultThumbnailSize(updatedUserProps.getDefaultThumbnailSize());
	        } 
	        if (updatedUserProps.getDefaultGroupId() != null) {
	        	user.setDefaultGroupId(updatedUserProps.getDefaultGroupId());
	        } 
	        if (updatedUserProps.getDefaultPresentationId() != null) {
	        	user.setDefaultPresentationId(updatedUserProps.getDefaultPresentationId());
	        }  
	        if (updatedUserProps.getMinimalClientSide() != null) {
	        	user.setMinimalClientSide(updatedUserProps.getMinimalClientSide());
	        }  
			if (updatedUserProps.getEnabled() != null) {
	        	user.setEnabled(updatedUserProps.getEnabled());
	        } 
			// Only a super admin changes the flag. A false superAdmin clears it on every user; a null
			// one leaves it unchanged, like the other properties.
			if (subject.hasRole(PermissionManager.getRoleSuperAdmin()) && updatedUserProps.getSuperAdmin() != null) {
				if ((updatedUserProps.getSuperAdmin() != null) && updatedUserProps.getSuperAdmin()) {
					user.setSuperAdmin(true);
				} else{
					user.setSuperAdmin(false);
				}
			}
			
			
			count++;
			// Every 20 users, pending updates are flushed and the session cleared to bound memory.
			// Example: with 45 users it flushes after 20 and 40, and the last 5 wait for a later
			// flush.
			if ( ( count % 20 ) == 0 ) { 
				//flush a batch of updates and release memory: 
				session.flush();
				session.clear();
			}

		}
    }



    /**
     * Deletes users by id through one HQL bulk delete. This skips cascades and leaves User objects
     * already loaded in the session untouched.
     */
    public void batchDeleteUsers(Integer [] ids){

		Session session = null;
		session = DBUtil.getCurrentSession();

		// The ids are joined with commas. Example: {3, 7, 9} gives "3,7,9".
		String strIds="";
		for (int i=0; i<ids.length; i++){
			if (strIds.length()>0){
				strIds += ",";
			}
			strIds += ids[i];
		}

		String sql = "DELETE FROM User WHERE ID IN ("+strIds+")";

		Query q = session.createQuery(sql);
        q.executeUpdate();
		
    }

    
}
