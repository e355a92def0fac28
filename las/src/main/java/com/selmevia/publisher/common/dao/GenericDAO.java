/*
 * Declares the calls a DAO of one stored type offers: lookups by key, example, page and location,
 * single and list saves and deletes, and a transaction boundary whose meaning each implementation
 * sets.
 */
package com.selmevia.publisher.common.dao;

import java.io.Serializable;
import java.util.List;

/** Data access for one type of stored object, identified by ID. */
public interface GenericDAO<T, ID extends Serializable> {

	T findByPrimaryKey(ID id);

	List<T> findByExample(T exampleInstance, String[] excludeProperty);

	List<T> findAll(int startIndex, int fetchSize);

	List<T> findByLocation(String latitude, String longitude, String distInKm);

	T save(T entity);

	List<T> save(List<T> entities);

	void delete(T entity);

	void delete(List<T> entities);

	void beginTransaction();

	void commitTransaction();
}
