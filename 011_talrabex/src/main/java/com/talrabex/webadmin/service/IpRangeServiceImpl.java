/*
 * Service layer over IpRangeDAO, fetched from DAOFactory on every call. Each method runs one DAO
 * call between begin and commit, in that order. Failures are rolled back through DBUtil rather
 * than through the DAO.
 */
package com.talrabex.webadmin.service;

import com.talrabex.webadmin.dao.DAOFactory;
import com.talrabex.webadmin.dao.IpRangeDAO;
import com.talrabex.webadmin.domain.IpRange;
import com.talrabex.webadmin.util.db.DBUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes and listing hold the shared DBUtil lock for the whole transaction. Exceptions roll back
 * through DBUtil and print the trace; the writes then throw them on to the caller.
 */
public class IpRangeServiceImpl implements IpRangeService {

    /**
     * Adding and editing both hand the entity to the DAO's save under the same lock, so they
     * behave the same here.
     */
    public void addIpRange(IpRange ipRange) {
        try {
            synchronized (DBUtil.getLock()) {
                IpRangeDAO ipRangeDao = DAOFactory.getFactory().getIpRangeDAO();
                ipRangeDao.beginTransaction();

                ipRangeDao.save(ipRange);

                ipRangeDao.commitTransaction();
            }
        } catch (Exception e) {
            DBUtil.rollback();
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs outside the lock. Null comes back when the DAO returns null or when any step throws.
     */
    public IpRange getIpRange(Integer id) {
        try {
            IpRangeDAO ipRangeDao = DAOFactory.getFactory().getIpRangeDAO();
            ipRangeDao.beginTransaction();

            IpRange p = ipRangeDao.getIpRange(id);

            ipRangeDao.commitTransaction();

            return p;

        } catch (Exception e) {
            DBUtil.rollback();
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Editing uses the same DAO save as addIpRange; whether that updates the row or inserts one
     * depends on the DAO and the entity's id.
     */
    public void editIpRange(IpRange ip) {
        try {
            synchronized (DBUtil.getLock()) {
                IpRangeDAO ipRangeDao = DAOFactory.getFactory().getIpRangeDAO();
                ipRangeDao.beginTransaction();

                ipRangeDao.save(ip);

                ipRangeDao.commitTransaction();
            }
        } catch (Exception e) {
            DBUtil.rollback();
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * A failure in the delete or commit rolls back through DBUtil after the lock is released and
     * then reaches the caller as a RuntimeException.
     */
    public void deleteIpRange(IpRange iprange) {
        try {
            synchronized (DBUtil.getLock()) {
                IpRangeDAO ipRangeDao = DAOFactory.getFactory().getIpRangeDAO();
                ipRangeDao.beginTransaction();

                ipRangeDao.delete(iprange);

                ipRangeDao.commitTransaction();
            }
        } catch (Exception e) {
            DBUtil.rollback();
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public List<IpRange> listIpRanges() {
        // Null offset and size ask the DAO for its unpaged listing.
        return listIpRanges(null, null);
    }

    public List<IpRange> listIpRanges(Integer offset, Integer resultSize) {
        // An empty list is returned when listing fails.
        List<IpRange> ipRanges = new ArrayList<IpRange>();

        try {
            synchronized (DBUtil.getLock()) {
                IpRangeDAO ipRangeDao = DAOFactory.getFactory().getIpRangeDAO();
                ipRangeDao.beginTransaction();

                // Paging values and the true flag go to the DAO unchanged.
                ipRanges = ipRangeDao.getIpRangeList(offset, resultSize, true);

                ipRangeDao.commitTransaction();
            }
        } catch (Exception e) {
            DBUtil.rollback();
            e.printStackTrace();
        }
        return ipRanges;
    }
}
