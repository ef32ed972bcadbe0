/*
 * Checks the Info_ and sys_ tables built from the stub's data. Lists carry their folder and
 * workspace ids, per-sheet tables carry their parent ids, and the home tree gives folders and JSON
 * aggregates. It also checks the system tables and the error for a missing path parameter.
 */
package cdata.jdbc.smartsheet;

import static cdata.jdbc.smartsheet.ApiStubExtension.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(ApiStubExtension.class)
class InfoTablesTest {

    @Test
    void listsGetTheirFolderAndWorkspace() throws Exception {
        // The values follow the order of the query's columns: Id, Name, FolderId, WorkspaceId.
        List<String> budget = List.of("6002", "Budget", "5001", "4001");
        assertTrue(query("", "SELECT * FROM Info_Sheets", "Id", "Name", "FolderId", "WorkspaceId").contains(budget));
        // WorkspaceId loads the workspace's whole tree through the home parser, which keeps only its sheets
        List<List<String>> inWorkspace = query("", "SELECT * FROM Info_Sheets WHERE WorkspaceId = 4001", "Id", "Name", "FolderId", "WorkspaceId");
        assertTrue(inWorkspace.contains(budget));
        // Id 5001 is the folder checked below, so neither it nor 7001 may appear as a sheet;
        // inWorkspace::toString builds the failure message only when needed.
        assertTrue(inWorkspace.stream().noneMatch(row -> row.get(0).equals("5001") || row.get(0).equals("7001")), inWorkspace::toString);
        assertEquals(List.of(List.of("8001", "5001", "4001")), query("", "SELECT * FROM Info_Templates", "Id", "FolderId", "WorkspaceId"));
        assertEquals(List.of(List.of("Planning", "4001")), query("", "SELECT * FROM Info_Folders WHERE Id = 5001", "Name", "WorkspaceId"));
    }

    @Test
    void perSheetChildrenCarryTheirParentIds() throws Exception {
        List<List<String>> columns = query("", "SELECT * FROM Info_Columns WHERE SheetId = 6002", "Id", "Title", "SheetId");
        // The columns of sheet 6002 come in order, each with the sheet's id.
        assertEquals(List.of(List.of("6111", "Item", "6002"), List.of("6112", "Amount", "6002")), columns);
        // one row per comment of each discussion, with the discussion's id and the comment's attachments
        List<List<String>> comments = query("", "SELECT * FROM Info_Comments WHERE SheetId = 6001", "Id", "Text", "DiscussionId", "AttachmentsAggregate");
        List<String> comment = comments.stream().filter(row -> row.get(0).equals("9101")).findFirst().orElseThrow();
        assertEquals(List.of("9101", "Is the due date firm?", "9001"), comment.subList(0, 3));
        assertTrue(comment.get(3).startsWith("[{\"id\":9202,"));
        // Arrays.asList is used because List.of rejects null; RowId is null since the attachment
        // belongs to a comment.
        assertEquals(List.of(Arrays.asList("9202", "9101", null)),
                query("", "SELECT * FROM Info_Attachments WHERE SheetId = 6001 AND CommentId = 9101", "Id", "CommentId", "RowId"));
        // contains is used because a cell can have several history entries.
        assertTrue(query("", "SELECT * FROM Info_CellHistory WHERE SheetId = 6002 AND RowId = 6211 AND ColumnId = 6111", "Value", "EditorName", "RowId")
                .contains(List.of("Laptops", "Ada Owner", "6211")));
    }

    @Test
    void homeTreeGivesFoldersAndAggregates() throws Exception {
        assertTrue(query("", "SELECT * FROM Info_Folders", "Id", "Name", "WorkspaceId").contains(List.of("5001", "Planning", "4001")));
        // The column name is used exactly as the table defines it.
        String workspaces = query("", "SELECT * FROM Info_Home", "WorkspacesAggregat").get(0).get(0);
        // The aggregate is JSON text that starts with workspace 4001.
        assertTrue(workspaces.startsWith("[{\"id\":4001,\"name\":\"Projects\""), workspaces);
    }

    @Test
    void systemTablesListTablesColumnsAndKeys() throws Exception {
        List<List<String>> tables = query("", "SELECT * FROM sys_tables", "TableName", "TableType#");
        assertTrue(tables.containsAll(List.of(List.of("Info_Rows", "VIEW"), List.of("Tasks", "TABLE"), List.of("Open Tasks", "VIEW"))));
        // Info_Folders can be queried but is not listed among the tables.
        assertTrue(tables.stream().noneMatch(row -> row.get(0).equals("Info_Folders")));
        assertEquals(List.of(List.of("RowId", "true", "BIGINT"), List.of("Item", "false", "VARCHAR")),
                query("", "SELECT * FROM sys_tablecolumns WHERE TableName = 'Budget'", "ColumnName", "IsKey", "SystemDataType").subList(0, 2));
        assertEquals(List.of(List.of("RowId", "true")), query("", "SELECT * FROM Sys_Indexes WHERE TableName = 'Budget'", "ColumnName", "IsPrimary"));
        // With a valid token Sys_Connect returns no rows.
        assertEquals(List.of(), query("", "SELECT * FROM Sys_Connect"));
        // The wrong token is appended after the URL's own token, and the query fails with this
        // message.
        assertEquals("Your Access Token is invalid.", assertThrows(SQLException.class, () -> query("PersonalAccessToken=wrong;", "SELECT * FROM Sys_Connect")).getMessage());
    }

    @Test
    void missingPathParameterIsNamed() {
        SQLException e = assertThrows(SQLException.class, () -> query("", "SELECT * FROM Info_Cells WHERE SheetId = 6001"));
        // A SheetId alone is not enough for Info_Cells; the message names the path it needs, which
        // also takes a row id.
        assertTrue(e.getMessage().contains("one of these paths: sheets/{sheetid}/rows/{rowid}"), e.getMessage());
    }
}
