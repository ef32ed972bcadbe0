/*
 * Rewrites the DDL statement into inputs and an operationName property on the context, then runs
 * OperationExecutor on that same context. Both branches must set these before execute is called at
 * the end.
 */
package TordeRex;

/**
 * Serves smartsheetadoCreateTable and smartsheetadoDropTable through the CreateSheet and DeleteSheet
 * operations: CREATE TABLE makes a sheet in home with the statement's columns (the first is the
 * primary one unless PRIMARY KEY marks another), DROP TABLE deletes the table's sheet.
 */
public class SheetTableDdl extends SheetQueryBase implements CommandHandler {

    @Override
    public void execute(ExecutionContext context) throws DriverException {
        loadQuery(context);
        String name = this.query.getTable().getName();
        DataItem input = context.getInput();
        if (this.query.getStatementType() == StatementType.CREATETABLE) {
            input.set("SheetName", name);
            for (ColumnDefinition column : ((CreateTableStatement) this.query.getTarget()).getDefinitions()) {
                // The "#" names are added rather than set, so each column appends one entry to
                // three parallel lists in column order.
                input.add("ColumnName#", column.name);
                input.add("ColumnType#", toColumnType(column.dataType));
                // Each column's primary-key flag goes as "true" or "false".
                input.add("PrimaryColumn#", String.valueOf(column.primaryKey));
            }
            context.getProperties().set("operationName", "CreateSheet");
        } else {
            // The required lookup throws when no such table exists; the sheet id is the table's
            // OTHER:VIEWID property.
            input.set("SheetId", SmartsheetMetadata.getTableMetadata(context, name, true).getProperty("OTHER:VIEWID"));
            context.getProperties().set("operationName", "DeleteSheet");
        }
        new OperationExecutor().execute(context);
    }
}
