package com.selmevia.publisher.common.util.db;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;

/**
 * The publishing side's database through Hibernate (iiif-hibernate.cfg.xml on the class path): one
 * session bound to the current thread, ended by commit or rollback, and one lock for the work that
 * must not run at the same time on it.
 */
public class DBUtil {

	protected static SessionFactory sessionFactory = null;
	protected static final Object lock = new Object();

	public static synchronized SessionFactory getSessionFactory() {
		if (sessionFactory == null) {
			Configuration cfg = new Configuration().configure("iiif-hibernate.cfg.xml");
			// a -D of iiif.db.url / user / password (iiif.properties) moves these tables too
			for (String[] p : new String[][] {{"url", "url"}, {"user", "username"}, {"password", "password"}}) {
				String key = "hibernate.connection." + p[1];
				cfg.setProperty(key, System.getProperty("iiif.db." + p[0], cfg.getProperty(key)));
			}
			sessionFactory = cfg.buildSessionFactory();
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

	public static Object getLock() {
		return lock;
	}
}
