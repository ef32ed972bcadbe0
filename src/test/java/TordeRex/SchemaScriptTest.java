package TordeRex;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Types;
import java.util.Arrays;
import java.util.StringTokenizer;

import org.junit.jupiter.api.Test;

class SchemaScriptTest {
    private static final String RSB = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">";

    @Test
    void tableScriptGivesTypedColumnsAndSettingsAndOpsPerMethod() throws Exception {
        SchemaScript script = SchemaScript.parse(RSB + "   <rsb:info title=\"Info_Attachments\" description=\"Query Smartsheet Attachments.\" other:isstatictable=\"true\">     <attr   name=\"Id\"   xs:type=\"string\"   key=\"true\"   other:pathparameter=\"true\"   desc=\"The unique Identifier of the attachment.\" />     <attr   name=\"UrlExpiresInMillis\"   xs:type=\"long\" />     <attr   name=\"CreatedAt\"   xs:type=\"timestamp\" />     <attr   name=\"UserId\"   xs:type=\"string\"   other:outputname=\"/createdBy/id\"      />   </rsb:info>   <rsb:set attr=\"elementmap\" value=\"/json/\" />   <rsb:set attr=\"relativexpath\" value=\"data\" />   <rsb:script method=\"GET\">     <rsb:call op=\"smartsheetadoSelect\" output=\"out\">       <rsb:push item=\"out\" />     </rsb:call>   </rsb:script> <api:script method=\"MERGE\"> <rsb:set attr=\"relativexpath\" value=\"result\" /> <api:call op=\"smartsheetadoUpdate\"> <api:push /> </api:call> </api:script> </rsb:script>");

        TableMetadata table = script.getMetadata();
        assertEquals("Info_Attachments", table.getName());
        assertEquals("TABLE", table.getTableType());
        assertEquals("true", table.getProperty("OTHER:ISSTATICTABLE"));
        assertEquals(Arrays.asList("Id", "UrlExpiresInMillis", "CreatedAt", "UserId"),
                Arrays.stream(table.getColumns()).map(ColumnInfo::getName).toList());
        ColumnInfo id = table.getColumn("ID");
        assertTrue(id.isKey());
        assertFalse(table.getColumn("UserId").isKey());
        assertEquals("true", id.getProperty("OTHER:PATHPARAMETER"));
        assertEquals(Types.VARCHAR, id.getColumnType());
        assertEquals(Types.BIGINT, table.getColumn("UrlExpiresInMillis").getColumnType());
        assertEquals(Types.TIMESTAMP, table.getColumn("CreatedAt").getColumnType());
        assertEquals("/createdBy/id", table.getColumn("userid").getProperty("other:outputname"));
        assertEquals("Column not found: Nope", assertThrows(DriverException.class, () -> table.getColumn("Nope")).getMessage());

        assertArrayEquals(new String[] { "GET", "MERGE" }, script.getMethods());
        assertEquals("smartsheetadoSelect", script.getOperation("get"));
        assertEquals("smartsheetadoUpdate", script.getOperation("MERGE"));
        assertNull(script.getOperation("POST"));
        assertEquals("/json/", script.getSettings("GET").get("ElementMap"));
        assertEquals("data", script.getSettings("GET").get("relativexpath"));
        assertEquals("result", script.getSettings("MERGE").get("relativexpath"));
        assertEquals("data", script.getSettings(null).get("relativexpath"));
        assertThrows(DriverException.class, () -> SchemaScript.parse(RSB + "<rsb:se"));
    }

    @Test
    void procedureScriptHasDirectedColumnsAndOneOpAndReadOnlyScriptIsView() throws Exception {
        SchemaScript procedure = SchemaScript.parse(RSB + " <rsb:info title=\"RefreshOAuthAccessToken\" description=\"Refreshes the OAuth access token.\"> <input name=\"OAuthRefreshToken\" desc=\"The refresh token.\" required=\"true\" /> <output  name=\"OAuthAccessToken\" desc=\"The authentication token.\" /> <output  name=\"OAuthRefreshToken\" desc=\"A new refresh token.\" /> </rsb:info> <rsb:set attr=\"operationName\" value=\"RefreshOAuthAccessToken\" /> <rsb:call op=\"smartsheetadoExecuteOperation\" out=\"toout\"> <rsb:push item=\"toout\" /> </rsb:call> </rsb:script>");
        TableMetadata metadata = procedure.getMetadata();
        assertEquals("PROCEDURE", metadata.getTableType());
        ColumnInfo[] columns = metadata.getColumns();
        assertEquals(3, columns.length);
        assertEquals("input", columns[0].getProperty("direction"));
        assertEquals("true", columns[0].getProperty("required"));
        assertEquals("output", columns[2].getProperty("direction"));
        assertEquals("OAuthRefreshToken", columns[2].getName());
        assertEquals("smartsheetadoExecuteOperation", procedure.getOperation(null));
        assertEquals("smartsheetadoExecuteOperation", procedure.getOperation("GET"));
        assertEquals("RefreshOAuthAccessToken", procedure.getSettings(null).get("operationName"));

        // an input repeating an attr adds no column; the op may sit on a push
        SchemaScript view = SchemaScript.parse(RSB + " <rsb:info title=\"Sys_Indexes\"> <attr name=\"TableName\" desc=\"The name of the table.\" /> <input  name=\"TableName\" /> <input name=\"*\" /> </rsb:info> <rsb:script method=\"GET\"> <rsb:push op=\"coreListIndexes\" /> </rsb:script> </rsb:script>");
        assertEquals("VIEW", view.getMetadata().getTableType());
        assertEquals(1, view.getMetadata().getColumns().length);
        assertNull(view.getMetadata().getColumns()[0].getProperty("direction"));
        assertEquals("coreListIndexes", view.getOperation("GET"));
    }
}
