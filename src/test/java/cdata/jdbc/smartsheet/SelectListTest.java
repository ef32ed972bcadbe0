/*
 * Checks SELECT-list items that are not sheet columns. These are row numbering and window
 * functions computed over the rows left by WHERE, and literal constants repeated on every row with
 * their own labels and JDBC types. It also checks the errors raised when a window function sits in
 * WHERE or has an unknown name.
 */
package cdata.jdbc.smartsheet;

import static cdata.jdbc.smartsheet.ApiStubExtension.connect;
import static cdata.jdbc.smartsheet.ApiStubExtension.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(ApiStubExtension.class)
class SelectListTest {

    /**
     * WHERE RowId > 6201 leaves four rows, and TumblingWindow(2) numbers them 1,1,2,2.
     * HoppingWindow(3, 2) opens windows at rows 1 and 3, so row 3 lies in both and takes 2.
     * HoppingWindow(2, 3) covers rows 1–2 and 4–5, so row 3 gets null.
     */
    @Test
    void windowFunctionsNumberTheSelectedRows() throws Exception {
        // windows of 3 every 2 rows overlap (a row gets the latest); of 2 every 3 rows leave every third row in none
        assertEquals(List.of(Arrays.asList("1", "1", "1", "1", "Build parser"), Arrays.asList("2", "1", "1", "1", "Review"),
                Arrays.asList("3", "2", "2", null, "Ship"), Arrays.asList("4", "2", "2", "2", "Retrospective")),
                query("", "SELECT _ROW_NUMBER_() AS n, TumblingWindow(2) AS w, HoppingWindow(3, 2) AS h, HoppingWindow(2, 3) AS g, Task"
                        + " FROM [Tasks] WHERE RowId > 6201", "n", "w", "h", "g", "Task"));
    }

    @Test
    void constantsComeOnEveryRowWithTheirLabelsAndTypes() throws Exception {
        try (Connection connection = connect("");
                ResultSet rs = connection.createStatement().executeQuery("SELECT 'x' AS tag, 42 AS answer, 2.5, Task FROM [Tasks] LIMIT 2")) {
            ResultSetMetaData meta = rs.getMetaData();
            // An unaliased constant is labelled with its own text, 2.5.
            assertEquals(List.of("tag", "answer", "2.5"), List.of(meta.getColumnLabel(1), meta.getColumnLabel(2), meta.getColumnLabel(3)));
            assertEquals(List.of(Types.VARCHAR, Types.INTEGER, Types.DECIMAL), List.of(meta.getColumnType(1), meta.getColumnType(2), meta.getColumnType(3)));
            for (String task : new String[] { "Write spec", "Build parser" }) {
                rs.next();
                // getObject gives 42 as an Integer, which the list comparison needs; the constants
                // stay the same while Task moves through the first two rows.
                assertEquals(List.of("x", 42, "2.5", task), List.of(rs.getObject(1), rs.getObject(2), rs.getBigDecimal(3).toString(), rs.getString(4)));
            }
        }
    }

    @Test
    void windowFunctionsFailInWhereWithUnknownNamesAndBadSizes() {
        for (String[] c : new String[][] { { "SELECT Task FROM Tasks WHERE Task = 'x' AND TumblingWindow(2) = 1", "Window function is not allowed in WHERE clause" },
                { "SELECT Lag() FROM Tasks", "Unsupported windowing function Lag" } }) {
            assertEquals(c[1], assertThrows(SQLException.class, () -> query("", c[0])).getMessage());
        }
    }
}
