/*
 * Runs SQL writes through the driver on connections from ApiStubExtension, then reads each effect
 * back with query, which returns the named columns of every matching row as strings. Each test
 * deletes the rows or sheet it creates, or only provokes errors. The write helper insists on
 * exactly one changed row and hands back the generated key, which later steps splice into WHERE
 * RowId clauses. The error helper hands back the SQLException text so that the driver's exact
 * wording can be compared.
 */
package cdata.jdbc.smartsheet;

import static cdata.jdbc.smartsheet.ApiStubExtension.connect;
import static cdata.jdbc.smartsheet.ApiStubExtension.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(ApiStubExtension.class)
class RowWriteTest {

    /** Runs the write, which must change one row, and gives the key it reports. */
    private static String write(Statement statement, String sql) throws SQLException {
        // An UPDATE or DELETE that matches no row, or a batch that changes two rows, fails here,
        // which is why the batch test calls executeUpdate itself.
        assertEquals(1, statement.executeUpdate(sql));
        ResultSet keys = statement.getGeneratedKeys();
        keys.next();
        // The key comes back as text so it can be concatenated into the next statement; after a
        // DELETE it is the removed row's id, as the first test checks.
        return keys.getString(1);
    }

    private static String error(Statement statement, String sql) {
        // assertThrows fails the test when the statement succeeds instead, and only the message is
        // kept for exact comparison.
        return assertThrows(SQLException.class, () -> statement.executeUpdate(sql)).getMessage();
    }

    @Test
    void rowIsInsertedUpdatedAndDeleted() throws Exception {
        try (Connection connection = connect(""); Statement statement = connection.createStatement()) {
            String id = write(statement, "INSERT INTO [Tasks] (Task, Due, Done, Owners, Link, Link_Hyperlink) VALUES "
                    + "('Write docs', '06/01/2024', 'true', 'a@x.com,b@x.com', 'Docs', 'https://example.com/docs')");
            // One suffix serves both the SELECTs and the DELETE, by prefixing either "SELECT *" or
            // "DELETE".
            String where = " FROM Tasks WHERE RowId = " + id;
            assertEquals(List.of(List.of("Write docs", "2024-06-01", "true", "a@x.com, b@x.com", "Docs", "https://example.com/docs")),
                    query("", "SELECT *" + where, "Task", "Due", "Done", "Owners", "Link", "Link_Hyperlink"));
            // the link alone: its text is read first, so it stays
            write(statement, "UPDATE Tasks SET Done = 'false', Link_Hyperlink = 'https://example.com/v2' WHERE RowId = " + id);
            // Link still reads Docs although the UPDATE named only Link_Hyperlink, while Done went
            // from true to false.
            assertEquals(List.of(List.of("false", "Docs", "https://example.com/v2")), query("", "SELECT *" + where, "Done", "Link", "Link_Hyperlink"));
            // ToTop 'true' places the new row first, so a LIMIT 1 read with no WHERE must return
            // its key.
            String top = write(statement, "INSERT INTO Tasks (Task, ToTop) VALUES ('First', 'true')");
            assertEquals(List.of(List.of(top)), query("", "SELECT RowId FROM Tasks LIMIT 1", "RowId"));
            // The key reported by DELETE equals the id of the row it removed.
            assertEquals(id, write(statement, "DELETE" + where));
            write(statement, "DELETE FROM Tasks WHERE RowId = " + top);
            // An empty list shows the first row is gone; the ToTop row was deleted just before, so
            // both rows made here are removed.
            assertEquals(List.of(), query("", "SELECT *" + where, "Task"));
        }
    }

    @Test
    void twoLinksAndTheirTextsAreWrittenInOneStatement() throws Exception {
        try (Connection connection = connect(""); Statement statement = connection.createStatement()) {
            // 900 is written unquoted into Amount and reads back as the string "900".
            String id = write(statement, "INSERT INTO Budget (Item, Item_Hyperlink, Amount, Amount_Hyperlink) VALUES "
                    + "('Desks', 'https://example.com/desks', 900, 'https://example.com/invoice/desks')");
            // One column list serves both reads and matches the order of the expected values.
            String[] columns = { "Item", "Item_Hyperlink", "Amount", "Amount_Hyperlink" };
            assertEquals(List.of(List.of("Desks", "https://example.com/desks", "900", "https://example.com/invoice/desks")),
                    query("", "SELECT * FROM Budget WHERE RowId = " + id, columns));
            // the links alone: both texts are read first, so they stay
            write(statement, "UPDATE Budget SET Item_Hyperlink = 'https://example.com/d2', Amount_Hyperlink = 'https://example.com/i2' WHERE RowId = " + id);
            // Only the two URLs changed; Desks and 900 survive the UPDATE.
            assertEquals(List.of(List.of("Desks", "https://example.com/d2", "900", "https://example.com/i2")),
                    query("", "SELECT * FROM Budget WHERE RowId = " + id, columns));
            write(statement, "DELETE FROM Budget WHERE RowId = " + id);
        }
    }

