/*
 * Reads extended collection properties with Hibernate Criteria on the session from
 * DBUtil.getCurrentSession(), inheriting generic persistence from HibernateDAO bound to
 * ExtendedCollectionProperties. The listing pages and sorts by collectionId. The single lookup
 * filters on collectionId and takes the first match. Neither method begins or commits a
 * transaction.
 */
package com.talrabex.webadmin.dao;

import com.talrabex.webadmin.domain.ExtendedCollectionProperties;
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
 * Hibernate implementation of the ExtendedCollectionProperties DAO
 */
public class HibernateExtendedCollectionPropertiesDAO extends HibernateDAO<ExtendedCollectionProperties, java.lang.Long> implements ExtendedCollectionPropertiesDAO{
    protected final Log logger = LogFactory.getLog(getClass());
    protected static final int MAX_NUM_PARAMETER = 2000;

    public HibernateExtendedCollectionPropertiesDAO(){
        super(ExtendedCollectionProperties.class);
    }

    /**
     * Copies the query result into a new ArrayList, so the return value is never null. For
     * example, firstResult 0, maxResult 5 and false give the five rows with the greatest
     * collectionId values.
     */
    @Override
    public List<ExtendedCollectionProperties> getExtendedCollectionPropertiesList(Integer firstResult, Integer maxResult, boolean isAscendingOrder){

        logger.debug("getExtendedCollectionPropertiesList(...)");
        List<ExtendedCollectionProperties> ecpList = new ArrayList<ExtendedCollectionProperties>();

        Session session = null;
        session = DBUtil.getCurrentSession();

        Criteria crit = session.createCriteria(ExtendedCollectionProperties.class);

        if (firstResult != null){
            crit.setFirstResult(firstResult);
        }

        if (maxResult != null){
            crit.setMaxResults(maxResult);
        }

        if(isAscendingOrder)
        {
            ecpList.addAll(crit.addOrder(Order.asc("collectionId")).list());
        }else
        {
            ecpList.addAll(crit.addOrder(Order.desc("collectionId")).list());
        }


        return ecpList;
    }

    @Override
    public ExtendedCollectionProperties getExtendedCollectionProperties(String collectionId){

        logger.debug("getExtendedCollectionProperties(...)");

        List<ExtendedCollectionProperties> ecpList = null;
        Session session = null;
        session = DBUtil.getCurrentSession();


        Criteria crit = session.createCriteria(ExtendedCollectionProperties.class);

        // With a null collectionId no query runs and null is returned. Otherwise the first row of
        // the filtered list is returned, or null when none match.
        if (collectionId != null){
            crit.add(Restrictions.eq("collectionId", collectionId));

            // Every row left after the filter has the same collectionId, so sorting on that column
            // does not fix which of several matches comes first.
            ecpList = crit.addOrder(Order.asc("collectionId")).list();
        }

        return (ecpList == null || ecpList.isEmpty()) ? null : ecpList.get(0);
    }
}
