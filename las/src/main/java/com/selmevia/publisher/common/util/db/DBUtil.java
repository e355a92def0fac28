package com.selmevia.publisher.common.util.db;

import org.hibernate.Session;

/**
 * The publishing side's access to the LAS database: the same thread-bound session, session factory
 * (hibernate.cfg.xml) and lock as com.talrabex.las.util.db.DBUtil.
 */
public class DBUtil {

	public static Session getCurrentSession() {
		return com.talrabex.las.util.db.DBUtil.getCurrentSession();
	}

	public static void beginTransaction() {
		com.talrabex.las.util.db.DBUtil.beginTransaction();
	}

	public static void commitTransaction() {
		com.talrabex.las.util.db.DBUtil.commitTransaction();
	}

	public static void rollback() {
		com.talrabex.las.util.db.DBUtil.rollback();
	}

	public static Object getLock() {
		return com.talrabex.las.util.db.DBUtil.getLock();
	}
}
