package com.talrabex.insight.server.backend;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * One database over JDBC: set a query, run it, then walk its rows ({@link #more()} is true while
 * the cursor stands on a row). The connection is opened by the first query after creation or
 * {@link #close()}, so a connector can be closed after each statement and used again.
 */
public class DatabaseConnector
{
	private final String connectString;
	private String query;
	private Connection connection;
	private Statement statement;
	private ResultSet resultSet;
	private boolean onRow;

	public DatabaseConnector(String connectString)
	{
		this.connectString = connectString;
	}

	public void setQuery(String query)
	{
		this.query = query;
	}

	private Statement newStatement() throws SQLException
	{
		closeStatement();
		if (connection == null)
			connection = DriverManager.getConnection(connectString);
		statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		return statement;
	}

	/** runs the query as an INSERT, UPDATE or DELETE */
	public int runUpdateQuery() throws SQLException
	{
		return newStatement().executeUpdate(query);
	}

	/** runs the query and puts the cursor on its first row */
	public void runQuerySafe() throws SQLException
	{
		resultSet = newStatement().executeQuery(query);
		onRow = resultSet.next();
	}

	public boolean more()
	{
		return onRow;
	}

	public void next()
	{
		try {
			onRow = resultSet.next();
		}
		catch (SQLException e) {
			throw new JdbcConnectorError("can't move to the next row", e);
		}
	}

	public int getIntegerField(String name)
	{
		try {
			return resultSet.getInt(name);
		}
		catch (SQLException e) {
			throw new JdbcConnectorError("can't read " + name, e);
		}
	}

	public String getStringField(String name)
	{
		try {
			return resultSet.getString(name);
		}
		catch (SQLException e) {
			throw new JdbcConnectorError("can't read " + name, e);
		}
	}

	/** the number of rows of the last query's result */
	public int getRowCount()
	{
		try {
			int row = resultSet.getRow();
			resultSet.last();
			int count = resultSet.getRow();
			if (row > 0)
				resultSet.absolute(row);
			else
				resultSet.afterLast();
			return count;
		}
		catch (SQLException e) {
			throw new JdbcConnectorError("can't count the rows", e);
		}
	}

	private void closeStatement()
	{
		onRow = false;
		try {
			if (statement != null)
				statement.close();
		}
		catch (SQLException e) {
			// nothing more to release
		}
		statement = null;
		resultSet = null;
	}

	/** releases the result, the statement and the connection */
	public void close()
	{
		closeStatement();
		try {
			if (connection != null)
				connection.close();
		}
		catch (SQLException e) {
			// nothing more to release
		}
		connection = null;
	}
}
