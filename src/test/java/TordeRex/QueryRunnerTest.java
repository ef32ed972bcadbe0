package TordeRex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Types;
import org.junit.jupiter.api.Test;

class QueryRunnerTest {

    private static boolean matches(String where) throws DriverException {
        ColumnCollection table = new ColumnCollection();
        for (String name : new String[] { "Amount", "Note", "Done" }) {
            table.addColumn(new ColumnInfo(name, Types.VARCHAR));
        }
        DataItem row = new DataItem();
        row.set("amount", "10");
        row.set("done", "true");
        return QueryRunner.matches(SqlParser.parse("SELECT * FROM t WHERE " + where).getTarget().getWhere(), row, table);
    }

    @Test
    void whereComparesNumbersAsNumbersAndNullNeverMatches() throws Exception {
        assertTrue(matches("Amount > '9' AND amount <= 10.0"));
        assertTrue(matches("Done = 'TRUE'"));
        assertFalse(matches("Note = 'x' OR Note <> 'x'"));
        assertTrue(matches("Note = 'x' OR Amount = 10 AND Done = 'true'"));
        assertEquals("Column not found: Missing", assertThrows(DriverException.class, () -> matches("Missing = 1")).getMessage());
    }
}
