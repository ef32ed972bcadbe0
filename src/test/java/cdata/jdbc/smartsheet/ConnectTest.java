/*
 * Checks that both auth schemes connect, and that a bad region, an unknown table and malformed SQL
 * give messages naming the fault. firstTask opens a connection, reads the first Task from Tasks
 * and closes everything.
 */
package cdata.jdbc.smartsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(ApiStubExtension.class)
class ConnectTest {

    private static String firstTask(String url) throws SQLException {
        try (Connection connection = DriverManager.getConnection(url); ResultSet rs = connection.createStatement().executeQuery("SELECT Task FROM Tasks")) {
            // The result of next is not checked, so on an empty table getString throws.
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    void bothAuthSchemesConnect() throws Exception {
        assertEquals("Write spec", firstTask("jdbc:smartsheet:Region=GLOBAL;AuthScheme=PersonalAccessToken;PersonalAccessToken=seed-personal-token;"));
        // Lower-case property names and region values still connect, and OAuth accepts the same
        // token as an access token.
        assertEquals("Write spec", firstTask("jdbc:smartsheet:region=global;authscheme=OAuth;OAuthAccessToken=seed-personal-token"));
    }

    @Test
    void errorsSayWhatWentWrong() {
        // The connection fails on the region before any query is run.
        assertEquals("The region specified is not correct.", assertThrows(SQLException.class,
                () -> firstTask("jdbc:smartsheet:Region=MARS;AuthScheme=PersonalAccessToken;PersonalAccessToken=seed-personal-token;")).getMessage());
        SQLException unknown = assertThrows(SQLException.class, () -> ApiStubExtension.query("", "SELECT * FROM [No Such Sheet]"));
        assertEquals("The table or view [No Such Sheet] does not exist.", unknown.getMessage());
    }

    @Test
    void badSqlIsRefusedWhereItGoesWrong() {
        // Each case pairs a statement with a fragment of its error; in the fourth, the quote is at
        // index 36, counted from zero, so the message reports position 37.
        String[][] cases = {
            {"SELECT Task Tasks", "near 'Tasks': expected FROM"},
            {"SELECT Task FROM Tasks WHERE Task = 'x", "quote opened at position 37"},
            {"SELECT Task FROM Tasks LIMIT 2 extra", "near 'extra': expected the end"},
            {"DELETE FROM Tasks WHERE RowId = @id", "No value was given for the variable @id"},
            {"MERGE Tasks", "expected SELECT, INSERT"},
        };
        for (String[] c : cases) {
            // The statement is also the assertion's message, which names the failing case; no
            // columns are read, so only whether the statement fails matters.
            SQLException e = assertThrows(SQLException.class, () -> ApiStubExtension.query("", c[0]), c[0]);
            assertTrue(e.getMessage().contains(c[1]), e.getMessage());
        }
    }
}
