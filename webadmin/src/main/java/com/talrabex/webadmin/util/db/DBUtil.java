package com.talrabex.webadmin.util.db;

import com.talrabex.webadmin.util.HibernateUtil;

import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * The thread's current session of HibernateUtil's factory and its transaction; the session closes
 * when its transaction commits or rolls back.
 */
public class DBUtil {

    private static final Object lock = new Object();

    public static Object getLock() {
        return lock;
    }

    public static Session getCurrentSession() {
        return HibernateUtil.getSessionFactory().getCurrentSession();
    }

    public static void beginTransaction() {
        getCurrentSession().beginTransaction();
    }

    public static void commitTransaction() {
        getCurrentSession().getTransaction().commit();
    }

    public static void rollback() {
        try {
            Transaction tx = getCurrentSession().getTransaction();
            if (tx != null && tx.isActive()) {
                tx.rollback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
