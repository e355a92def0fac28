/*
 * Abstract source of one DAO per webadmin table. Callers get the single Hibernate-backed factory
 * through getFactory and ask it for the DAO they need.
 */
package com.talrabex.webadmin.dao;

/**
 * Hands out the DAOs of webadmin's tables; the Hibernate implementation is the only one.
 */
public abstract class DAOFactory {

    /**
     * Built when the class is first loaded, so every getFactory call returns this same instance.
     */
    private static final DAOFactory FACTORY = new HibernateDAOFactory();

    public static DAOFactory getFactory() {
        return FACTORY;
    }

    public abstract UserDAO getUserDAO();

    public abstract CredentialDAO getCredentialDAO();

    public abstract CredentialCollectionMapDAO getCredentialCollectionMapDAO();

    public abstract CredentialRoleDAO getCredentialRoleDAO();

    public abstract MediaCollectionDAO getMediaCollectionDAO();

    public abstract RolePermissionDAO getRolePermissionDAO();

    public abstract ApplicationConfigurationDAO getApplicationConfigurationDAO();

    public abstract MediaGroupDAO getMediaGroupDAO();

    public abstract PresentationDAO getPresentationDAO();

    public abstract IpRangeDAO getIpRangeDAO();

    public abstract ExtendedCollectionPropertiesDAO getExtendedCollectionPropertiesDAO();
}