    @Test
    void batchRowsAreWrittenInOneStatement() throws Exception {
        try (Connection connection = connect(""); Statement statement = connection.createStatement()) {
            // Rows put into [Tasks#TEMP] are read by the INSERT ... SELECT below; each insert here
            // reports one row.
            assertEquals(1, statement.executeUpdate("INSERT INTO [Tasks#TEMP] (Task) VALUES ('Batch A')"));
            // Batch B carries an Estimate and Batch A none, so the gathered rows do not share one
            // set of columns.
            statement.executeUpdate("INSERT INTO [Tasks#TEMP] (Task, Estimate) VALUES ('Batch B', 5)");
            // the statement's columns in another order than the kept rows' columns
            assertEquals(2, statement.executeUpdate("INSERT INTO [Tasks] (Estimate, Task) SELECT Estimate, Task FROM [Tasks#TEMP]"));
            // After the batch insert, the generated keys hold one row per inserted row, A then B,
            // read by the label RowId.
            ResultSet keys = statement.getGeneratedKeys();
            // a takes the first key and b the second; a next() that finds no row leaves 0 instead.
            long a = keys.next() ? keys.getLong("RowId") : 0, b = keys.next() ? keys.getLong("RowId") : 0;
            // The second set of temp rows pairs each new RowId with the Estimate to set: 40 for A
            // and 50 for B.
            statement.executeUpdate("INSERT INTO [Tasks#TEMP] (RowId, Estimate) VALUES (" + a + ", 40)");
            statement.executeUpdate("INSERT INTO [Tasks#TEMP] (RowId, Estimate) VALUES (" + b + ", 50)");
            // UPDATE with a column list and a SELECT updates each row named by its RowId, and both
            // rows are counted.
            assertEquals(2, statement.executeUpdate("UPDATE [Tasks] (RowId, Estimate) SELECT RowId, Estimate FROM [Tasks#TEMP]"));
            // A comes back with 40 and B with 50, so each Estimate reached the row whose id it was
            // paired with.
            assertEquals(List.of(List.of("Batch A", "40"), List.of("Batch B", "50")),
                    query("", "SELECT Task, Estimate FROM Tasks WHERE RowId = " + a + " OR RowId = " + b, "Task", "Estimate"));
            statement.executeUpdate("DELETE FROM Tasks WHERE RowId = " + a);
            statement.executeUpdate("DELETE FROM Tasks WHERE RowId = " + b);
        }
    }

    @Test
    void writesNeedARowIdASheetAndValidValues() throws Exception {
        try (Connection connection = connect(""); Statement statement = connection.createStatement()) {
            // A DELETE whose WHERE picks rows by Task instead of RowId is refused.
            assertEquals("RowId should be specified in this SQL statement.", error(statement, "DELETE FROM Tasks WHERE Task = 'Review'"));
            // [Open Tasks] is read as a report in SelectTest; writing to it is refused with this
            // message.
            assertEquals("Views cannot be updated.", error(statement, "INSERT INTO [Open Tasks] (Task) VALUES ('x')"));
            // The temp row gives both SheetId and DiscussionId, yet the batch insert below is
            // still refused with a message asking for them in a WHERE clause with '='; the one-row
            // VALUES insert in the last test goes through.
            statement.executeUpdate("INSERT INTO [Info_Comments#TEMP] (SheetId, DiscussionId, Text) VALUES ('6001', '9001', 'x')");
            assertEquals("Missing values: the WHERE clause must give with '=' the values of one of these paths: sheets/{sheetid}/discussions/{discussionid}/comments.",
                    error(statement, "INSERT INTO Info_Comments (SheetId, DiscussionId, Text) SELECT SheetId, DiscussionId, Text FROM [Info_Comments#TEMP]"));
            // The expected text keeps the space before the final period, so it must match the
            // driver's message character for character.
            assertEquals("The value [someday] provided for [Due] column was not recognized as a valid DateTime .",
                    error(statement, "INSERT INTO Tasks (Task, Due) VALUES ('x', 'someday')"));
        }
    }

