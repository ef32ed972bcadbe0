/*
 * Presents the engine connection as a java.sql.Connection. Statements come from createStatement as
 * SmartsheetStatements, and metadata is a dynamic proxy that answers by method name and passes the
 * catalog queries to JdbcMetadata. Everything transactional is fixed to auto-commit: turning it
 * off, rolling back, savepoints and any isolation level but TRANSACTION_NONE throw
 * SQLFeatureNotSupportedException, while commit does nothing. Prepared and callable statements,
 * LOBs, arrays, structs, type maps and network timeouts also throw, and the remaining setters
 * ignore their arguments. The closed flag is the only state that changes after construction.
 */
package TordeRex;

import cdata.jdbc.smartsheet.SmartsheetStatement;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The java.sql.Connection: the engine's DriverConnection with the JDBC face. No transactions
 * (every statement commits itself); statements are SmartsheetStatements.
 */
public class JdbcConnection extends DriverConnection implements Connection {
    /**
     * The metadata proxy reports this as the driver name; the two version numbers below make its
     * version string "1.0".
     */
    public static final String DRIVER_NAME = "Smartsheet JDBC Driver";
    public static final int MAJOR_VERSION = 1;
    public static final int MINOR_VERSION = 0;

    private final String url;
    /**
     * Set by close and abort, and read in this class only by isClosed and isValid.
     */
    private boolean closed;

    public JdbcConnection(String url, Map<String, String> properties) {
        super(properties);
        this.url = url;
    }

