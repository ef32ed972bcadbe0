/*
 * One handler per op name answers the driver's built-in metadata commands by writing rows to the
 * ExecutionContext, each row being a run of addOutput calls closed by writeOutput. The connection
 * comes from the context's "connection" object. The test op sends one request and returns; the
 * table-list op writes one row per table from tables(). Every other op reads a TableName from the
 * parsed query's WHERE, fetches table metadata, and writes one row per column (column list) or per
 * key column (index list).
 */
package TordeRex;

import java.sql.JDBCType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The system tables: sys_tables (the Info tables not marked internal, then the sheets and reports),
 * sys_tablecolumns (the columns of the table WHERE TableName names, else of every listed table),
 * Sys_Connect (a request with the connection's token; an error when it fails) and Sys_Indexes (the
 * key columns).
 */
public class SystemTableHandler implements CommandHandler {
    private static final String CATALOG = "Smartsheet";

    private final String op;

    public SystemTableHandler(String op) {
        this.op = op;
    }

    @Override
    public String getName() {
        return this.op;
    }

    @Override
    public void execute(ExecutionContext context) throws DriverException {
        DriverConnection connection = (DriverConnection) context.getObject("connection");
        if (this.op.equals("smartsheetadoTestConnection")) {
            DataItem settings = SmartsheetMetadata.settings(connection);
            // Nothing is written to the output; the test passes when send() returns.
            settings.set("url", settings.get("BaseUrl") + "users/me");
            RequestProcessor.send(settings);
            return;
        }
        if (this.op.equals("smartsheetadoListTables")) {
            for (TableMetadata table : tables(connection)) {
                // Util.valueOrDefault chooses between the OTHER:VIEWID property and the table name
                // for the Id.
                context.addOutput("Id", Util.valueOrDefault(table.getProperty("OTHER:VIEWID"), table.getName()));
                context.addOutput("CatalogName", CATALOG);
                context.addOutput("SchemaName", CATALOG);
                context.addOutput("Type", table.getTableType());
                context.addOutput("TableName", table.getName());
                // TableType# repeats the type under a second column name.
                context.addOutput("TableType#", table.getTableType());
                context.writeOutput();
            }
            return;
        }
        // the rows carry TableName as the WHERE gave it, so that the WHERE keeps them
        String name = ColumnUtils.getBoundValue(((SqlQuery) context.getObject("query")).getTarget().getReference(), "TableName");
        // With a TableName only that table is described; without one, every table tables() lists.
        List<TableMetadata> tables = name != null ? List.of(SmartsheetMetadata.getTableMetadata(connection, name)) : tables(connection);
        for (TableMetadata listed : tables) {
            // Listed entries are looked up again by name through getTableMetadata, the same source
            // the single-table branch uses, before their columns are read.
            TableMetadata table = name != null ? listed : SmartsheetMetadata.getTableMetadata(connection, listed.getName());
            for (ColumnInfo column : table.getColumns()) {
                // JDBCType.valueOf throws IllegalArgumentException for a code that is no
                // java.sql.Types value.
                String type = JDBCType.valueOf(column.getColumnType()).getName();
                // Any op other than the column list falls through to the index branch.
                if (this.op.equals("smartsheetadoListColumns")) {
                    context.addOutput("ColumnName", column.getName());
                    context.addOutput("IsKey", String.valueOf(column.isKey()));
                    context.addOutput("SystemDataType", type);
                    // A column is read-only when the whole table is a view or the column is the
                    // row id.
                    context.addOutput("IsReadOnly", String.valueOf(table.getTableType().equals("VIEW") || column.isRowId()));
                    // Key columns are reported as not nullable, and all other columns as nullable.
                    context.addOutput("IsNullable", String.valueOf(!column.isKey()));
                    // key values (row, sheet and object ids) are given by Smartsheet
                    context.addOutput("IsDBGenerated", String.valueOf(column.isKey()));
                    context.addOutput("Description", column.getProperty("desc"));
                } else if (column.isKey()) {
                    context.addOutput("IndexName", "PrimaryKey");
                    context.addOutput("ColumnName", column.getName());
                    context.addOutput("CatalogName", CATALOG);
                    context.addOutput("SchemaName", CATALOG);
                    context.addOutput("IsUnique", "true");
                    context.addOutput("IsPrimary", "true");
                    context.addOutput("Type", type);
                    context.addOutput("SortOrder", "A");
                } else {
                    // A non-key column gives no index row: continue skips both the TableName
                    // output and writeOutput.
                    continue;
                }
                // Added last for both row kinds, just before the row is written.
                context.addOutput("TableName", Util.valueOrDefault(name, table.getName()));
                context.writeOutput();
            }
        }
    }

    /** The Info tables not marked internal, by name, then the sheets and reports of the account. */
    private static List<TableMetadata> tables(DriverConnection connection) throws DriverException {
        // The Info tables come first, in sorted name order, followed by the listObjects results in
        // their own order.
        ArrayList<TableMetadata> tables = new ArrayList<>();
        String[] files = SmartsheetSchemaRegistry.forSmartsheet().getSchemaNames();
        Arrays.sort(files);
        for (String file : files) {
            // Only schema names that start with INFO_ and end with .RSD are used, both checks
            // case-sensitive; the four-character .RSD is cut off before getScript.
            if (file.startsWith("INFO_") && file.endsWith(".RSD")) {
                TableMetadata table = SmartsheetMetadata.getScript(file.substring(0, file.length() - 4)).getMetadata();
                // A missing property counts as false, so tables that are not marked are listed.
                if (!Util.toBoolean(table.getProperty("other:isinternal"), false)) {
                    tables.add(table);
                }
            }
        }
        tables.addAll(Arrays.asList(connection.listObjects(null, null, null, false).getItems()));
        return tables;
    }
}
