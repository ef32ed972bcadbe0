/*
 * Runs the driver's account procedures end to end against the stubbed API: OAuth authorization
 * URL, code exchange and refresh, attachment download and delete, CreateSchema and cache clearing,
 * and licence activation. The http helper performs the user's own step outside the driver, and one
 * returns the first value of the first row of a query. Every query opens and closes its own
 * connection through ApiStubExtension, and dir is a fresh folder for each test.
 */
package cdata.jdbc.smartsheet;

import static cdata.jdbc.smartsheet.ApiStubExtension.connect;
import static cdata.jdbc.smartsheet.ApiStubExtension.query;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import TordeRex.SchemaScript;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import javax.net.ssl.HttpsURLConnection;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

@ExtendWith(ApiStubExtension.class)
class AccountProcedureTest {
    /**
     * These properties are appended to the extension's URL; the client id appears in the
     * authorization URL checked below.
     */
    static final String CLIENT = "AuthScheme=OAuth;OAuthClientId=seed-client-id;OAuthClientSecret=seed-client-secret;";

    @TempDir
    Path dir;

    // the user's own step outside the driver: a browser, or another program using the API
    private static HttpsURLConnection http(String method, String url, String json) throws Exception {
        HttpsURLConnection http = (HttpsURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the Location header that carries the code can be read.
        http.setInstanceFollowRedirects(false);
        http.setRequestMethod(method);
        // A null body means a plain request; with a body, the bearer token and JSON content type
        // are sent as well.
        if (json != null) {
            http.setRequestProperty("Authorization", "Bearer seed-personal-token");
            http.setRequestProperty("Content-Type", "application/json");
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reading the response code sends the request and reads the response, so callers can then
        // read headers at once.
        http.getResponseCode();
        return http;
    }

    private static String one(String properties, String sql, String column) throws SQLException {
        return query(properties, sql, column).get(0).get(0);
    }

    @Test
    void oauthCodeGivesATokenThatConnectsAndIsRefreshed() throws Exception {
        String url = one(CLIENT, "EXEC GetOAuthAuthorizationURL State = 's 1'", "URL");
        // The state 's 1' is sent as s%201, and the redirect URI is percent-encoded inside the
        // query.
        assertEquals("https://app.smartsheet.com/b/authorize?response_type=code&client_id=seed-client-id&scope=READ_SHEETS%20READ_USERS%20READ_CONTACTS"
                + "%20WRITE_SHEETS%20ADMIN_SHEETS%20CREATE_SHEETS%20DELETE_SHEETS&state=s%201&redirect_uri=http%3A%2F%2Flocalhost%3A33333", url);
        // The regex keeps only the value of the code parameter of the redirect's Location.
        String code = http("GET", url, null).getHeaderField("Location").replaceAll(".*[?&]code=([^&]+).*", "$1");
        // A wrong verifier fails with SQL state 1003 before the real code is used.
        assertEquals("1003", assertThrows(SQLException.class, () -> query(CLIENT, "EXEC GetOAuthAccessToken Verifier = 'wrong'")).getSQLState());
        List<String> token = query(CLIENT, "EXEC GetOAuthAccessToken Verifier = '" + code + "'", "OAuthAccessToken", "OAuthRefreshToken", "ExpiresIn").get(0);
        assertEquals("604799", token.get(2));
        try (Connection oauth = DriverManager.getConnection("jdbc:smartsheet:Region=GLOBAL;AuthScheme=OAuth;OAuthAccessToken=" + token.get(0))) {
            // The access token alone, with no personal token, is enough to connect and read Tasks.
            assertTrue(oauth.createStatement().executeQuery("SELECT Task FROM [Tasks]").next());
        }
        String refreshed = one(CLIENT, "EXEC RefreshOAuthAccessToken OAuthRefreshToken = '" + token.get(1) + "'", "OAuthAccessToken");
        // Refreshing gives a token different from the first one.
        assertNotEquals(token.get(0), refreshed);
    }

    @Test
    void attachmentsAreDownloadedToAFolderOrAsBase64AndDeleted() throws Exception {
        assertEquals("true", one("", "EXEC DownloadAttachment SheetID = '6001', AttachmentID = '9201', Location = '" + dir + "'", "Success"));
        // With Override false the second download does not replace notes.txt but writes notes
        // (1).txt, whose content is checked next.
        one("", "EXEC DownloadAttachment SheetID = '6001', AttachmentID = '9201', Location = '" + dir + "', Override = 'false'", "Success");
        assertEquals("Spec notes: parser first, then review.\n", Files.readString(dir.resolve("notes (1).txt")));
        assertEquals(Files.readString(dir.resolve("notes.txt")), Files.readString(dir.resolve("notes (1).txt")));
        // an attachment of this test's own, with bytes that are no text, is read as Base64 and then deleted
        byte[] bytes = { (byte) 0xff, 0, (byte) 0x80, 'x' };
        try (Connection connection = connect("")) {
            connection.createStatement().executeUpdate("INSERT INTO Info_Attachments (SheetId, RowId, Name, ContentEncoded) VALUES ('6001', '6202', 'own.bin', '"
                    + Base64.getEncoder().encodeToString(bytes) + "')");
        }
        String sql = "SELECT Id, Name FROM Info_Attachments WHERE SheetId = 6001 AND RowId = 6202";
        // The row may hold other attachments, so this test's own one is picked by its name.
        String id = query("", sql, "Id", "Name").stream().filter(row -> row.get(1).equals("own.bin")).findFirst().orElseThrow().get(0);
        // Without Location the bytes come back in the Content column as Base64 and decode to the
        // inserted bytes.
        assertArrayEquals(bytes, Base64.getDecoder().decode(one("", "EXEC DownloadAttachment SheetID = '6001', AttachmentID = '" + id + "'", "Content")));
        assertEquals("true", one("", "EXEC DeleteAttachment SheetId = '6001', AttachmentId = '" + id + "'", "Success"));
        assertTrue(query("", sql, "Id").stream().noneMatch(row -> row.get(0).equals(id)));
        // Deleting the same id again fails with SQL state 1006.
        assertEquals("1006", assertThrows(SQLException.class, () -> query("", "EXEC DeleteAttachment SheetId = '6001', AttachmentId = '" + id + "'")).getSQLState());
    }

    @Test
    void createSchemaWritesTheColumnsAndClearingTheCacheShowsANewSheet() throws Exception {
        Path file = dir.resolve("tasks.rsd");
        assertEquals("Success", one("", "EXEC CreateSchema TableName = 'Tasks', FileName = '" + file + "'", "Result"));
        String script = Files.readString(file);
        // The parsed script has the sheet's columns in order, starting with RowId and including
        // the derived Link_Hyperlink.
        assertEquals(List.of("RowId", "Task", "Due", "Done", "Owners", "Link", "Link_Hyperlink", "Estimate", "ToTop"),
                Arrays.stream(SchemaScript.parse(script).getMetadata().getColumns()).map(column -> column.getName()).toList());
        // Without FileName the same script comes back Base64-encoded in FileData.
        assertEquals(script, new String(Base64.getDecoder().decode(one("", "EXEC CreateSchema TableName = 'Tasks'", "FileData")), StandardCharsets.UTF_8));

        String listed = "SELECT TableName FROM sys_tables WHERE TableName = 'MadeElsewhere'";
        try (Connection connection = connect("")) {
            assertFalse(connection.createStatement().executeQuery(listed).next());
            // The sheet is made directly through the API, so the driver's cached table list does
            // not know of it.
            assertEquals(200, http("POST", "https://api.smartsheet.com/2.0/sheets", "{\"name\":\"MadeElsewhere\",\"columns\":[{\"title\":\"Item\",\"primary\":true,"
                    + "\"type\":\"TEXT_NUMBER\"}]}").getResponseCode());
            // Still not listed: the list is cached on the connection side until the cache is
            // cleared.
            assertFalse(connection.createStatement().executeQuery(listed).next());
            connection.createStatement().execute("EXEC SYS_CLEARMETADATACACHE");
            assertTrue(connection.createStatement().executeQuery(listed).next());
            // Deleting the sheet keeps it out of other tests' table lists.
            connection.createStatement().execute("EXEC DeleteSheet SheetName = 'MadeElsewhere'");
        }
    }

    @Test
    void theLicenceServerRefusesEveryRequest() {
        SQLException refused = assertThrows(SQLException.class,
                () -> query("", "EXEC SYS_ACTIVATELICENSE ProductKey = 'AAAA-BBBB-CCCC-DDDD', FileLocation = '" + dir.resolve("licence") + "'"));
        // The refusal carries SQL state 403.
        assertEquals("403", refused.getSQLState());
        assertTrue(refused.getMessage().startsWith("The licence server refused SYS_"), refused.getMessage());
        // No licence file is written when activation is refused.
        assertFalse(Files.exists(dir.resolve("licence")));
    }
}
