/*
 * Looks up mappings between credentials and collections through Hibernate Criteria on the session
 * that DBUtil.getCurrentSession() supplies, and inherits generic persistence from HibernateDAO
 * bound to CredentialCollectionMap. Each filter is added only when its argument is set, so an
 * omitted argument widens the query rather than matching nothing. Neither method begins or commits
 * a transaction.
 */
package com.talrabex.webadmin.dao;

import com.talrabex.webadmin.domain.CredentialCollectionMap;
import com.talrabex.webadmin.util.db.DBUtil;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate implementation of the CredentialCollectionMap DAO
 */
public class HibernateCredentialCollectionMapDAO extends HibernateDAO<CredentialCollectionMap, java.lang.Long> implements CredentialCollectionMapDAO {
    protected final Log logger = LogFactory.getLog(getClass());

    public HibernateCredentialCollectionMapDAO() {
        super(CredentialCollectionMap.class);
    }

    @Override
    public CredentialCollectionMap getCredentialCollectionMap(Integer credentialId, String collectionId) {
        logger.debug("getCredentialCollectionMap(...)");
        Session session = null;
        session = DBUtil.getCurrentSession();

        Criteria crit = session.createCriteria(CredentialCollectionMap.class);

        // Unboxes credentialId. Zero or a negative value adds no credential filter, so with a null
        // collectionId as well the whole table is queried and its first row returned.
        if (credentialId > 0) {
            crit.add(Restrictions.eq("credentialId", credentialId));
        }

        if (collectionId != null) {
            crit.add(Restrictions.eq("collectionId", collectionId));
        }


        List<CredentialCollectionMap> credentialCollectionMapList = crit.list();


        // Only the first match is returned and any further rows for the same pair are ignored; an
        // empty result gives null.
        if((credentialCollectionMapList != null) && (credentialCollectionMapList.size() != 0))
        {
           return credentialCollectionMapList.get(0);
        }

        return null;

    }


    @Override
    public List<CredentialCollectionMap> getCredentialCollectionMapList(Integer firstResult, Integer maxResult, Integer credentialId, boolean isAscendingOrder) {

        logger.debug("getCredentialCollectionMapList(...)");
        List<CredentialCollectionMap> credentialCollectionMapList = null;
        Session session = null;
        session = DBUtil.getCurrentSession();

        Criteria crit = session.createCriteria(CredentialCollectionMap.class);

        if (firstResult != null) {
            crit.setFirstResult(firstResult);
        }

        if (maxResult != null) {
            crit.setMaxResults(maxResult);
        }


        if (credentialId != null) {
            crit.add(Restrictions.eq("credentialId", credentialId));
        }

        // Collapses repeated references to the same entity in the returned list. This happens
        // after the SQL paging, so a page may hold fewer than maxResult rows.
        crit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

        if (isAscendingOrder) {
            credentialCollectionMapList = crit.addOrder(Order.asc("credentialId")).list();
        } else {
            credentialCollectionMapList = crit.addOrder(Order.desc("credentialId")).list();
        }

        return credentialCollectionMapList;

    }
}
