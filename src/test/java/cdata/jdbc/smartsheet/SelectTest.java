/*
 * Reads sheets and a report through SELECT and checks the shape of the result: a RowId column plus
 * one column per sheet column, each with its JDBC type. It also covers filtering by WHERE and
 * LIMIT, paged reads joined into one result, and the Header and ValueSource connection settings.
 * Tasks holds five rows, fetched either through query or through a raw ResultSet.
 */
package cdata.jdbc.smartsheet;

import static cdata.jdbc.smartsheet.ApiStubExtension.connect;
import static cdata.jdbc.smartsheet.ApiStubExtension.query;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(ApiStubExtension.class)
class SelectTest {

    @Test
    void sheetGivesEveryRowWithRowIdAndOneColumnPerSheetColumn() throws Exception {
        try (Connection connection = connect(""); ResultSet rs = connection.createStatement().executeQuery("SELECT * FROM [Tasks]")) {
            ResultSetMetaData meta = rs.getMetaData();
            StringBuilder names = new StringBuilder();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                names.append(meta.getColumnName(i)).append(i < meta.getColumnCount() ? "," : "");
            }
            // RowId comes first and ToTop last, and the URL of Link follows it as Link_Hyperlink.
            assertEquals("RowId,Task,Due,Done,Owners,Link,Link_Hyperlink,Estimate,ToTop", names.toString());
            assertEquals(Types.BIGINT, meta.getColumnType(1));
            assertEquals(Types.BOOLEAN, meta.getColumnType(4));
            assertEquals(Types.INTEGER, meta.getColumnType(8));
            rs.next();
            // getObject returns RowId as a Long, matching its BIGINT type.
            assertEquals(6201L, rs.getObject("RowId"));
            assertEquals("Write spec", rs.getString("Task"));
            // By default a contact list shows names; with ValueSource=Value, as below, the same
            // cell gives the emails.
            assertEquals("Ada Owner, Bob Contact", rs.getString("Owners"));
            assertEquals("Spec", rs.getString("Link"));
            assertEquals("https://example.com/spec", rs.getString("Link_Hyperlink"));
            int count = 1;
            while (rs.next()) {
                count++;
            }
            // Counting the row already read, Tasks holds five rows.
            assertEquals(5, count);
        }
        assertEquals(List.of(List.of("ada.owner@example.com, bob.contact@example.com")),
                query("ValueSource=Value;", "SELECT Owners FROM Tasks WHERE RowId = 6201", "Owners"));
    }

    @Test
    void whereAndLimitKeepOnlyTheMatchingRows() throws Exception {
        assertEquals(List.of(List.of("6203")), query("", "SELECT RowId FROM Tasks WHERE Task = 'Review'", "RowId"));
        assertEquals(List.of(List.of("Build parser")), query("", "SELECT Task FROM Tasks WHERE RowId = 6202", "Task"));
        // The parentheses make Done = 'false' apply to both branches; Build parser and Ship pass,
        // in sheet order.
        assertEquals(List.of(List.of("Build parser"), List.of("Ship")),
                query("", "SELECT Task FROM Tasks WHERE (Task = 'Ship' OR Estimate > 5) AND Done = 'false'", "Task"));
        assertEquals(2, query("", "SELECT * FROM Tasks LIMIT 2", "Task").size());
    }

    @Test
    void pagesAreReadAsOneAndHeaderLeavesOutRowOne() throws Exception {
        // With PageSize=2 the five rows arrive in pages of 2, 2 and 1, yet they read as one list.
        assertEquals(List.of(List.of("Write spec"), List.of("Build parser"), List.of("Review"), List.of("Ship"), List.of("Retrospective")),
                query("PageSize=2;", "SELECT Task FROM Tasks", "Task"));
        // Header=true drops the first row, Write spec, leaving four.
        assertEquals(List.of(List.of("Build parser"), List.of("Review"), List.of("Ship"), List.of("Retrospective")),
                query("Header=true;PageSize=2;", "SELECT Task FROM Tasks", "Task"));
        // PageSize=1 gives the same result, so the header row is left out once and not once per
        // page.
        assertEquals(List.of(List.of("Build parser"), List.of("Review"), List.of("Ship"), List.of("Retrospective")),
                query("Header=true;PageSize=1;", "SELECT Task FROM Tasks", "Task"));
    }

    @Test
    void reportGivesItsRows() throws Exception {
        List<List<String>> rows = query("", "SELECT * FROM [Open Tasks]", "RowId", "Task", "Due", "Done");
        assertEquals(5, rows.size());
        // The report gives Due as 2024-01-15 and Done as true, in the same form as the sheet's
        // values.
        assertEquals(List.of("6201", "Write spec", "2024-01-15", "true"), rows.get(0));
    }
}
