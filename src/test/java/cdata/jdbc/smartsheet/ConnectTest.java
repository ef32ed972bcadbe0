package cdata.jdbc.smartsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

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
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    void bothAuthSchemesConnect() throws Exception {
        assertEquals("Write spec", firstTask("jdbc:smartsheet:Region=GLOBAL;AuthScheme=PersonalAccessToken;PersonalAccessToken=seed-personal-token;"));
        assertEquals("Write spec", firstTask("jdbc:smartsheet:region=global;authscheme=OAuth;OAuthAccessToken=seed-personal-token"));
    }

    @Test
    void errorsSayWhatWentWrong() {
        assertEquals("Your Access Token is invalid.", assertThrows(SQLException.class,
                () -> firstTask("jdbc:smartsheet:Region=GLOBAL;AuthScheme=PersonalAccessToken;PersonalAccessToken=wrong;")).getMessage());
        assertEquals("The region specified is not correct.", assertThrows(SQLException.class,
                () -> firstTask("jdbc:smartsheet:Region=MARS;AuthScheme=PersonalAccessToken;PersonalAccessToken=seed-personal-token;")).getMessage());
        SQLException unknown = assertThrows(SQLException.class, () -> ApiStubExtension.query("", "SELECT * FROM [No Such Sheet]"));
        assertEquals("The table or view [No Such Sheet] does not exist.", unknown.getMessage());
    }
}
