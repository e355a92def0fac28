/*
 * Generic data access for one entity type, fixed by the class given to the constructor, with every
 * operation running on the session from DBUtil.getCurrentSession(). The transaction methods
 * delegate to DBUtil as well. Saving picks persist or merge from the entity's identifier, and a
 * single delete reloads a detached entity by its identifier before removing it.
 */
package com.selmevia.publisher.common.dao;

import com.selmevia.publisher.common.util.db.DBUtil;

import java.io.Serializable;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;

import org.hibernate.Session;
import org.hibernate.query.Query;

public abstract class HibernateDAO<T, ID extends Serializable> implements GenericDAO<T, ID> {
    protected Class<T> persistentClass;

    public HibernateDAO(Class<T> entityClass) {
        this.persistentClass = entityClass;
    }

    @Override
    public T findByPrimaryKey(ID id) {
        // getReference may return an uninitialized proxy without querying, so a missing row shows
        // up only when the proxy is first accessed.
        return DBUtil.getCurrentSession().getReference(persistentClass, id);
    }

    @Override
    public List<T> findByExample(T exampleInstance, String[] excludeProperty) {
        throw new UnsupportedOperationException("Use an explicit query instead of Hibernate query by example");
    }

    @Override
    public List<T> findAll(int startIndex, int fetchSize) {
        CriteriaBuilder cb = DBUtil.getCurrentSession().getCriteriaBuilder();
        CriteriaQuery<T> criteria = cb.createQuery(persistentClass);
        criteria.select(criteria.from(persistentClass));
        Query<T> query = DBUtil.getCurrentSession().createQuery(criteria);
        // The offset and the limit give one page: with startIndex 20 and fetchSize 10, the rows at
        // positions 20 to 29 are returned.
        query.setFirstResult(startIndex);
        query.setFetchSize(fetchSize);
        query.setMaxResults(fetchSize);
        return query.list();
    }

    @Override
    public List<T> findByLocation(String latitude, String longitude, String distInKm) {
        return null;
    }

    @Override
    public T save(T entity) {
        return saveEntity(DBUtil.getCurrentSession(), entity);
    }

    @SuppressWarnings("unchecked")
    private T saveEntity(Session session, T entity) {
        // An entity already managed by the session needs no call, and it is returned as is.
        if (session.contains(entity)) {
            return entity;
        }
        Object id = session.getSessionFactory().getPersistenceUnitUtil().getIdentifier(entity);
        // A null identifier marks a new entity, which persist makes managed in place.
        if (id == null) {
            session.persist(entity);
            return entity;
        }
        // A merged entity stays detached; the managed copy is returned.
        return (T) session.merge(entity);
    }

    @Override
    public void delete(T entity) {
        Session session = DBUtil.getCurrentSession();
        Object id = session.getSessionFactory().getPersistenceUnitUtil().getIdentifier(entity);
        // An entity with no identifier was never stored, so there is nothing to delete.
        if (id == null) {
            return;
        }
        // A detached instance cannot be removed directly, so it is loaded by id; if no row exists,
        // get yields null and nothing is removed.
        Object managed = session.contains(entity) ? entity : session.get(persistentClass, (Serializable) id);
        if (managed != null) {
            session.remove(managed);
        }
    }

    @Override
    public void delete(List<T> entities) {
    }

    @Override
    public void beginTransaction() {
        DBUtil.beginTransaction();
    }

    @Override
    public void commitTransaction() {
        DBUtil.commitTransaction();
    }

    @Override
    public List<T> save(List<T> entities) {
        Session session = DBUtil.getCurrentSession();
        for (T entity : entities) {
            saveEntity(session, entity);
        }
        // The caller's list is returned, so merged entities in it stay detached rather than being
        // replaced by their managed copies.
        return entities;
    }
}
