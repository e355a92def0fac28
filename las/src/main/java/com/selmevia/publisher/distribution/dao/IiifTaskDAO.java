package com.selmevia.publisher.distribution.dao;

import com.selmevia.publisher.common.dao.GenericDAO;
import com.selmevia.publisher.distribution.task.IiifTask;

/** The stored IIIF tasks. */
public interface IiifTaskDAO extends GenericDAO<IiifTask, Long> {
}
