/*
 * Runs CREATE, ALTER and DROP TABLE through the driver and checks each change by the column list
 * that SELECT * reports afterwards, written as name:type. Every sheet made here is dropped again,
 * in a finally block where assertions could fail first. Views, reports and Info_ tables are all
 * refused as DDL targets with one message.
 */
package cdata.jdbc.smartsheet;

import static cdata.jdbc.smartsheet.ApiStubExtension.connect;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(ApiStubExtension.class)
class TableDdlTest {

    // the columns SELECT * gives, as name:type
    private static String columns(Statement statement, String table) throws SQLException {
        // The table name is put in brackets, the same quoting the other statements use.
        try (ResultSet rs = statement.executeQuery("SELECT * FROM [" + table + "]")) {
            ResultSetMetaData meta = rs.getMetaData();
            StringBuilder text = new StringBuilder();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                // JDBCType.valueOf turns the numeric type code into its name, so expectations read
                // like "Title:VARCHAR"; no comma comes before the first column.
                text.append(i > 1 ? "," : "").append(meta.getColumnName(i)).append(':').append(JDBCType.valueOf(meta.getColumnType(i)));
            }
            return text.toString();
        }
    }

    private static String error(Statement statement, String sql) {
        // It uses execute rather than executeUpdate, so SELECT and DDL statements can both be
        // checked for failure.
        return assertThrows(SQLException.class, () -> statement.execute(sql)).getMessage();
    }

    @Test
    void createTableMakesASheetAndDropTableDeletesIt() throws Exception {
        try (Connection connection = connect(""); Statement statement = connection.createStatement()) {
            // The declared length of Title is not part of the reported type, and RowId is added
            // before the declared columns and ToTop after them.
            statement.execute("CREATE TABLE DdlNew (Title VARCHAR(100) PRIMARY KEY, Due DATE)");
            assertEquals("RowId:BIGINT,Title:VARCHAR,Due:DATE,ToTop:BOOLEAN", columns(statement, "DdlNew"));
            statement.execute("DROP TABLE DdlNew");
            // After DROP TABLE the driver no longer knows the sheet.
            assertEquals("The table or view [DdlNew] does not exist.", error(statement, "SELECT * FROM DdlNew"));
        }
    }

    @Test
    void alterTableChangesTheColumnsOfTheSheet() throws Exception {
        try (Connection connection = connect(""); Statement statement = connection.createStatement()) {
            // no PRIMARY KEY: the first column is the primary one
            statement.execute("CREATE TABLE DdlAlter (Title VARCHAR)");
            try {
                // A new column lands after the existing ones but before ToTop.
                statement.execute("ALTER TABLE [DdlAlter] ADD COLUMN Notes VARCHAR");
                assertEquals("RowId:BIGINT,Title:VARCHAR,Notes:VARCHAR,ToTop:BOOLEAN", columns(statement, "DdlAlter"));
                // ALTER COLUMN changes only the type, and Notes keeps its place.
                statement.execute("ALTER TABLE [DdlAlter] ALTER COLUMN Notes DATE");
                assertEquals("RowId:BIGINT,Title:VARCHAR,Notes:DATE,ToTop:BOOLEAN", columns(statement, "DdlAlter"));
                // RENAME keeps the DATE type.
                statement.execute("ALTER TABLE [DdlAlter] RENAME COLUMN Notes TO Remarks");
                assertEquals("RowId:BIGINT,Title:VARCHAR,Remarks:DATE,ToTop:BOOLEAN", columns(statement, "DdlAlter"));
                statement.execute("ALTER TABLE [DdlAlter] DROP COLUMN Remarks");
                assertEquals("RowId:BIGINT,Title:VARCHAR,ToTop:BOOLEAN", columns(statement, "DdlAlter"));
                // ADD without COLUMN takes a list, and the columns are added in the order written.
                statement.execute("ALTER TABLE [DdlAlter] ADD Owner VARCHAR, Due DATE");
                assertEquals("RowId:BIGINT,Title:VARCHAR,Owner:VARCHAR,Due:DATE,ToTop:BOOLEAN", columns(statement, "DdlAlter"));
                // Dropping a column the sheet lacks fails with that name in the message.
                assertEquals("Column not found: Missing", error(statement, "ALTER TABLE [DdlAlter] DROP COLUMN Missing"));
            } finally {
                statement.execute("DROP TABLE DdlAlter");
            }
        }
    }

    @Test
    void onlySheetsAreDdlTargets() throws Exception {
        try (Connection connection = connect(""); Statement statement = connection.createStatement()) {
            for (String sql : new String[] { "CREATE VIEW V AS SELECT * FROM [Tasks]", "ALTER VIEW V AS SELECT * FROM [Tasks]",
                    "ALTER TABLE [Open Tasks] ADD COLUMN X VARCHAR", "DROP TABLE Info_Sheets" }) {
                // The SQL is passed as the assertion message, so a failure shows which statement
                // got through.
                assertEquals("Only Tables can be used as DDL targets.", error(statement, sql), sql);
            }
        }
    }
}
