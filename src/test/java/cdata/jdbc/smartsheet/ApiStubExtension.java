/*
 * Every test class that registers this extension shares one stub, because the stub is kept in the
 * root context's store under a fixed key. The helpers open a new connection on each call and close
 * it, so no connection state carries over between queries.
 */
package cdata.jdbc.smartsheet;

import apistub.SmartsheetApiStub;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Starts the Smartsheet API stand-in once per JVM (stopped when the run ends) and points the JVM's
 * HTTPS proxy and trust store at it; helpers connect through DriverManager and read rows.
 */
public class ApiStubExtension implements BeforeAllCallback {
    /**
     * The URL ends with ';' so that further properties can be appended directly.
     */
    static final String URL = "jdbc:smartsheet:Region=GLOBAL;AuthScheme=PersonalAccessToken;PersonalAccessToken=seed-personal-token;";

    @Override
    public void beforeAll(ExtensionContext context) {
        // The root store lives for the whole run, so the stub is started by the first beforeAll
        // only; returning a CloseableResource makes JUnit call stub::stop when that store closes.
        context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL).getOrComputeIfAbsent("apistub", key -> {
            try {
                Path trustStore = Files.createTempDirectory("apistub").resolve("truststore.p12");
                // The stub's actual port is read back from stub.port() instead of being assumed.
                SmartsheetApiStub stub = SmartsheetApiStub.start(0, trustStore);
                // These are JVM-wide properties, so every HTTPS connection in the run goes through
                // the stub, including the tests' own direct requests.
                System.setProperty("https.proxyHost", "127.0.0.1");
                System.setProperty("https.proxyPort", String.valueOf(stub.port()));
                System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
                System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
                return (ExtensionContext.Store.CloseableResource) stub::stop;
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so they are wrapped.
                throw new IllegalStateException(e);
            }
        });
    }

    /** A connection with the seed's token and these properties added. */
    static Connection connect(String properties) throws SQLException {
        return DriverManager.getConnection(URL + properties);
    }

    /** The rows of the query, each the values of the named columns as text. */
    static List<List<String>> query(String properties, String sql, String... columns) throws SQLException {
        // Values are read by column label; a name the result lacks makes getString throw
        // SQLException. With no columns, each row becomes an empty list, so the list's size still
        // counts the rows.
        try (Connection connection = connect(properties); ResultSet rs = connection.createStatement().executeQuery(sql)) {
            List<List<String>> rows = new ArrayList<>();
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                for (String column : columns) {
                    row.add(rs.getString(column));
                }
                rows.add(row);
            }
            return rows;
        }
    }
}
