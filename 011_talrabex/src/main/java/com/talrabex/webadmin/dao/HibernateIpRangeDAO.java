/*
 * Fetches IpRange entities with Hibernate Criteria on the session from DBUtil.getCurrentSession(),
 * adding a paged listing and a lookup by id to the operations inherited from HibernateDAO. Neither
 * method begins or commits a transaction.
 */
package com.talrabex.webadmin.dao;

import com.talrabex.webadmin.domain.IpRange;
import com.talrabex.webadmin.util.db.DBUtil;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate implementation of the IpRange DAO
 */
public class HibernateIpRangeDAO extends HibernateDAO<IpRange, java.lang.Long> implements IpRangeDAO {
    protected final Log logger = LogFactory.getLog(getClass());

    public HibernateIpRangeDAO() {
        super(IpRange.class);
    }

    /**
     * A null firstResult or maxResult leaves that bound off, and rows come back ordered by id. For
     * example, (10, 10, true) returns the 11th to 20th ranges by ascending id.
     */
    @Override
    public List<IpRange> getIpRangeList(Integer firstResult, Integer maxResult, boolean isAscendingOrder) {
        logger.debug("getIpRangeList(...)");
        List<IpRange> ipRangeList = null;
        Session session = null;
        session = DBUtil.getCurrentSession();

        Criteria crit = session.createCriteria(IpRange.class);

        if (firstResult != null) {
            crit.setFirstResult(firstResult);
        }

        if (maxResult != null) {
            crit.setMaxResults(maxResult);
        }


        if (isAscendingOrder) {
            ipRangeList = crit.addOrder(Order.asc("id")).list();
        } else {
            ipRangeList = crit.addOrder(Order.desc("id")).list();
        }

        return ipRangeList;
    }

    @Override
    public IpRange getIpRange(Integer id) {
        logger.debug("getIpRange(...)");
        Session session = null;
        session = DBUtil.getCurrentSession();

        Criteria crit = session.createCriteria(IpRange.class);

        // Unboxes id. Zero or below adds no filter, so the first IpRange of the unfiltered query
        // is returned; an empty table yields null.
        if (id > 0) {
            crit.add(Restrictions.eq("id", id));
        }

        List<IpRange> ipRangeList = crit.list();


        if (ipRangeList.isEmpty()) {
            return null;
        }
        return ipRangeList.get(0);
    }
}
