/*
 * Retrieves Credential entities with Hibernate Criteria on the session from
 * DBUtil.getCurrentSession(), adding id and name lookups and a paged listing to the generic
 * operations inherited from HibernateDAO. The two lookups return the first row of the filtered
 * list, or null when it is empty. No method here begins or commits a transaction.
 */
package com.talrabex.webadmin.dao;

import com.talrabex.webadmin.domain.Credential;
import com.talrabex.webadmin.util.db.DBUtil;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate implementation of the Credential DAO
 */
public class HibernateCredentialDAO extends HibernateDAO<Credential, java.lang.Long> implements CredentialDAO {
    protected final Log logger = LogFactory.getLog(getClass());

    public HibernateCredentialDAO() {
        super(Credential.class);
    }

    @Override
    public Credential getCredential(int id) {
        logger.debug("getCredential(...)");
        Session session = null;
        session = DBUtil.getCurrentSession();

        Criteria crit = session.createCriteria(Credential.class);

        // An id of zero or below adds no restriction, so the first credential of the unfiltered
        // query comes back instead of null.
        if (id > 0) {
            crit.add(Restrictions.eq("id", id));
        }


        List<Credential> credentialList = crit.list();

        return ((credentialList == null || credentialList.isEmpty()) ? null : credentialList.get(0));

    }

    @Override
    public Credential getCredentialByName(String name) {
        logger.debug("getCredential(...)");
        Session session = null;
        session = DBUtil.getCurrentSession();

        Criteria crit = session.createCriteria(Credential.class);

        // Likewise, a null name leaves the query unfiltered and yields the first credential found,
        // or null when the table is empty.
        if (name != null) {
            crit.add(Restrictions.eq("name", name));
        }

        List<Credential> credentialList = crit.list();


        return ((credentialList == null || credentialList.isEmpty()) ? null : credentialList.get(0));

    }


    @Override
    public List<Credential> getCredentialList(Integer firstResult, Integer maxResult, Long userId, boolean isAscendingOrder) {

        logger.debug("getCredentialList(...)");
        List<Credential> credentialList = null;
        Session session = null;
        session = DBUtil.getCurrentSession();

        Criteria crit = session.createCriteria(Credential.class);

        if (firstResult != null) {
            crit.setFirstResult(firstResult);
        }

        if (maxResult != null) {
            crit.setMaxResults(maxResult);
        }


        // The userId argument is matched against the credential's own id property, so a non-null
        // value narrows the page to credentials with that id.
        if (userId != null) {
            crit.add(Restrictions.eq("id", userId));
        }

        crit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

        // Ordering by id keeps pages stable across calls; for example firstResult 0, maxResult 25
        // and descending order return the rows with the 25 highest ids.
        if (isAscendingOrder) {
            credentialList = crit.addOrder(Order.asc("id")).list();
        } else {
            credentialList = crit.addOrder(Order.desc("id")).list();
        }

        return credentialList;

    }
}
