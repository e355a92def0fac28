package com.selmevia.publisher.distribution.dao;

import com.selmevia.publisher.common.dao.HibernateDAO;
import com.selmevia.publisher.distribution.task.IiifTaskLog;

/** IiifTaskLog rows (IIIF_TASK_LOGS) through the current DBUtil session. */
public class HibernateIiifTaskLogDAO extends HibernateDAO<IiifTaskLog, Long> implements IiifTaskLogDAO {

	public HibernateIiifTaskLogDAO() {
		super(IiifTaskLog.class);
	}
}
