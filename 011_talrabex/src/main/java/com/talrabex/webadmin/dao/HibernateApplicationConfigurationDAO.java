/*
 * Answers configuration queries with Hibernate Criteria built on the session that
 * DBUtil.getCurrentSession() returns. The generic save, delete and lookup operations come from the
 * HibernateDAO base, which is bound to ApplicationConfiguration. The list method pages and sorts
 * by the attribute property. The single lookup filters on that property and takes the first match.
 * Neither method begins or commits a transaction.
 */
package com.talrabex.webadmin.dao;

import com.talrabex.webadmin.domain.ApplicationConfiguration;
import com.talrabex.webadmin.util.db.DBUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate implementation of the ApplicationConfiguration DAO
 */
public class HibernateApplicationConfigurationDAO extends HibernateDAO<ApplicationConfiguration, java.lang.Long> implements ApplicationConfigurationDAO {
    protected final Log logger = LogFactory.getLog(getClass());
    protected static final int MAX_NUM_PARAMETER = 2000;

    public HibernateApplicationConfigurationDAO() {
        super(ApplicationConfiguration.class);
    }

    /**
     * Returns a fresh ArrayList, so the result is never null even when no rows match. A null
     * firstResult or maxResult leaves that paging bound unset; for example (20, 10, true) yields
     * rows 21 to 30 in ascending attribute order.
     */
    @Override
    public List<ApplicationConfiguration> getApplicationConfigurationList(Integer firstResult, Integer maxResult, boolean isAscendingOrder){

        logger.debug("getApplicationConfigurationList(...)");
        List<ApplicationConfiguration> appConfigList = new ArrayList<>();

        Session session = null;
        session = DBUtil.getCurrentSession();

        Criteria crit = session.createCriteria(ApplicationConfiguration.class);

        if (firstResult != null){
            crit.setFirstResult(firstResult);
        }

        if (maxResult != null){
            crit.setMaxResults(maxResult);
        }

        if(isAscendingOrder)
        {
            appConfigList.addAll(crit.addOrder(Order.asc("attribute")).list());
        }else
        {
            appConfigList.addAll(crit.addOrder(Order.desc("attribute")).list());
        }


        return appConfigList;
    }

    @Override
    public ApplicationConfiguration getApplicationConfiguration(String attribute){

        logger.debug("getApplicationConfiguration(...)");

        List<ApplicationConfiguration> appConfigList = null;
        Session session = null;
        session = DBUtil.getCurrentSession();


        Criteria crit = session.createCriteria(ApplicationConfiguration.class);

        // A null attribute skips the query entirely and leaves the list null, so the method
        // returns null without touching the database.
        if (attribute != null){
            crit.add(Restrictions.eq("attribute", attribute));

            appConfigList = crit.addOrder(Order.asc("attribute")).list();
        }

        return (appConfigList == null || appConfigList.isEmpty()) ? null : appConfigList.get(0);
    }
}
