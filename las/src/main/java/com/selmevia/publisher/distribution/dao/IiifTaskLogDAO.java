package com.selmevia.publisher.distribution.dao;

import com.selmevia.publisher.common.dao.GenericDAO;
import com.selmevia.publisher.distribution.task.IiifTaskLog;

/** The stored run records of IIIF tasks. */
public interface IiifTaskLogDAO extends GenericDAO<IiifTaskLog, Long> {
}