    @Test
    void emptySheetTypesCellsFromTheValuesAndItsColumnsTakeUpdates() throws Exception {
        try (Connection connection = connect(""); Statement statement = connection.createStatement()) {
            // CREATE TABLE gives a sheet with no rows, with Name marked as the primary key.
            statement.executeUpdate("CREATE TABLE [Row Write Scratch] (Name VARCHAR PRIMARY KEY, Amount VARCHAR)");
            // The finally block drops the sheet even when an assertion fails midway.
            try {
                // typed from its value, 3.50 goes as a number; without type detection as text
                String id = write(statement, "INSERT INTO [Row Write Scratch] (Name, Amount) VALUES ('a', '3.50')");
                // Read back through a connection with TypeDetectionScheme=None, the value is 3.5,
                // so the trailing zero was lost when it was stored as a number.
                assertEquals(List.of(List.of("3.5")), query("TypeDetectionScheme=None;", "SELECT Amount FROM [Row Write Scratch]", "Amount"));
                // Removing the row empties the sheet again, so the next single-row read sees only
                // the row written without detection.
                write(statement, "DELETE FROM [Row Write Scratch] WHERE RowId = " + id);
                // This connection is closed by try-with-resources, and the row count of its insert
                // is not checked.
                try (Connection none = connect("TypeDetectionScheme=None;")) {
                    none.createStatement().executeUpdate("INSERT INTO [Row Write Scratch] (Name, Amount) VALUES ('b', '3.50')");
                }
                // Written with detection off, the value keeps its text form 3.50.
                assertEquals(List.of(List.of("3.50")), query("TypeDetectionScheme=None;", "SELECT Amount FROM [Row Write Scratch]", "Amount"));
                // The sheet id is looked up by name in Info_Sheets; get(0).get(0) is the first
                // row's only column, so a missing sheet throws IndexOutOfBoundsException.
                String sheet = query("", "SELECT Id FROM Info_Sheets WHERE Name = 'Row Write Scratch'", "Id").get(0).get(0);
                // This is the shared FROM and WHERE for the Amount column's entry in Info_Columns,
                // and the ids are quoted as strings.
                String amount = " FROM Info_Columns WHERE SheetId = '" + sheet + "' AND Title = 'Amount'";
                String column = query("", "SELECT Id" + amount, "Id").get(0).get(0);
                // Changing the column to PICKLIST passes its options as a comma-separated
                // OptionsAggregate.
                write(statement, "UPDATE Info_Columns SET Type = 'PICKLIST', OptionsAggregate = 'Low,High' WHERE SheetId = '" + sheet + "' AND Id = '" + column + "'");
                // The options read back as JSON array text, ["Low","High"], in the order they were
                // given.
                assertEquals(List.of(List.of("PICKLIST", "[\"Low\",\"High\"]")), query("", "SELECT Type, OptionsAggregate" + amount, "Type", "OptionsAggregate"));
            } finally {
                statement.executeUpdate("DROP TABLE [Row Write Scratch]");
            }
        }
    }

    @Test
    void discussionCommentAndAttachmentGoOnARow() throws Exception {
        try (Connection connection = connect(""); Statement statement = connection.createStatement()) {
            String row = write(statement, "INSERT INTO Tasks (Task) VALUES ('Discussed')");
            // Inserting a discussion yields the discussion id as the generated key, and its
            // FirstDiscussionComment becomes the first comment, which the read below lists before
            // Ada.
            String discussion = write(statement, "INSERT INTO Info_Discussions (SheetId, RowId, FirstDiscussionComment) VALUES ('6001', '" + row + "', 'Who?')");
            write(statement, "INSERT INTO Info_Comments (SheetId, DiscussionId, Text) VALUES ('6001', '" + discussion + "', 'Ada.')");
            // The attachment's content goes in ContentEncoded and only Name is given, yet the read
            // below reports type FILE and MIME type text/plain.
            write(statement, "INSERT INTO Info_Attachments (SheetId, RowId, Name, ContentEncoded) VALUES ('6001', '" + row + "', 'a.txt', 'aGk=')");
            // The comments come back in the order they were added.
            assertEquals(List.of(List.of("Who?"), List.of("Ada.")),
                    query("", "SELECT Text FROM Info_Comments WHERE SheetId = '6001' AND DiscussionId = '" + discussion + "'", "Text"));
            assertEquals(List.of(List.of("a.txt", "FILE", "text/plain")), query("", "SELECT Name, AttachmentType, MimeType FROM Info_Attachments WHERE SheetId = '6001' AND RowId = '"
                    + row + "'", "Name", "AttachmentType", "MimeType"));
            // Only the row is deleted here; the test does not remove the discussion or the
            // attachment itself.
            write(statement, "DELETE FROM Tasks WHERE RowId = " + row);
        }
    }
}
