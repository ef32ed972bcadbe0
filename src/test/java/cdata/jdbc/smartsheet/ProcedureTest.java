/*
 * Exercises the sheet procedures: ImportFile from CSV or XLSX with overwrite and folder,
 * CreateSheet, CopySheet, copying and moving rows, DeleteSheet, and the checks on inputs. sheets
 * finds sheets by name with their folder and workspace, and ok returns the first value of the
 * first row. Each test deletes the sheets it makes, so names can be reused and other tests see
 * only the original sheets.
 */
package cdata.jdbc.smartsheet;

import static cdata.jdbc.smartsheet.ApiStubExtension.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

@ExtendWith(ApiStubExtension.class)
class ProcedureTest {
    @TempDir
    Path dir;

    private static List<List<String>> sheets(String name) throws SQLException {
        // The name is put into the SQL as it is, so a quote in it would break the statement.
        return query("", "SELECT Id, FolderId, WorkspaceId FROM Info_Sheets WHERE Name = '" + name + "'", "Id", "FolderId", "WorkspaceId");
    }

    private static String ok(String sql, String column) throws SQLException {
        // Throws IndexOutOfBoundsException if the statement returns no rows.
        return query("", sql, column).get(0).get(0);
    }

    @Test
    void importFileMakesASheetFromCsvOrXlsxAndOverwriteReplacesIt() throws Exception {
        Path csv = Files.writeString(dir.resolve("fruit.csv"), "Fruit,Qty\nApple,3\nPear,5\n");
        // HeaderRowIndex 0 takes the first line, Fruit,Qty, as the column names.
        List<List<String>> out = query("", "EXEC ImportFile SheetName = 'ExecCsv', FileName = '" + csv + "', HeaderRowIndex = '0'",
                "Id", "Name", "AccessLevel", "Permalink");
        // The Permalink is built from the new sheet's own id.
        assertEquals(List.of(out.get(0).get(0), "ExecCsv", "OWNER", "https://app.smartsheet.com/sheets/" + out.get(0).get(0)), out.get(0));
        assertEquals(List.of(List.of("Apple", "3"), List.of("Pear", "5")), query("", "SELECT * FROM ExecCsv", "Fruit", "Qty"));
        // This import has no HeaderRowIndex, and the existing sheet of the same name is replaced
        // rather than duplicated.
        query("", "EXEC ImportFile SheetName = 'ExecCsv', FileName = '" + csv + "', Overwrite = 'true'", "Id");
        assertEquals(1, sheets("ExecCsv").size());
        // Without a header row the column is named Column1 and the old header line becomes the
        // first data row.
        assertEquals(List.of(List.of("Fruit"), List.of("Apple"), List.of("Pear")), query("", "SELECT * FROM ExecCsv", "Column1"));

        Path xlsx = dir.resolve("fig.xlsx");
        // Writes a one-column workbook, header Fig and one value Black, to the temporary folder.
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream outStream = Files.newOutputStream(xlsx)) {
            var sheet = book.createSheet();
            sheet.createRow(0).createCell(0).setCellValue("Fig");
            sheet.createRow(1).createCell(0).setCellValue("Black");
            book.write(outStream);
        }
        ok("EXEC ImportFile SheetName = 'ExecXlsx', FileName = '" + xlsx + "', HeaderRowIndex = '0', FolderId = '5001'", "Id");
        assertEquals(List.of(List.of("Black")), query("", "SELECT Fig FROM ExecXlsx", "Fig"));
        // Index 1 is FolderId, so the sheet was placed in folder 5001.
        assertEquals("5001", sheets("ExecXlsx").get(0).get(1));
        ok("EXEC DeleteSheet SheetName = 'ExecXlsx'", "Success");
        // Deleting works by id as well as by name.
        ok("EXEC DeleteSheet SheetId = '" + sheets("ExecCsv").get(0).get(0) + "'", "Success");
        assertEquals(List.of(), sheets("ExecCsv"));
    }

    @Test
    void sheetsAreCreatedCopiedMovedAndTheirRowsCarried() throws Exception {
        // Columns are given as numbered inputs; column 1 has no type, column 2 is a DATE.
        assertEquals("true", ok("EXEC CreateSheet SheetName = 'ExecMade', ColumnName#1 = 'Task', ColumnName#2 = 'When', ColumnType#2 = 'DATE'", "Success"));
        // A new sheet has its columns but no rows.
        assertEquals(List.of(), query("", "SELECT Task, When FROM ExecMade", "Task"));
        // Include data copies the rows along with the sheet.
        ok("EXEC CopySheet SheetId = '6001', DestinationType = 'folder', DestinationId = '5001', NewName = 'ExecCopy', Include = 'data'", "Success");
        List<String> copy = sheets("ExecCopy").get(0);
        assertEquals("5001", copy.get(1));
        List<List<String>> rows = query("", "SELECT RowId FROM ExecCopy", "RowId");
        // The ids of the first two rows go in a file, separated by a comma and a newline.
        Path ids = Files.writeString(dir.resolve("ids.txt"), rows.get(0).get(0) + ",\n" + rows.get(1).get(0));
        String made = sheets("ExecMade").get(0).get(0);
        // Copies the third and fourth rows by id, separated by ", ".
        assertEquals("2", ok("EXEC CopyRowsToAnotherSheet SheetId = '" + copy.get(0) + "', RowIds = '" + rows.get(2).get(0) + ", " + rows.get(3).get(0)
                + "', DestinationSheetId = '" + made + "'", "AffectedRows"));
        assertEquals("2", ok("EXEC MoveRowsToAnotherSheet SheetId = '" + copy.get(0) + "', RowIdsFilePath = '" + ids + "', DestinationSheetId = '" + made + "'",
                "AffectedRows"));
        // Rows are added after those already there: the copied Review and Ship come first, then
        // the moved Write spec and Build parser.
        assertEquals(List.of(List.of("Review"), List.of("Ship"), List.of("Write spec"), List.of("Build parser")), query("", "SELECT Task FROM ExecMade", "Task"));
        // Copying leaves the source rows in place, but moving takes them out: 5 rows less the 2
        // moved leaves 3.
        assertEquals(3, query("", "SELECT Task FROM ExecCopy", "Task").size());
        ok("EXEC DeleteSheet SheetName = 'ExecMade'", "Success");
        ok("EXEC DeleteSheet SheetName = 'ExecCopy'", "Success");
    }

    @Test
    void inputsAreCheckedAndImportRefusesOtherFilesAndTwoPlaces() throws Exception {
        // A missing required input is named with its procedure.
        assertEquals("The input SheetName of ImportFile is required.",
                assertThrows(SQLException.class, () -> query("", "EXEC ImportFile FileName = 'a.csv'", "Id")).getMessage());
        // An unknown input name is refused with the procedure's name.
        assertEquals("DeleteSheet has no input named Sheet.",
                assertThrows(SQLException.class, () -> query("", "EXEC DeleteSheet Sheet = 'x'", "Success")).getMessage());
        // refused before Overwrite deletes the sheet of that name
        assertEquals("Please specify a CSV or XLSX file", assertThrows(SQLException.class,
                () -> query("", "EXEC ImportFile SheetName = 'Budget', FileName = 'a.txt', Overwrite = 'true'", "Id")).getMessage());
        // Budget still exists, exactly once, after the refused import.
        assertEquals(1, sheets("Budget").size());
        // Naming both a folder and a workspace is refused.
        assertEquals("Please specify only one of the two: FolderId, WorkspaceId", assertThrows(SQLException.class,
                () -> query("", "EXEC ImportFile SheetName = 'ExecNo', FileName = 'a.csv', FolderId = '5001', WorkspaceId = '4001'", "Id")).getMessage());
    }
}
