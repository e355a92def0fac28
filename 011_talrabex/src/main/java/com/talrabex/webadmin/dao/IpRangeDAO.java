/*
 * Declares persistence operations for IpRange entities, adding a paged listing and single-record
 * lookup to GenericDAO.
 */
package com.talrabex.webadmin.dao;

import com.talrabex.webadmin.domain.IpRange;

import java.util.List;

public interface IpRangeDAO extends GenericDAO<IpRange, Long> {

    List<IpRange> getIpRangeList(Integer firstResult, Integer maxResult, 
    		boolean isAscendingOrder);
    
    IpRange getIpRange(Integer id);

}
