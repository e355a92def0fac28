package com.selmevia.orion.editor.importer;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Takes a File and returns a ResultSet that can be iterated
 */
public class JDBCReader {
    private static final Logger log = Logger.getLogger( JDBCReader.class );

    String className = "";
    String prefix = "";
    String user = "";
    String pass = "";
    String tableName = "";

    Properties props = new Properties();
    Connection conn;
    private Statement stmt;

    /**
     * Table and directory come from the file name, e.g. "/data/in/items.csv" gives table "items",
     * URL "jdbc:relique:csv:/data/in/" and fileExtension ".csv".
     */
    public void configureCSV( String filename, String sep ) {
        this.prefix = "jdbc:relique:csv:";
        this.className = "org.relique.jdbc.csv.CsvDriver";
        this.configure( filename, sep );

    }

    public void configureXLS( String filename ) {
        this.prefix = "jdbc:aarboard:xls:";
        this.className = "org.aarboard.jdbc.xls.XlsDriver";
        this.configure( filename, null );
    }

    private void configure( String filename, String sep ) {
        File f = new File( filename );

        // A name with no "." is used whole as the table name and sets no file extension.
        int dot = f.getName().lastIndexOf( "." );
        this.tableName = dot < 0 ? f.getName() : f.getName().substring( 0, dot );
        this.prefix += f.getPath().substring( 0, f.getPath().length() - f.getName().length() );

        // now put in the file extensions

        String ext = dot < 0 ? null : f.getName().substring( dot );
        if ( ext != null ) {
            props.put( "fileExtension", ext );
        }

        if ( sep != null ) {
            props.put( "separator", sep );
        }

    }

    public void configure( String className, String prefix, String user, String pass, String tableName, Properties props ) {
        this.className = className;
        this.prefix = prefix;

        this.user = user;
        this.pass = pass;

        this.props = props;
        this.tableName = tableName;

    }

    public ResultSet getFileResults() throws ClassNotFoundException, SQLException {
        return getResults( "SELECT * FROM " + this.tableName );
    }

    /**
     * An empty user selects the property-based connection used by the file drivers; otherwise the
     * credentials are passed.
     */
    public ResultSet getResults( String query ) throws ClassNotFoundException, SQLException {
        Class.forName( this.className ); // load the driver class
        // Create a connection to the directory
        if ( StringUtils.isEmpty( this.user ) ) { // for csv or xls using the
            // property hack
            conn = DriverManager.getConnection( this.prefix, this.props );
        } else {
            // not csv or xls, so we will use the user id + pass to get in
            conn = DriverManager.getConnection( this.prefix, this.user, this.pass );
        }
        // Creating a Statement object
        stmt = conn.createStatement();

        // The connection and statement stay open for the caller to iterate over. close must be
        // called afterwards, and closing the statement also closes its ResultSet.
        return stmt.executeQuery( query );

    }

    public void close() throws SQLException {
        if ( stmt != null ) stmt.close();
        if ( conn != null ) conn.close();

    }
}
