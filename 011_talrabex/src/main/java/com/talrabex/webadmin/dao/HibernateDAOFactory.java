/*
 * Supplies a Hibernate-backed implementation for each DAO getter it overrides from DAOFactory.
 * Every getter builds a new instance on each call, so no DAO object is cached here or shared
 * between calls.
 */
package com.talrabex.webadmin.dao;

/**
 * Hibernate implementation of the data access "factory"
 */
public class HibernateDAOFactory extends DAOFactory {


    /**
     * Each getter's declared return type is the DAO interface, so code that obtains DAOs through
     * these getters depends only on the interface and not on the Hibernate class.
     */
    @Override
    public UserDAO getUserDAO() {
        return new HibernateUserDAO();
    }

    @Override
    public CredentialDAO getCredentialDAO() {
        return new HibernateCredentialDAO();
    }

    @Override
    public CredentialCollectionMapDAO getCredentialCollectionMapDAO(){
        return new HibernateCredentialCollectionMapDAO();
    }

    @Override
    public CredentialRoleDAO getCredentialRoleDAO(){
        return new HibernateCredentialRoleDAO();
    }

    @Override
    public MediaCollectionDAO getMediaCollectionDAO(){
        return new HibernateMediaCollectionDAO();
    }

    @Override
    public RolePermissionDAO getRolePermissionDAO(){
        return new HibernateRolePermissionDAO();
    }

    @Override
    public ApplicationConfigurationDAO getApplicationConfigurationDAO(){
        return new HibernateApplicationConfigurationDAO();
    }

    @Override
    public MediaGroupDAO getMediaGroupDAO(){
        return new HibernateMediaGroupDAO();
    }

    @Override
    public PresentationDAO getPresentationDAO(){
        return new HibernatePresentationDAO();
    }

    @Override
    public IpRangeDAO getIpRangeDAO(){
        return new HibernateIpRangeDAO();
    }

   @Override
    public ExtendedCollectionPropertiesDAO getExtendedCollectionPropertiesDAO(){
       return new HibernateExtendedCollectionPropertiesDAO();
    }

}
