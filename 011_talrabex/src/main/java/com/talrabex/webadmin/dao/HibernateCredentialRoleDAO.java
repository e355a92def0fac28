/*
 * Queries credential roles through Hibernate Criteria on the session from
 * DBUtil.getCurrentSession(), with generic persistence inherited from HibernateDAO bound to
 * CredentialRole. The narrow list overload calls the wide one with no credential or role-name
 * filter, then derives each role's collection id from its role name. The wide overload adds each
 * filter only for a non-null argument. None of these methods begins or commits a transaction.
 */
package com.talrabex.webadmin.dao;

import com.talrabex.webadmin.domain.CredentialRole;
import com.talrabex.webadmin.util.db.DBUtil;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate implementation of the CredentialRole DAO
 */
public class HibernateCredentialRoleDAO extends HibernateDAO<CredentialRole, java.lang.Long> implements CredentialRoleDAO {
    protected final Log logger = LogFactory.getLog(getClass());

    public HibernateCredentialRoleDAO() {
        super(CredentialRole.class);
    }

   @Override
    public List<CredentialRole> getCredentialRoles(int credentialId){

        logger.debug("getCredentialRoles(...)");

        Session session = null;
        session = DBUtil.getCurrentSession();


        Criteria crit = session.createCriteria(CredentialRole.class);

        // A credential id of zero or below skips the filter and returns every role in the table,
        // in no set order.
        if (credentialId > 0){
            crit.add(Restrictions.eq("credentialsId", credentialId));
        }

        List<CredentialRole> credentialRoleList = crit.list();

        return credentialRoleList;
    }


    @Override
    public List<CredentialRole> getCredentialRoleList(Integer firstResult, Integer maxResult, Long credRoleId, boolean isAscendingOrder){

       // Passing null for credentialsId and roleName means only credRoleId and the paging bounds
       // narrow the query.
       List<CredentialRole> credentialRoles = getCredentialRoleList(firstResult, maxResult, credRoleId, null, null, isAscendingOrder);
       String roleName = null;
       CredentialRole cr = null;

       // Each role is changed in place, so callers see the derived collection id on the same
       // objects the query returned.
       for (Iterator it = credentialRoles.iterator(); it.hasNext();){

          cr = (CredentialRole) it.next();
          roleName = cr.getRoleName();

          // the part of the role name before ':' is the collection id
          if (roleName.contains(":")){
             // Only the first colon counts, so "news:editor:lead" gives collection id "news". A
             // name without a colon keeps whatever collection id the entity already had.
             cr.setCollectionId(roleName.substring(0, roleName.indexOf(':')));
          }
        }

       return credentialRoles;
    }
    @Override
    public List<CredentialRole> getCredentialRoleList(Integer firstResult, Integer maxResult, Long credRoleId,Integer credentialsId, String roleName, boolean isAscendingOrder) {

        logger.debug("getCredentialRoleList(...)");
        List<CredentialRole> credentialRoleList = null;
        Session session = null;
        session = DBUtil.getCurrentSession();

        Criteria crit = session.createCriteria(CredentialRole.class);

        if (firstResult != null) {
            crit.setFirstResult(firstResult);
        }

        if (maxResult != null) {
            crit.setMaxResults(maxResult);
        }


        if (credRoleId != null) {
            crit.add(Restrictions.eq("id", credRoleId));
        }

        if(credentialsId != null)
        {
            crit.add(Restrictions.eq("credentialsId", credentialsId));
        }

        if(roleName != null)
        {
            crit.add(Restrictions.eq("roleName", roleName));
        }

        // Repeated references to one entity are dropped after the SQL limit is applied, so a page
        // can come back shorter than maxResult.
        crit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

        if (isAscendingOrder) {
            credentialRoleList = crit.addOrder(Order.asc("id")).list();
        } else {
            credentialRoleList = crit.addOrder(Order.desc("id")).list();
        }

        return credentialRoleList;

    }
}
