/*
 * Fetches MediaGroup entities with Hibernate Criteria on the session from
 * DBUtil.getCurrentSession(), adding a paged, id-ordered listing and a lookup by numeric id to the
 * operations inherited from HibernateDAO. Neither method begins or commits a transaction.
 */
package com.talrabex.webadmin.dao;

import com.talrabex.webadmin.domain.MediaGroup;
import com.talrabex.webadmin.util.db.DBUtil;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate implementation of the MediaGroup DAO
 */
public class HibernateMediaGroupDAO extends HibernateDAO<MediaGroup, java.lang.Long> implements MediaGroupDAO {
    protected final Log logger = LogFactory.getLog(getClass());

    public HibernateMediaGroupDAO() {
        super(MediaGroup.class);
    }

    /**
     * Each null paging bound is left unset, so (null, null, true) returns every group in ascending
     * id order, while (5, 5, true) returns the sixth to tenth groups.
     */
    @Override
    public List<MediaGroup> getMediaGroupList(Integer firstResult, Integer maxResult, boolean isAscendingOrder) {
        logger.debug("getMediaGroupList(...)");
        List<MediaGroup> mediaGroupList = null;
        Session session = null;
        session = DBUtil.getCurrentSession();

        Criteria crit = session.createCriteria(MediaGroup.class);

        if (firstResult != null) {
            crit.setFirstResult(firstResult);
        }

        if (maxResult != null) {
            crit.setMaxResults(maxResult);
        }


        if (isAscendingOrder) {
            mediaGroupList = crit.addOrder(Order.asc("id")).list();
        } else {
            mediaGroupList = crit.addOrder(Order.desc("id")).list();
        }

        return mediaGroupList;
    }

    @Override
    public MediaGroup getMediaGroup(Integer id) {
        logger.debug("getMediaGroup(...)");
        Session session = null;
        session = DBUtil.getCurrentSession();

        Criteria crit = session.createCriteria(MediaGroup.class);

        // Unboxes id. Zero or below adds no filter, so the first group of the unfiltered query
        // comes back, and null comes back only when the query finds no rows.
        if (id > 0) {
            crit.add(Restrictions.eq("id", id));
        }

        List<MediaGroup> mediaGroupList = crit.list();


        if (mediaGroupList.isEmpty()) {
            return null;
        }
        return mediaGroupList.get(0);
    }
}
