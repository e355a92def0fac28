/*
 * Fetches MediaCollection entities with Hibernate Criteria on the session from
 * DBUtil.getCurrentSession(), adding a paged, id-ordered listing and a lookup by string id to the
 * operations inherited from HibernateDAO. Neither method begins or commits a transaction.
 */
package com.talrabex.webadmin.dao;

import com.talrabex.webadmin.domain.MediaCollection;
import com.talrabex.webadmin.util.db.DBUtil;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate implementation of the MediaCollection DAO
 */
public class HibernateMediaCollectionDAO extends HibernateDAO<MediaCollection, java.lang.Long> implements MediaCollectionDAO {
    protected final Log logger = LogFactory.getLog(getClass());

    public HibernateMediaCollectionDAO() {
        super(MediaCollection.class);
    }

    /**
     * Paging bounds apply only when non-null. For example, (0, 50, false) returns the 50
     * collections whose ids come last in the database's ordering of that column.
     */
    @Override
    public List<MediaCollection> getMediaCollectionList(Integer firstResult, Integer maxResult, boolean isAscendingOrder) {
        logger.debug("getMediaCollectionList(...)");
        List<MediaCollection> mediaCollectionList = null;
        Session session = null;
        session = DBUtil.getCurrentSession();

        Criteria crit = session.createCriteria(MediaCollection.class);

        if (firstResult != null) {
            crit.setFirstResult(firstResult);
        }

        if (maxResult != null) {
            crit.setMaxResults(maxResult);
        }


        if (isAscendingOrder) {
            mediaCollectionList = crit.addOrder(Order.asc("id")).list();
        } else {
            mediaCollectionList = crit.addOrder(Order.desc("id")).list();
        }

        return mediaCollectionList;
    }

    @Override
    public MediaCollection getMediaCollection(String id) {
        logger.debug("getMediaCollection(...)");
        Session session = null;
        session = DBUtil.getCurrentSession();

        Criteria crit = session.createCriteria(MediaCollection.class);

        // A null id adds no filter, so the first collection of the unfiltered query is returned
        // rather than null. Null comes back only when no row matches.
        if (id != null) {
            crit.add(Restrictions.eq("id", id));
        }

        List<MediaCollection> mediaCollectionList = crit.list();


        return mediaCollectionList.isEmpty() ? null : mediaCollectionList.get(0);
    }
}
