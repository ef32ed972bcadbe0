package TordeRex;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Runs one SQL statement: parses it, finds the table and its script (SYS_DATA for sheets and
 * reports), runs the handler of the script's op page by page, then applies WHERE, LIMIT and the
 * select list to the rows.
 */
public class QueryRunner {
    // op -> a new handler for every page
    private static final Map<String, Supplier<CommandHandler>> OPS = new HashMap<>();

    static {
        OPS.put("smartsheetadoSelect", SheetRowsLoader::new);
    }

    private static final Map<StatementType, String> METHODS = Map.of(StatementType.SELECT, "GET", StatementType.INSERT, "POST",
            StatementType.UPDATE, "MERGE", StatementType.DELETE, "DELETE");

    private final DriverConnection connection;
    private ColumnInfo[] columns = new ColumnInfo[0];
    private int updateCount = -1;

    public QueryRunner(DriverConnection connection) {
        this.connection = connection;
    }

    /** The rows of a SELECT, else the output rows of the statement. */
    public static DataItem[] execute(String sql, DriverConnection connection) throws DriverException {
        return new QueryRunner(connection).run(sql);
    }

    /** The columns of the rows the last SELECT gave. */
    public ColumnInfo[] getColumns() {
        return this.columns;
    }

    /** The rows the last statement changed (the sum of its @affectedrows outputs); -1 after a SELECT. */
    public int getUpdateCount() {
        return this.updateCount;
    }

    public DataItem[] run(String sql) throws DriverException {
        SqlQuery query = SqlParser.parse(sql);
        String name = query.getTable().getName();
        TableMetadata table = SmartsheetMetadata.getTableMetadata(this.connection, name);
        SchemaScript script = SmartsheetMetadata.getScript(name);
        if (script == null) {
            script = SmartsheetMetadata.getScript("SYS_DATA");
        }
        String method = METHODS.get(query.getStatementType());
        String op = script.getOperation(method);
        Supplier<CommandHandler> handler = OPS.get(op);
        if (handler == null) {
            throw new DriverException("500", "The " + query.getStatementType() + " statement on " + name + " is not supported"
                    + (op == null ? "." : ": its operation " + op + " is not available."));
        }
        DataItem input = new DataItem();
        input.set("Table", name);
        DataItem settings = script.getSettings(method);
        MultipleResultSet pages = new MultipleResultSet();
        ArrayList<DataItem> outputs = new ArrayList<>();
        String next;
        do {
            // a committed row carrying rows@next asks for the next page
            ExecutionContext context = new ExecutionContext(this.connection, query, Util.copyItem(input), settings);
            handler.get().execute(context);
            pages.addResultSet(new PageResultSet(table.getColumns(), context.getRows()));
            outputs.addAll(context.getRows());
            next = null;
            for (DataItem row : context.getRows()) {
                next = Util.valueOrDefault(row.get("rows@next"), next);
            }
            input.set("rows@next", next);
        } while (next != null);
        if (query.getStatementType() == StatementType.SELECT) {
            return select((SelectStatement) query.getTarget(), table, pages);
        }
        this.updateCount = outputs.stream().mapToInt(row -> Util.toInt(row.get("@affectedrows"), 0)).sum();
        return outputs.toArray(new DataItem[0]);
    }

    private DataItem[] select(SelectStatement select, TableMetadata table, MultipleResultSet pages) throws DriverException {
        ArrayList<ColumnInfo> result = new ArrayList<>();
        ArrayList<Expression> values = new ArrayList<>();
        for (ColumnItem item : select.getColumns()) {
            if (item instanceof AllColumnsItem) {
                for (ColumnInfo column : table.getColumns()) {
                    result.add(column);
                    values.add(new ColumnReference(column.getName()));
                }
            } else if (item.getValue() instanceof ColumnReference) {
                ColumnInfo column = table.getColumn(item.getName());
                result.add(item.getAlias() == null ? column : new ColumnInfo(item.getAlias(), column.getColumnType()));
                values.add(item.getValue());
            } else if (item.getValue() instanceof LiteralExpression) {
                result.add(new ColumnInfo(Util.valueOrDefault(item.getAlias(), ((LiteralExpression) item.getValue()).getText()), Types.VARCHAR));
                values.add(item.getValue());
            } else {
                throw new DriverException("500", "Only columns and values can be selected, not " + ((FunctionCall) item.getValue()).getName() + "().");
            }
        }
        this.columns = result.toArray(new ColumnInfo[0]);
        ColumnInfo[] source = table.getColumns();
        ArrayList<DataItem> rows = new ArrayList<>();
        while ((select.getLimit() < 0 || rows.size() < select.getLimit()) && pages.next()) {
            DataItem row = new DataItem();
            for (int i = 0; i < source.length; i++) {
                row.set(source[i].getName(), (String) pages.getValue(i));
            }
            if (select.getWhere() == null || matches(select.getWhere(), row, table)) {
                DataItem selected = new DataItem();
                for (int i = 0; i < this.columns.length; i++) {
                    selected.set(this.columns[i].getName(), operand(values.get(i), row, table));
                }
                rows.add(selected);
            }
        }
        return rows.toArray(new DataItem[0]);
    }

    /** AND/OR of comparisons; a comparison with a NULL side is never true. */
    static boolean matches(Expression condition, DataItem row, ColumnCollection table) throws DriverException {
        if (condition instanceof LogicalExpression) {
            LogicalExpression logical = (LogicalExpression) condition;
            boolean left = matches(logical.getLeft(), row, table);
            return logical.getOperator() == LogicalOperator.And ? left && matches(logical.getRight(), row, table) : left || matches(logical.getRight(), row, table);
        }
        ComparisonExpression comparison = (ComparisonExpression) condition;
        String left = operand(comparison.getLeft(), row, table), right = operand(comparison.getRight(), row, table);
        if (left == null || right == null) {
            return false;
        }
        int order = compare(left, right);
        switch (comparison.getComparison()) {
            case EQUAL: return order == 0;
            case NOT_EQUAL: return order != 0;
            case LESS: return order < 0;
            case LESS_EQUAL: return order <= 0;
            case GREATER: return order > 0;
            default: return order >= 0;
        }
    }

    private static String operand(Expression expression, DataItem row, ColumnCollection table) throws DriverException {
        if (expression instanceof ColumnReference) {
            return row.get(table.getColumn(((ColumnReference) expression).getName()).getName());
        } else if (expression instanceof LiteralExpression) {
            return ((LiteralExpression) expression).getText();
        }
        throw new DriverException("500", "A condition can only compare columns and values.");
    }

    // numbers as numbers, true/false ignoring case, other text as text (case-sensitive)
    private static int compare(String a, String b) {
        try {
            return new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim()));
        } catch (NumberFormatException e) {
            return a.matches("(?i)true|false") && b.matches("(?i)true|false") ? a.compareToIgnoreCase(b) : a.compareTo(b);
        }
    }
}
