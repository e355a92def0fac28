/*
 * Declares lookups for application configuration entries: a paged, ordered listing and a
 * single-entry fetch by attribute, added to the generic persistence operations.
 */
package com.talrabex.webadmin.dao;

import com.talrabex.webadmin.domain.ApplicationConfiguration;

import java.util.List;

/**
 * ApplicationConfiguration related data access functions
 */
public interface ApplicationConfigurationDAO extends GenericDAO<ApplicationConfiguration, java.lang.Long>{
    public List<ApplicationConfiguration> getApplicationConfigurationList(Integer firstResult, Integer maxResult, boolean isAscendingOrder);

    public ApplicationConfiguration getApplicationConfiguration(String attribute);

}
