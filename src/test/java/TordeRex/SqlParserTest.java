package TordeRex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class SqlParserTest {

    @Test
    void namesStringsAndSelectItems() throws Exception {
        SqlQuery q = SqlParser.parse("select [First Name], \"Say \"\"Hi\"\"\" AS x, TumblingWindow(3) AS w, [a]]b] "
                + "FROM ws.[My Sheet] WHERE Note = 'it''s'");
        ItemList<ColumnItem> items = q.getTarget().getColumns();
        assertEquals("First Name", items.get(0).getName());
        assertEquals("Say \"Hi\"", items.get(1).getName());
        assertEquals("x", items.get(1).getAlias());
        FunctionCall window = (FunctionCall) items.get(2).getValue();
        assertEquals("TumblingWindow", window.getName());
        assertEquals("3", ((LiteralExpression) window.getArguments().get(0)).getText());
        assertEquals("a]b", items.get(3).getName());
        assertEquals("ws", q.getTable().getSchema());
        assertEquals("My Sheet", q.getTable().getName());
        ComparisonExpression where = (ComparisonExpression) q.getTarget().getWhere();
        assertEquals("it's", ((LiteralExpression) where.getRight()).getText());
        assertFalse(where.getRight().isVariable());
        assertEquals(-1, ((SelectStatement) q.getTarget()).getLimit());
    }

    @Test
    void wherePrecedenceParenthesesAndLimit() throws Exception {
        LogicalExpression or = (LogicalExpression) SqlParser.parse("SELECT * FROM t WHERE a = 1 OR b < 2 AND c != 'x'").getTarget().getWhere();
        assertEquals(LogicalOperator.Or, or.getOperator());
        assertEquals("a", ((ColumnReference) ((ComparisonExpression) or.getLeft()).getLeft()).getName());
        LogicalExpression and = (LogicalExpression) or.getRight();
        assertEquals(LogicalOperator.And, and.getOperator());
        assertEquals(ComparisonOperator.LESS, ((ComparisonExpression) and.getLeft()).getComparison());
        assertEquals("<>", ((ComparisonExpression) and.getRight()).getOperatorText());

        SqlQuery q = SqlParser.parse("SELECT * FROM t WHERE (a = 1 OR b = 2) AND c >= -3 LIMIT 10;");
        and = (LogicalExpression) q.getTarget().getWhere();
        assertEquals(LogicalOperator.And, and.getOperator());
        assertEquals(LogicalOperator.Or, ((LogicalExpression) and.getLeft()).getOperator());
        assertEquals("-3", ((LiteralExpression) ((ComparisonExpression) and.getRight()).getRight()).getText());
        assertEquals(10, ((QueryStatement) q.getTarget()).getLimit());
        assertInstanceOf(AllColumnsItem.class, q.getTarget().getColumns().get(0));
    }

    @Test
    void writtenValuesAreVariables() throws Exception {
        SqlQuery q = SqlParser.parse("INSERT INTO s (A, B, C, D) VALUES ('x', 2.5, @p, NULL)", Map.of("p", "v"));
        ItemList<ColumnItem> cols = q.getInsertStatement().getColumns();
        assertEquals("D", cols.get(3).getName());
        String[] expected = {"x", "2.5", "v", null};
        for (int i = 0; i < 4; i++) {
            assertTrue(cols.get(i).getValue().isVariable());
            assertEquals(expected[i], cols.get(i).getValue().getVariable().getValue(null));
        }
        assertEquals(4, q.getInsertStatement().getParameters().size());

        q = SqlParser.parse("UPDATE s SET A = 'y' WHERE RowId = 5");
        assertEquals("y", q.getUpdateStatement().getColumns().get(0).getValue().getVariable().getValue(null));
        assertFalse(((ComparisonExpression) q.getUpdateStatement().getWhere()).getRight().isVariable());
    }

    @Test
    void insertSelectBatch() throws Exception {
        SqlQuery q = SqlParser.parse("INSERT INTO [My Sheet] (A, B) SELECT A, B FROM [My Sheet]#TEMP");
        InsertStatement insert = q.getInsertStatement();
        assertEquals("My Sheet", insert.getTableName());
        assertEquals("My Sheet#TEMP", insert.getTable().getSource().getResource());
        assertEquals("B", insert.getColumns().get(1).getName());
        assertEquals("My Sheet#TEMP", insert.getSelectSource().getTableName());
    }

    @Test
    void ddlForms() throws Exception {
        AlterOperation add = SqlParser.parse("ALTER TABLE t ADD COLUMN d DATE PRIMARY KEY").getAlterTable().getOperation();
        assertEquals(AlterOperationKind.ADD_COLUMN, add.getKind());
        assertEquals("DATE", add.getColumns().get(0).dataType);
        assertTrue(add.getColumns().get(0).primaryKey);
        AlterOperation drop = SqlParser.parse("ALTER TABLE t DROP COLUMN [Old Col]").getAlterTable().getOperation();
        assertEquals(AlterOperationKind.DROP_COLUMN, drop.getKind());
        assertEquals("Old Col", drop.getColumns().get(0).name);
        RenameColumnOperation rename = (RenameColumnOperation) SqlParser.parse("ALTER TABLE t RENAME COLUMN a TO b").getAlterTable().getOperation();
        assertEquals("a", rename.getColumn().getName());
        assertEquals("b", rename.getNewColumn().getName());

        SqlQuery create = SqlParser.parse("CREATE TABLE n (Id INT PRIMARY KEY, Name TEXT)");
        assertEquals(StatementType.CREATETABLE, create.getStatementType());
        assertEquals("Name", ((CreateTableStatement) create.getTarget()).getDefinitions().get(1).name);
        assertEquals(ObjectKind.CREATEVIEW, SqlParser.parse("CREATE VIEW v AS SELECT * FROM t").getKind());
        assertEquals(ObjectKind.ALTERVIEW, SqlParser.parse("ALTER VIEW v AS SELECT a FROM t").getKind());
        assertEquals(StatementType.DROPTABLE, SqlParser.parse("DROP TABLE t").getStatementType());
    }

    @Test
    void execInputs() throws Exception {
        SqlQuery q = SqlParser.parse("EXECUTE ImportFile SheetName = 'a', FileLocation = '/tmp/x.csv'");
        assertEquals(StatementType.EXEC, q.getStatementType());
        assertEquals(ObjectKind.PROCEDURE, q.getKind());
        assertEquals("ImportFile", q.getTarget().getTableName());
        ColumnItem input = q.getTarget().getColumns().get(1);
        assertEquals("FileLocation", input.getName());
        assertEquals("/tmp/x.csv", input.getValue().getVariable().getValue(null));
        assertTrue(SqlParser.parse("EXEC ListSheets").getTarget().getColumns().isEmpty());
    }

    @Test
    void badSqlIsRefused() {
        String[][] cases = {
            {"SELECT a FROM t WHERE a = 'x", "quote opened at position 27"},
            {"SELECT a FROM t LIMIT 2 extra", "near 'extra': expected the end"},
            {"UPDATE t SET a = b", "expected a value"},
            {"DELETE FROM t WHERE a = @id", "No value was given for the variable @id"},
            {"MERGE t", "expected SELECT, INSERT"},
            {"", "(its end)"},
        };
        for (String[] c : cases) {
            DriverException e = assertThrows(DriverException.class, () -> SqlParser.parse(c[0]), c[0]);
            assertTrue(e.getMessage().contains(c[1]), e.getMessage());
        }
    }
}
