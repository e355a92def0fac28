package com.talrabex.webadmin.dao;

import java.io.Serializable;
import java.util.List;

/**
 * Generic data access
 */
interface GenericDAO<T, ID extends Serializable> {

// Retrieve an object that was previously persisted to the database using
// the indicated primary key
    public T findByPrimaryKey(ID id);

    /**
     * Both bounds are plain ints, so unlike the entity-specific list methods, paging here cannot
     * be switched off by passing null.
     */
    public List<T> findAll(int firstResult, int maxResult);

// Find objects using the example provided
    public List<T> findByExample(T exampleInstance, String[] excludeProperty);

    public T save(T entity);

// Remove an object from persistent storage in the database
    public void delete(T entity);
    /**
     * Begin transaction
     */
    public void beginTransaction();
    /**
     * commit transaction
     */
    public void commitTransaction();

}
