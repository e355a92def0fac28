/*
 * Fetches Presentation entities with Hibernate Criteria on the session from
 * DBUtil.getCurrentSession(), adding a paged, id-ordered listing and a lookup by numeric id to the
 * operations inherited from HibernateDAO. Neither method begins or commits a transaction.
 */
package com.talrabex.webadmin.dao;

import com.talrabex.webadmin.domain.Presentation;
import com.talrabex.webadmin.util.db.DBUtil;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate implementation of the Presentation DAO
 */
public class HibernatePresentationDAO extends HibernateDAO<Presentation, java.lang.Long> implements PresentationDAO {
    protected final Log logger = LogFactory.getLog(getClass());

    public HibernatePresentationDAO() {
        super(Presentation.class);
    }

    /**
     * Paging bounds apply only when non-null. For example, (0, 20, false) returns the 20
     * presentations with the highest ids, newest id first.
     */
    @Override
    public List<Presentation> getPresentationList(Integer firstResult, Integer maxResult, boolean isAscendingOrder) {
        logger.debug("getPresentationList(...)");
        List<Presentation> presentationList = null;
        Session session = null;
        session = DBUtil.getCurrentSession();

        Criteria crit = session.createCriteria(Presentation.class);

        if (firstResult != null) {
            crit.setFirstResult(firstResult);
        }

        if (maxResult != null) {
            crit.setMaxResults(maxResult);
        }


        if (isAscendingOrder) {
            presentationList = crit.addOrder(Order.asc("id")).list();
        } else {
            presentationList = crit.addOrder(Order.desc("id")).list();
        }

        return presentationList;
    }

    @Override
    public Presentation getPresentation(Integer id) {
        logger.debug("getPresentation(...)");
        Session session = null;
        session = DBUtil.getCurrentSession();

        Criteria crit = session.createCriteria(Presentation.class);

        // Unboxes id. Zero or below adds no filter, so the first presentation of the unfiltered
        // query is returned instead of null; an empty result gives null.
        if (id > 0) {
            crit.add(Restrictions.eq("id", id));
        }

        List<Presentation> presentationList = crit.list();


        return presentationList.isEmpty() ? null : presentationList.get(0);
    }
}
