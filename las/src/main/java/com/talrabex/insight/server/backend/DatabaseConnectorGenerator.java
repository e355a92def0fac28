package com.talrabex.insight.server.backend;

import java.util.Properties;

/**
 * Hands out {@link DatabaseConnector}s for the connect strings of the Insight settings files
 * (InsightServer.dat, InsightUserServer.dat); a connect string is a JDBC URL.
 */
public class DatabaseConnectorGenerator
{
	public static DatabaseConnectorGenerator getCustomGenerator(Properties props)
	{
		return new DatabaseConnectorGenerator();
	}

	public DatabaseConnector getConnector(String connectString)
	{
		return new DatabaseConnector(connectString);
	}
}
