/*
 * Checks that DatabaseMetaData lists tables with their types and columns in select order with
 * their sizes. The tables helper maps each table name to its type for a name pattern and optional
 * types.
 */
package cdata.jdbc.smartsheet;

import static cdata.jdbc.smartsheet.ApiStubExtension.connect;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(ApiStubExtension.class)
class DatabaseMetaDataTest {

    private static Map<String, String> tables(DatabaseMetaData meta, String pattern, String... types) throws Exception {
        Map<String, String> tables = new HashMap<>();
        // No types are passed as null, which JDBC takes as all types.
        try (ResultSet rs = meta.getTables(null, null, pattern, types.length == 0 ? null : types)) {
            while (rs.next()) {
                // Keyed by name, so a name listed twice keeps its last type.
                tables.put(rs.getString("TABLE_NAME"), rs.getString("TABLE_TYPE"));
            }
        }
        return tables;
    }

    @Test
    void tablesListInfoTablesSheetsAndReportsWithTheirTypesByPattern() throws Exception {
        try (Connection connection = connect("")) {
            Map<String, String> all = tables(connection.getMetaData(), null);
            assertEquals("VIEW", all.get("Info_Users"));
            assertEquals("TABLE", all.get("Tasks"));
            assertEquals("TABLE", all.get("Budget"));
            assertEquals("VIEW", all.get("Open Tasks"));
            // In "%_asks", % matches "Open " and _ matches "T"; Tasks also fits the pattern but is
            // a TABLE, and the lower-case "view" still selects VIEW.
            assertEquals(Map.of("Open Tasks", "VIEW"), tables(connection.getMetaData(), "%_asks", "view"));
        }
    }

    @Test
    void columnsAreTheSelectColumnsWithSizesByColumnSizeMetadata() throws Exception {
        try (Connection connection = connect("")) {
            List<String> selected = new ArrayList<>();
            // LIMIT 1 is enough, since only the result's metadata is read.
            ResultSetMetaData select = connection.createStatement().executeQuery("SELECT * FROM [Tasks] LIMIT 1").getMetaData();
            for (int i = 1; i <= select.getColumnCount(); i++) {
                selected.add(select.getColumnLabel(i));
            }
            List<String> listed = new ArrayList<>();
            Map<String, Integer> sizes = new HashMap<>();
            try (ResultSet rs = connection.getMetaData().getColumns(null, null, "Tasks", null)) {
                while (rs.next()) {
                    listed.add(rs.getString("COLUMN_NAME"));
                    sizes.put(rs.getString("COLUMN_NAME"), rs.getInt("COLUMN_SIZE"));
                    // ORDINAL_POSITION counts from 1 in the order the rows come.
                    assertEquals(listed.size(), rs.getInt("ORDINAL_POSITION"));
                }
            }
            // The listed columns must match the select columns in name and order.
            assertEquals(selected, listed);
            // text: its display size (unknown: 2000); INTEGER: its precision 10, not its display size 11; DATE: its display size
            assertEquals(2000, sizes.get("Task"));
            assertEquals(10, sizes.get("Estimate"));
            assertEquals(10, sizes.get("Due"));
        }
    }
}
