package com.talrabex.las.util.db;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;

/**
 * The LAS database through Hibernate: one session bound to the current thread
 * (hibernate.cfg.xml on the class path, current_session_context_class=thread), ended by commit or
 * rollback.
 */
public class DBUtil {

    protected static SessionFactory sessionFactory = null;
    protected static final Object lock = new Object();

    public static synchronized SessionFactory getSessionFactory() {
        if (sessionFactory == null) {
            sessionFactory = new Configuration().configure().buildSessionFactory();
        }
        return sessionFactory;
    }

    public static Session getCurrentSession() {
        return getSessionFactory().getCurrentSession();
    }

    /** Begins a transaction on the thread's session unless one is already active. */
    public static void beginTransaction() {
        Transaction tx = getCurrentSession().getTransaction();
        if (!tx.isActive()) {
            tx.begin();
        }
    }

    public static void commitTransaction() {
        Transaction tx = getCurrentSession().getTransaction();
        if (tx.isActive()) {
            tx.commit();
        }
    }

    public static void rollback() {
        Transaction tx = getCurrentSession().getTransaction();
        if (tx.isActive()) {
            tx.rollback();
        }
    }

    /** A lock for work that must not run at the same time on the database. */
    public static Object getLock() {
        return lock;
    }
}
