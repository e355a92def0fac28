package com.talrabex.webadmin.dao;

import com.talrabex.webadmin.util.db.DBUtil;

import java.io.Serializable;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Example;

/**
 * Generic DAO over the thread's current session (DBUtil). save inserts an entity whose row is not
 * stored yet and merges one that is, so generated, assigned and composite ids are inserted or updated.
 */
public abstract class HibernateDAO<T, ID extends Serializable> implements GenericDAO<T, ID> {
    protected Class<T> persistentClass;

    public HibernateDAO(Class<T> entityClass) {
        this.persistentClass = entityClass;
    }

    @Override
    public T findByPrimaryKey(ID id) {
        return DBUtil.getCurrentSession().get(persistentClass, id);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<T> findAll(int firstResult, int maxResult) {
        Criteria crit = DBUtil.getCurrentSession().createCriteria(persistentClass);
        crit.setFirstResult(firstResult);
        crit.setMaxResults(maxResult);
        return crit.list();
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<T> findByExample(T exampleInstance, String[] excludeProperty) {
        Example example = Example.create(exampleInstance);
        if (excludeProperty != null) {
            for (String property : excludeProperty) {
                example.excludeProperty(property);
            }
        }
        return DBUtil.getCurrentSession().createCriteria(persistentClass).add(example).list();
    }

    @SuppressWarnings("unchecked")
    @Override
    public T save(T entity) {
        Session session = DBUtil.getCurrentSession();
        if (session.contains(entity)) {
            return entity;
        }
        Object id = session.getSessionFactory().getPersistenceUnitUtil().getIdentifier(entity);
        // a new row is persisted (merge would lose the ids of a composite key), a stored one merged
        if (id == null || session.get(persistentClass, (Serializable) id) == null) {
            session.persist(entity);
            return entity;
        }
        return (T) session.merge(entity);
    }

    @Override
    public void delete(T entity) {
        Session session = DBUtil.getCurrentSession();
        Object id = session.getSessionFactory().getPersistenceUnitUtil().getIdentifier(entity);
        if (id == null) {
            return;
        }
        // a detached entity (e.g. bound from request parameters) is loaded by its id first
        Object managed = session.contains(entity) ? entity : session.get(persistentClass, (Serializable) id);
        if (managed != null) {
            session.delete(managed);
        }
    }

    @Override
    public void beginTransaction() {
        DBUtil.beginTransaction();
    }

    @Override
    public void commitTransaction() {
        DBUtil.commitTransaction();
    }
}
