/*
 * run drives every statement. SqlParser makes the query, a #TEMP insert is kept on the connection,
 * the statement type picks an HTTP method, the table's script maps it to an op, and a new handler
 * of that op runs once per page until no next marker is left. The rows then go one of three ways:
 * EXEC returns its output rows, SELECT is filtered and projected by select, and a write reports
 * its summed row count. getColumns and getUpdateCount give what the last run on the same instance
 * left.
 */
package TordeRex;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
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
        OPS.put("smartsheetadoInsert", SheetRowWriter::new);
        OPS.put("smartsheetadoUpdate", SheetRowWriter::new);
        OPS.put("smartsheetadoDelete", SheetRowWriter::new);
        OPS.put("smartsheetadoAlterTable", SheetColumnDdlExecutor::new);
        OPS.put("smartsheetadoCreateTable", SheetTableDdl::new);
        OPS.put("smartsheetadoDropTable", SheetTableDdl::new);
        OPS.put("smartsheetadoExecuteOperation", OperationExecutor::new);
        // One SystemTableHandler or CoreOperationHandler class serves several ops, so each is made
        // with its op name.
        OPS.put("smartsheetadoListTables", () -> new SystemTableHandler("smartsheetadoListTables"));
        OPS.put("smartsheetadoListColumns", () -> new SystemTableHandler("smartsheetadoListColumns"));
        OPS.put("smartsheetadoTestConnection", () -> new SystemTableHandler("smartsheetadoTestConnection"));
        OPS.put("coreListIndexes", () -> new SystemTableHandler("coreListIndexes"));
        OPS.put("coreCreateSchema", () -> new CoreOperationHandler("coreCreateSchema"));
        OPS.put("coreClearMetadataCache", () -> new CoreOperationHandler("coreClearMetadataCache"));
        OPS.put("coreInstallLicense", () -> new CoreOperationHandler("coreInstallLicense"));
    }

    /**
     * UPDATE and ALTER TABLE both map to MERGE; EXEC has no entry, so its method is null when the
     * script's operation is looked up.
     */
    private static final Map<StatementType, String> METHODS = Map.of(StatementType.SELECT, "GET", StatementType.INSERT, "POST",
            StatementType.UPDATE, "MERGE", StatementType.DELETE, "DELETE", StatementType.ALTERTABLE, "MERGE", StatementType.CREATETABLE, "POST",
            StatementType.DROPTABLE, "DELETE");
    private static final java.util.Set<StatementType> DDL = java.util.EnumSet.of(StatementType.ALTERTABLE, StatementType.CREATETABLE, StatementType.DROPTABLE);

    private final DriverConnection connection;
    private ColumnInfo[] columns = new ColumnInfo[0];
    /**
     * Stays -1 until a write or a #TEMP insert sets it.
     */
    private int updateCount = -1;

    public QueryRunner(DriverConnection connection) {
        this.connection = connection;
    }

    /** The rows of a SELECT, else the output rows of the statement. */
    public static DataItem[] execute(String sql, DriverConnection connection) throws DriverException {
        // A new runner is made per call, so its columns and update count are not reachable from
        // here.
        return execute(sql, connection, null);
    }

    /** As execute, with the values of the statement's @name variables. */
    public static DataItem[] execute(String sql, DriverConnection connection, Map<String, String> params) throws DriverException {
        return new QueryRunner(connection).run(sql, params);
    }

    /** The columns of the rows the last SELECT gave; after a write, the key columns its outputs carry. */
    public ColumnInfo[] getColumns() {
        return this.columns;
    }

    /** The rows the last statement changed (the sum of its @affectedrows outputs); -1 after a SELECT. */
    public int getUpdateCount() {
        return this.updateCount;
    }

    public DataItem[] run(String sql, Map<String, String> params) throws DriverException {
        SqlQuery query = SqlParser.parse(sql, params);
        String name = query.getTable().getName();
        // The #TEMP suffix is matched in any case, so rows#temp counts too; such a row sends no
        // request and returns no rows.
        if (query.getStatementType() == StatementType.INSERT && name.toUpperCase().endsWith("#TEMP")) {
            // a batch row: the connection keeps it for INSERT/UPDATE ... SELECT FROM t#TEMP
            this.updateCount = this.connection.getRowSource().add(query.getInsertStatement());
            return new DataItem[0];
        }
        boolean ddl = DDL.contains(query.getStatementType());
        // the table DDL runs through sys_tables; ALTER and DROP need a sheet, CREATE a sheet yet to come
        TableMetadata table = query.getStatementType() == StatementType.CREATETABLE ? new TableMetadata(name, "TABLE")
                : SmartsheetMetadata.getTableMetadata(this.connection, name);
        // ALTER and DROP fail here unless the table's OTHER:OBJECTTYPE is sheets, before any
        // script is read or any request is sent.
        if (ddl && query.getStatementType() != StatementType.CREATETABLE && !"sheets".equals(table.getProperty("OTHER:OBJECTTYPE"))) {
            throw new DriverException("500", "Only Tables can be used as DDL targets.");
        }
        // DDL always runs the sys_tables script; other statements use the table's own script, and
        // SYS_DATA when it has none.
        SchemaScript script = SmartsheetMetadata.getScript(ddl ? "sys_tables" : name);
        if (script == null) {
            script = SmartsheetMetadata.getScript("SYS_DATA");
        }
        String method = METHODS.get(query.getStatementType());
        String op = script.getOperation(method);
        Supplier<CommandHandler> handler = OPS.get(op);
        // handler is null when the script has no op for the method or the op is not in OPS; the
        // message names the op only in the second case.
        if (handler == null) {
            throw new DriverException("500", "The " + query.getStatementType() + " statement on " + name + " is not supported"
                    + (op == null ? "." : ": its operation " + op + " is not available."));
        }
        // Every handler gets the table name in Table; only EXEC adds its parameter values.
        DataItem input = new DataItem();
        input.set("Table", name);
        if (query.getStatementType() == StatementType.EXEC) {
            setInputs(query.getTarget(), table, input);
        }
        DataItem settings = script.getSettings(method);
        MultipleResultSet pages = new MultipleResultSet();
        ArrayList<DataItem> outputs = new ArrayList<>();
        String next;
        do {
            // a row carrying rows@next, committed or not, asks for the next page
            ExecutionContext context = new ExecutionContext(this.connection, query, Util.copyItem(input), settings);
            handler.get().execute(context);
            // Every page is read with the table's columns, whichever statement runs.
            pages.addResultSet(new PageResultSet(table.getColumns(), context.getRows()));
            outputs.addAll(context.getRows());
            next = context.getNext();
            input.set("rows@next", next);
        } while (next != null);
        if (ddl) {
            // the next statement reads the changed sheet again (CreateSheet and DeleteSheet clear the whole cache)
            this.connection.metadataCache.remove(name.toLowerCase());
        }
        // EXEC returns before the update count is set, with its columns taken from the procedure's
        // output parameters.
        if (query.getStatementType() == StatementType.EXEC) {
            this.columns = parameters(table, "output");
            return outputs.toArray(new DataItem[0]);
        }
        if (query.getStatementType() == StatementType.SELECT) {
            return select((SelectStatement) query.getTarget(), table, pages);
        }
        // Outputs with @affectedrows 2 and 1 and one without it give 3, the missing count taken as
        // the default 0.
        this.updateCount = outputs.stream().mapToInt(row -> Util.toInt(row.get("@affectedrows"), 0)).sum();
        // the keys a write reports (RowId of the written rows), for getGeneratedKeys
        this.columns = Arrays.stream(table.getColumns()).filter(column -> outputs.stream().anyMatch(row -> row.get(column.getName()) != null)).toArray(ColumnInfo[]::new);
        return outputs.toArray(new DataItem[0]);
    }

    /** The procedure's columns of that direction: input or output. */
    private static ColumnInfo[] parameters(TableMetadata procedure, String direction) {
        // Columns without a direction property match neither input nor output.
        return Arrays.stream(procedure.getColumns()).filter(column -> direction.equals(column.getProperty("direction"))).toArray(ColumnInfo[]::new);
    }

    /**
     * The EXEC's values as the procedure's inputs. An input declared "Name#" takes several values
     * (given as Name, Name# or Name#1, Name#2, ...); an input without a value takes its default,
     * and a required one without a value is an error. NULL counts as no value.
     */
    private static void setInputs(SqlStatement exec, TableMetadata procedure, DataItem input) throws DriverException {
        ColumnInfo[] inputs = parameters(procedure, "input");
        for (ColumnItem item : exec.getColumns()) {
            // A trailing # and digits are cut from the EXEC name, and a trailing # from the
            // input's name: Ids#2, Ids# and Ids all reach the input Ids#, ignoring case.
            String base = item.getName().replaceFirst("#\\d*$", "");
            ColumnInfo target = Arrays.stream(inputs).filter(column -> column.getName().replaceFirst("#$", "").equalsIgnoreCase(base)).findFirst()
                    .orElseThrow(() -> new DriverException("500", procedure.getName() + " has no input named " + item.getName() + "."));
            // The value is read as a literal's text: a variable gives its value at this moment,
            // and NULL gives null, which is skipped below.
            String value = ((LiteralExpression) item.getValue()).getText();
            // A multi-valued input collects each value in order, while a plain input keeps only
            // the last one given.
            if (value != null && target.getName().endsWith("#")) {
                input.add(target.getName(), value);
            } else if (value != null) {
                input.set(target.getName(), value);
            }
        }
        for (ColumnInfo column : inputs) {
            // Defaults are applied before the required check, so a required input with a default
            // never fails, and an empty value is replaced like a missing one.
            if (Util.isEmpty(input.get(column.getName())) && column.getProperty("default") != null) {
                input.set(column.getName(), column.getProperty("default"));
            }
            if (Util.isEmpty(input.get(column.getName())) && Util.toBoolean(column.getProperty("required"), false)) {
                throw new DriverException("500", "The input " + column.getName() + " of " + procedure.getName() + " is required.");
            }
        }
    }

    // the context select-list constants are built in: values as typed, no parameters
    private static final zpd CONSTANTS = new zpd() {
        // k always returns false here, and a fails for any key with a 500 naming the variable.
        public boolean k() {
            return false;
        }

        public hjb a(String key) throws DriverException {
            throw new DriverException("500", "No value was given for the variable @" + key + ".");
        }
    };

    /** Every select item is a field over a row of the table's values followed by the values of the window functions. */
    private DataItem[] select(SelectStatement select, TableMetadata table, MultipleResultSet pages) throws DriverException {
        ColumnInfo[] source = table.getColumns();
        vmb from = new vmb(table.getName(), null);
        ArrayList<ColumnInfo> result = new ArrayList<>();
        ArrayList<vpd> fields = new ArrayList<>();
        ArrayList<EvaluationNode> windows = new ArrayList<>();
        try {
            for (ColumnItem item : select.getColumns()) {
                String label = item.getAlias();
                // * adds every table column in order, each field reading the value at the column's
                // own index.
                if (item instanceof AllColumnsItem) {
                    for (int i = 0; i < source.length; i++) {
                        result.add(source[i]);
                        fields.add(field(null, source[i].getName(), from, i));
                    }
                } else if (item.getValue() instanceof ColumnReference) {
                    ColumnInfo column = table.getColumn(item.getName());
                    // An alias renames the column but keeps its type.
                    result.add(label == null ? column : new ColumnInfo(label, column.getColumnType()));
                    fields.add(field(null, column.getName(), from, Arrays.asList(source).indexOf(column)));
                } else if (item.getValue() instanceof LiteralExpression) {
                    LiteralExpression literal = (LiteralExpression) item.getValue();
                    // The label is the alias, else the literal's text, else NULL: SELECT 5 is
                    // labelled 5 and SELECT NULL is labelled NULL.
                    label = Util.valueOrDefault(label, Util.valueOrDefault(literal.getText(), "NULL"));
                    SheetField constant = field(new blb(new gnb(literal.getText(), literal.getType())), label, null, -1);
                    // The constant gets CONSTANTS before p() gives its column type, and it carries
                    // index -1 because it reads no row value.
                    constant.a(CONSTANTS);
                    result.add(new ColumnInfo(label, constant.p()));
                    fields.add(constant);
                } else {
                    // Anything else is taken as a function call; an item of another kind fails
                    // this cast, which the catch below turns into a 500.
                    FunctionCall call = (FunctionCall) item.getValue();
                    EvaluationNode window = WindowFunction.createWindow(call, new QueryScope(null, "SELECT"));
                    window.prepare(new PrepareContext());
                    windows.add(window);
                    result.add(new ColumnInfo(Util.valueOrDefault(label, call.getName()), Types.INTEGER));
                    // Window values follow the table's values in each row, so with four table
                    // columns the first window is read at index 4 and the second at 5.
                    fields.add(field(null, call.getName(), null, source.length + windows.size() - 1));
                }
            }
            this.columns = result.toArray(new ColumnInfo[0]);
            // The result of this call is ignored; it only makes the operand lookups and function
            // building run once.
            if (select.getWhere() != null) {
                matches(select.getWhere(), new DataItem(), table); // a bad condition fails even when no row is read
            }
            ArrayList<DataItem> rows = new ArrayList<>();
            // A negative limit means none; with LIMIT 2, reading stops after the second matching
            // row, so later rows are not examined.
            while ((select.getLimit() < 0 || rows.size() < select.getLimit()) && pages.next()) {
                DataItem row = new DataItem();
                cqd values = new cqd();
                for (int i = 0; i < source.length; i++) {
                    String text = (String) pages.getValue(i);
                    row.set(source[i].getName(), text);
                    // Values are added in table column order, matching the indexes the fields were
                    // given.
                    values.add(new cnd(text, null, source[i].getColumnType(), false));
                }
                if (select.getWhere() == null || matches(select.getWhere(), row, table)) {
                    // Window functions are evaluated only for rows that pass WHERE, each with a
                    // fresh EvalContext.
                    for (EvaluationNode window : windows) {
                        values.add(new cnd(window.evaluate(new EvalContext()).getValue(), null, Types.INTEGER, false));
                    }
                    DataItem selected = new DataItem();
                    for (int i = 0; i < this.columns.length; i++) {
                        jqd value = fields.get(i).e(values);
                        // A value whose h() is true is stored as null, any other as its text.
                        selected.set(this.columns[i].getName(), value.h() ? null : value.toString());
                    }
                    rows.add(selected);
                }
            }
            return rows.toArray(new DataItem[0]);
        } catch (DriverException e) {
            // A DriverException passes through unchanged; any other exception becomes a 500
            // carrying its message.
            throw e;
        } catch (Exception e) {
            throw new DriverException("500", e.getMessage());
        }
    }

    /** A field of the table's column (definition null) at index in the row, or of a constant (index -1). */
    private static SheetField field(blb definition, String name, vmb table, int index) {
        SheetField field = new SheetField(null, definition, name, table, name, null, null);
        field.c(index);
        return field;
    }

    /** AND/OR of comparisons; a comparison with a NULL side is never true. */
    static boolean matches(Expression condition, DataItem row, ColumnCollection table) throws DriverException {
        if (condition instanceof LogicalExpression) {
            LogicalExpression logical = (LogicalExpression) condition;
            // both sides are always met, so a part that cannot be evaluated fails on any row
            boolean left = matches(logical.getLeft(), row, table), right = matches(logical.getRight(), row, table);
            return logical.getOperator() == LogicalOperator.And ? left && right : left || right;
        }
        ComparisonExpression comparison = (ComparisonExpression) condition;
        String left = operand(comparison.getLeft(), row, table), right = operand(comparison.getRight(), row, table);
        // With a NULL side even col <> 5 is false, so NOT_EQUAL never matches a row where the
        // column has no value.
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
            // Any comparison not listed above, GREATER_EQUAL among them, is taken as >=.
            default: return order >= 0;
        }
    }

    private static String operand(Expression expression, DataItem row, ColumnCollection table) throws DriverException {
        if (expression instanceof ColumnReference) {
            return row.get(table.getColumn(((ColumnReference) expression).getName()).getName());
        } else if (expression instanceof LiteralExpression) {
            return ((LiteralExpression) expression).getText();
        } else if (expression instanceof FunctionCall) {
            // A function is built only so that its own error surfaces; when building succeeds the
            // code falls through to the error below, so functions are never compared.
            try {
                WindowFunction.createWindow((FunctionCall) expression, new QueryScope(null, "WHERE"));
            } catch (Exception e) {
                throw new DriverException("500", e.getMessage());
            }
        }
        throw new DriverException("500", "A condition can only compare columns and values.");
    }

    // numbers as numbers, true/false ignoring case, other text as text (case-sensitive)
    private static int compare(String a, String b) {
        try {
            // Two numbers compare by value: "10" is above "9", though as text it would be below,
            // and "1.0" equals "1".
            return new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim()));
        } catch (NumberFormatException e) {
            // If either side is not a number, both are compared as text: "TRUE" equals "true",
            // while "abc" and "ABC" differ.
            return a.matches("(?i)true|false") && b.matches("(?i)true|false") ? a.compareToIgnoreCase(b) : a.compareTo(b);
        }
    }
}