    @Override
    public Statement createStatement() throws SQLException {
        // The shorter forms fill in scroll-insensitive, read-only and hold-over-commit defaults,
        // and all end in the three-argument form.
        return createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return createStatement(resultSetType, resultSetConcurrency, ResultSet.HOLD_CURSORS_OVER_COMMIT);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        // Each statement gets this connection and the three settings as given; none of the
        // settings is checked here.
        return new SmartsheetStatement(this, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    /**
     * Product and driver names and versions; a capability not listed answers false, 0 or "" (none).
     * getTables, getColumns and getPrimaryKeys read the system tables; other catalog queries are not supported.
     */
    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        // A new proxy is built on each call and dispatches on the method name alone, so every
        // overload of a listed name takes the same branch; args holds the call's arguments in
        // declared order.
        return (DatabaseMetaData) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { DatabaseMetaData.class }, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getDatabaseProductName": return "Smartsheet";
                case "getDatabaseProductVersion": return "2.0";
                case "getDriverName": return DRIVER_NAME;
                case "getDriverVersion": return MAJOR_VERSION + "." + MINOR_VERSION;
                // Both major-version methods answer MAJOR_VERSION; the minor-version methods have
                // no case and get 0 from the default below.
                case "getDriverMajorVersion": case "getJDBCMajorVersion": return MAJOR_VERSION;
                case "getURL": return this.url;
                case "getConnection": return this;
                case "getIdentifierQuoteString": return "\"";
                // The casts follow the parameter order of DatabaseMetaData's getTables, getColumns
                // and getPrimaryKeys; a null types array means every type.
                case "getTables": return JdbcMetadata.getTables(this, (String) args[0], (String) args[1], (String) args[2], (String[]) args[3]);
                case "getColumns": return JdbcMetadata.getColumns(this, (String) args[0], (String) args[1], (String) args[2], (String) args[3]);
                case "getPrimaryKeys": return JdbcMetadata.getPrimaryKeys(this, (String) args[0], (String) args[1], (String) args[2]);
                case "toString": return "DatabaseMetaData of " + this.url;
                // Identity-based hashCode and equals let the proxy serve as a map key that equals
                // only itself.
                case "hashCode": return System.identityHashCode(proxy);
                case "equals": return proxy == args[0];
                default: break;
            }
            // Primitive return types need non-null values, because a proxy handler that returns
            // null for one makes the call throw NullPointerException. Any other return type, such
            // as the ResultSet of getSchemas or a long, throws SQLFeatureNotSupportedException.
            // unwrap also ends here, since its erased return type is Object.
            Class<?> type = method.getReturnType();
            if (type == boolean.class || type == int.class || type == String.class) {
                return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : "";
            }
            throw new SQLFeatureNotSupportedException(method.getName() + " is not supported.");
        });
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        // Every prepareStatement overload ends here, just as every prepareCall overload ends in
        // prepareCall(String).
        throw new SQLFeatureNotSupportedException("Prepared statements are not supported.");
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        throw new SQLFeatureNotSupportedException("Callable statements are not supported.");
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return prepareStatement(sql);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return prepareCall(sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return prepareStatement(sql);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return prepareCall(sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        return prepareStatement(sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        return prepareStatement(sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return prepareStatement(sql);
    }

    @Override
    public String nativeSQL(String sql) {
        return sql;
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        // true is accepted silently, since it is already the only mode.
        if (!autoCommit) {
            throw new SQLFeatureNotSupportedException("Transactions are not supported: every statement commits itself.");
        }
    }

    @Override
    public boolean getAutoCommit() {
        return true;
    }

    /**
     * Nothing is ever pending, so commit has nothing to do and raises no error.
     */
    @Override
    public void commit() {
    }

    @Override
    public void rollback() throws SQLException {
        // rollback(Savepoint) also ends here.
        throw new SQLFeatureNotSupportedException("Transactions are not supported: every statement commits itself.");
    }

    @Override
    public void close() {
        // Only the flag changes; statements made earlier are not touched.
        this.closed = true;
    }

    @Override
    public boolean isClosed() {
        return this.closed;
    }

    /**
     * Ignored: isReadOnly always answers false.
     */
    @Override
    public void setReadOnly(boolean readOnly) {
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    /**
     * Catalog and schema settings are ignored, and their getters always answer null.
     */
    @Override
    public void setCatalog(String catalog) {
    }

    @Override
    public String getCatalog() {
        return null;
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        // Only TRANSACTION_NONE passes, which is the level getTransactionIsolation reports.
        if (level != TRANSACTION_NONE) {
            throw new SQLFeatureNotSupportedException("Transactions are not supported.");
        }
    }

    @Override
    public int getTransactionIsolation() {
        return TRANSACTION_NONE;
    }

    @Override
    public SQLWarning getWarnings() {
        return null;
    }

    @Override
    public void clearWarnings() {
    }

    @Override
    public Map<String, Class<?>> getTypeMap() {
        // An immutable empty map, so callers cannot add to it.
        return Map.of();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException("Type maps are not supported.");
    }

    /**
     * Ignored: getHoldability always reports HOLD_CURSORS_OVER_COMMIT, the default that
     * createStatement uses.
     */
    @Override
    public void setHoldability(int holdability) {
    }

    @Override
    public int getHoldability() {
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        return noSavepoints();
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        return noSavepoints();
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        rollback();
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        noSavepoints();
    }

    /**
     * Declared to return Savepoint so setSavepoint can return its call, although it always throws.
     */
    private Savepoint noSavepoints() throws SQLException {
        throw new SQLFeatureNotSupportedException("Savepoints are not supported.");
    }

    @Override
    public Clob createClob() throws SQLException {
        throw new SQLFeatureNotSupportedException("LOBs are not supported.");
    }

    @Override
    public Blob createBlob() throws SQLException {
        throw new SQLFeatureNotSupportedException("LOBs are not supported.");
    }

    @Override
    public NClob createNClob() throws SQLException {
        throw new SQLFeatureNotSupportedException("LOBs are not supported.");
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        throw new SQLFeatureNotSupportedException("SQLXML is not supported.");
    }

    @Override
    public boolean isValid(int timeout) {
        // The timeout is not used: the answer only tells whether close or abort has run.
        return !this.closed;
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        // Thrown without any per-property failure details.
        throw new SQLClientInfoException();
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        throw new SQLClientInfoException();
    }

    @Override
    public String getClientInfo(String name) {
        return null;
    }

    @Override
    public Properties getClientInfo() {
        // A new empty Properties on each call, so changes made to it have no effect.
        return new Properties();
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        throw new SQLFeatureNotSupportedException("Arrays are not supported.");
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        throw new SQLFeatureNotSupportedException("Structs are not supported.");
    }

    @Override
    public void setSchema(String schema) {
    }

    @Override
    public String getSchema() {
        return null;
    }

    @Override
    public void abort(Executor executor) {
        // The executor is not used; abort closes at once, in the calling thread.
        close();
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        throw new SQLFeatureNotSupportedException("Network timeouts are not supported.");
    }

    @Override
    public int getNetworkTimeout() {
        // 0 is the JDBC value for no timeout.
        return 0;
    }

    @Override
    public <T> T unwrap(Class<T> type) throws SQLException {
        // Succeeds for any type this object is, such as Connection, DriverConnection or
        // ConnectionProperties; any other type throws SQLException.
        if (type.isInstance(this)) {
            return type.cast(this);
        }
        throw new SQLException("Not a wrapper of " + type.getName() + ".");
    }

    @Override
    public boolean isWrapperFor(Class<?> type) {
        return type.isInstance(this);
    }
}
