/*
 * Registers itself with DriverManager when the class loads, and turns a matching URL plus
 * Properties into a JdbcConnection. properties() merges both sources into one case-insensitive
 * map: info goes in first, then each URL pair, so a URL value replaces an info value whose name
 * differs only in case. connect returns null for a URL it does not accept, as the JDBC Driver
 * contract expects, so DriverManager can try other drivers.
 */
package cdata.jdbc.smartsheet;

import TordeRex.JdbcConnection;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * The JDBC driver: accepts jdbc:smartsheet:Name=value;Name=value;... (names case-insensitive);
 * properties given to connect are read too, the URL's win.
 */
public class SmartsheetDriver implements Driver {
    static final String PREFIX = "jdbc:smartsheet:";

    static {
        try {
            DriverManager.registerDriver(new SmartsheetDriver());
        } catch (SQLException e) {
            // A failed registration aborts class initialization instead of leaving a loaded but
            // unregistered driver.
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        // properties() runs only after acceptsURL, so the substring in properties always has at
        // least the prefix to cut.
        return acceptsURL(url) ? new JdbcConnection(url, properties(url, info)) : null;
    }

    static Map<String, String> properties(String url, Properties info) throws SQLException {
        Map<String, String> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (info != null) {
            info.stringPropertyNames().forEach(name -> properties.put(name, info.getProperty(name)));
        }
        // For example "jdbc:smartsheet:User=a; Timeout = 30 ;" gives User=a and Timeout=30. A part
        // such as "K=b=c" splits at the first '=', giving K the value "b=c".
        for (String part : url.substring(PREFIX.length()).split(";")) {
            int equals = part.indexOf('=');
            // equals > 0 rejects an empty name: "=x" and "x" both throw, while blank parts, such
            // as those from ";;" or a trailing ';', are skipped.
            if (equals > 0) {
                properties.put(part.substring(0, equals).trim(), part.substring(equals + 1).trim());
            } else if (!part.isBlank()) {
                throw new SQLException("Not a Name=value pair in the URL: " + part);
            }
        }
        return properties;
    }

    @Override
    public boolean acceptsURL(String url) {
        // The prefix match ignores case, so "JDBC:SMARTSHEET:" is accepted too.
        return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return JdbcConnection.MAJOR_VERSION;
    }

    @Override
    public int getMinorVersion() {
        return JdbcConnection.MINOR_VERSION;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("The driver does not log.");
    }
}
