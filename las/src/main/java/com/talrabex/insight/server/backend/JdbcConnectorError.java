package com.talrabex.insight.server.backend;

/**
 * Thrown by {@link DatabaseConnector} when a field of the current row can't be read or the
 * cursor can't be moved (callers catch it beside Exception, so it is an Error).
 */
public class JdbcConnectorError extends Error
{
	private static final long serialVersionUID = 1L;

	public JdbcConnectorError(String message, Throwable cause)
	{
		super(message, cause);
	}
}
