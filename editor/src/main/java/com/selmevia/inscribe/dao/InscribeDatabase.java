package com.selmevia.inscribe.dao;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Connections to the editor database that the inscribe services use. The application hands its
 * DataSource in with {@link #setDataSource}; without one, a connection is opened with the
 * system properties inscribe.db.url, inscribe.db.user and inscribe.db.password (by default the
 * database `editor` of the MariaDB on this machine).
 */
public final class InscribeDatabase {

    private static volatile DataSource dataSource;

    private InscribeDatabase() {
    }

    public static void setDataSource(DataSource ds) {
        dataSource = ds;
    }

    public static Connection getConnection() throws SQLException {
        DataSource ds = dataSource;
        if (ds != null) {
            return ds.getConnection();
        }
        return DriverManager.getConnection(
                System.getProperty("inscribe.db.url", "jdbc:mariadb://127.0.0.1:3306/editor"),
                System.getProperty("inscribe.db.user", "insight"),
                System.getProperty("inscribe.db.password", "insight"));
    }

    /** Runs one statement with the given values; returns the number of rows it changed. */
    public static int update(String sql, Object... values) throws SQLException {
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, values);
            return ps.executeUpdate();
        }
    }

    public static void bind(PreparedStatement ps, Object... values) throws SQLException {
        for (int i = 0; i < values.length; i++) {
            ps.setObject(i + 1, values[i]);
        }
    }

    public static void close(Connection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                // already closed
            }
        }
    }
}
