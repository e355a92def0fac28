/*
 * Contract for saving, finding by attribute, deleting and listing application configuration
 * entries; the implementation below runs each call as its own DAO transaction.
 */
package com.talrabex.webadmin.service;

import com.talrabex.webadmin.domain.ApplicationConfiguration;

import java.util.List;

public interface ApplicationConfigurationService {

	public abstract void addApplicationConfiguration(
			ApplicationConfiguration appConfig);

	public abstract ApplicationConfiguration getApplicationConfiguration(String attribute);

	public abstract void deleteApplicationConfiguration(ApplicationConfiguration appConfig);

	public abstract List<ApplicationConfiguration> listApplicationConfigurations();

}
