/*
 * Service layer over ApplicationConfigurationDAO, fetched from DAOFactory on every call. Each
 * method runs in the same order: get the DAO, begin, make one DAO call, then commit. The DAO never
 * does its own rollback; DBUtil supplies both the lock and the rollback.
 */
package com.talrabex.webadmin.service;

import com.talrabex.webadmin.dao.ApplicationConfigurationDAO;
import com.talrabex.webadmin.dao.DAOFactory;
import com.talrabex.webadmin.domain.ApplicationConfiguration;
import com.talrabex.webadmin.util.db.DBUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Add, delete and list each run one DAO transaction while holding the shared DBUtil lock. On any
 * exception they roll back through DBUtil and print the trace; add and delete then throw it on to
 * the caller, list returns normally.
 */
public class ApplicationConfigurationServiceImpl implements ApplicationConfigurationService {

    public void addApplicationConfiguration(ApplicationConfiguration appConfig) {

        try {
            // Holding the shared lock from begin to commit stops any other locked service call in
            // this package from starting its own transaction in between.
            synchronized (DBUtil.getLock()) {
                ApplicationConfigurationDAO appConfigDao = DAOFactory.getFactory().getApplicationConfigurationDAO();
                appConfigDao.beginTransaction();

                appConfigDao.save(appConfig);

                appConfigDao.commitTransaction();
            }
        } catch (Exception e) {
            // The rollback runs in the catch block, after the synchronized block has already
            // released the lock.
            DBUtil.rollback();
            e.printStackTrace();
            // Wrapping the exception in a RuntimeException lets the interface method declare no
            // checked exceptions, and the original stays reachable as the cause.
            throw new RuntimeException(e);
        }
    }

    public void deleteApplicationConfiguration(ApplicationConfiguration appConfig) {
        try {
            synchronized (DBUtil.getLock()) {
                ApplicationConfigurationDAO appConfigDao = DAOFactory.getFactory().getApplicationConfigurationDAO();
                appConfigDao.beginTransaction();

                appConfigDao.delete(appConfig);

                appConfigDao.commitTransaction();
            }
        } catch (Exception e) {
            DBUtil.rollback();
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public List<ApplicationConfiguration> listApplicationConfigurations() {
        // Passes null for both paging arguments, and the DAO's list method decides what null
        // means.
        return listApplicationConfigurations(null, null);
    }

    public List<ApplicationConfiguration> listApplicationConfigurations(Integer offset, Integer resultSize) {

        // Starts as an empty list, so a failure before the DAO returns gives the caller an empty
        // list, not null.
        List<ApplicationConfiguration> appConfigs = new ArrayList<ApplicationConfiguration>();

        try {
            synchronized (DBUtil.getLock()) {
                ApplicationConfigurationDAO appConfigDao = DAOFactory.getFactory().getApplicationConfigurationDAO();
                appConfigDao.beginTransaction();

                appConfigs = appConfigDao.getApplicationConfigurationList(offset, resultSize, true);

                appConfigDao.commitTransaction();
            }
        } catch (Exception e) {
            DBUtil.rollback();
            e.printStackTrace();
        }
        return appConfigs;
    }

    /**
     * Runs without the DBUtil lock. Null comes back both when the DAO returns null and when any
     * step throws, since the catch falls through to the last return.
     */
    public ApplicationConfiguration getApplicationConfiguration(String attribute) {
        try {
            ApplicationConfigurationDAO appConfigDao = DAOFactory.getFactory().getApplicationConfigurationDAO();
            appConfigDao.beginTransaction();

            ApplicationConfiguration appConfig = appConfigDao.getApplicationConfiguration(attribute);

            appConfigDao.commitTransaction();

            return appConfig;
        } catch (Exception e) {
            DBUtil.rollback();
            e.printStackTrace();
        }
        return null;
    }
}
