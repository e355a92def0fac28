package com.talrabex.webadmin.dao;

import com.talrabex.webadmin.domain.RolePermission;
import com.talrabex.webadmin.util.db.DBUtil;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate version of the <code>RolePermissionDAO</code> interface
 *
 */

public class HibernateRolePermissionDAO extends HibernateDAO<RolePermission, Long>  implements RolePermissionDAO {

    protected final Log logger = LogFactory.getLog(getClass());


    /**
	 * constructor
	 */
    public HibernateRolePermissionDAO() {
        super(RolePermission.class);
    }

    /**
     * Returns all <code>rolePermission</code> objects of the given role, in ascending order.
     * The paging and ordering arguments are ignored.
     * @param roleName
     */
    public List<RolePermission> getRolePermissionByRoleName(Integer firstResult, Integer maxResult, 
    		boolean isAscendingOrder, String roleName){
    	
    	// Null paging leaves offset and limit unset, so every permission of the role comes back in
    	// ascending id order.
    	return getRolePermissionList(null, null, true, roleName);
    	
    }

    /**
     * Returns a list of all <code>rolePermission</code> objects in the database.
     */
    public List<RolePermission> getRolePermissionList(Integer firstResult, Integer maxResult, boolean isAscendingOrder) {
        return getRolePermissionList(firstResult, maxResult, isAscendingOrder, null);
    }


    /**
     * Returns a list of <code>rolePermission</code> objects in the database, optionally
     * restricted to the supplied <code>roleName</code>.
     */
    public List<RolePermission> getRolePermissionList(Integer firstResult, Integer maxResult, boolean isAscendingOrder, String roleName) {
        // The session comes from DBUtil and is not closed here, so it stays open for the caller.
        logger.debug("getRolePermissionList(...)");
        List<RolePermission> rolePermissionList = null;
        Session session = null; 

        session = DBUtil.getCurrentSession();
        Criteria crit = session.createCriteria(RolePermission.class); 

        // A null firstResult or maxResult sets no offset or limit; both page over the
        // role-filtered, id-ordered rows.
        if (firstResult != null) {
		    crit.setFirstResult(firstResult);
		}
		if (maxResult != null) {
            crit.setMaxResults(maxResult);
		}
		// A null roleName adds no restriction, so every role permission is returned.
		if (roleName != null) {
            crit.add(Restrictions.eq("roleName", roleName));
		}
	
        // Sorting on the unique id keeps the order stable, so consecutive pages neither overlap
        // nor skip rows.
        if (isAscendingOrder) {
            rolePermissionList = crit.addOrder(Order.asc("id")).list();
        } else {
            rolePermissionList = crit.addOrder(Order.desc("id")).list();
        }

        return rolePermissionList;
    }

    /**
     * Returns a distinct list of <code>RolePermission</code> objects in the database.  This will return all 
     * permissions whose role name matches the supplied <code>credentialName</code>.
     * @param credentialName
     */
    @SuppressWarnings("unchecked")
	public List<RolePermission> getCredentialPermissionList(Integer firstResult, Integer maxResult, String credentialName, boolean isAscendingOrder) {

        logger.debug("getCredentialPermissionList(...)");

        List<RolePermission> credentialPermissionList = null;
        Session session = null; 

        session = DBUtil.getCurrentSession();
        Criteria crit = session.createCriteria(RolePermission.class); 

        if (firstResult != null) {
		    crit.setFirstResult(firstResult);
		}
		if (maxResult != null) {
            crit.setMaxResults(maxResult);
		}
		if (credentialName != null) {
            // The credential name is matched against the roleName property.
            crit.add(Restrictions.eq("roleName", credentialName));
		}
	
        // Duplicate root entities are removed in memory after the query runs, so a page limited by
        // maxResult can hold fewer rows.
        crit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

        if (isAscendingOrder) {
            credentialPermissionList = crit.addOrder(Order.asc("id")).list();
        } else {
            credentialPermissionList = crit.addOrder(Order.desc("id")).list();
        }


        return credentialPermissionList;
    }
}
