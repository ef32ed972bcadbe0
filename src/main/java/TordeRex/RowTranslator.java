/*
 * Builds three parallel arrays with one slot per statement column: the column's name, the target
 * table's column metadata, and the position of the source column in the reader's rows. A value
 * that is a column reference reads from the referenced column, and any other value reads from the
 * column of the same name.
 */
package TordeRex;

/**
 * Lines up the columns of an INSERT/UPDATE ... SELECT with the kept rows: for each statement column
 * its name, the target table's column and the position of its source column in the rows.
 */
public class RowTranslator {
    public final String[] attributeNames;
    public final ColumnInfo[] columns;
    public final int[] columnIndexes;

    public RowTranslator(RowReader rows, String schema, ItemList<ColumnItem> items, ItemList<Variable> parameters, DriverConnection connection) throws DriverException {
        TableMetadata table = SmartsheetMetadata.getTableMetadata(connection, rows.getPath().getTableName());
        this.attributeNames = new String[items.size()];
        this.columns = new ColumnInfo[items.size()];
        this.columnIndexes = new int[items.size()];
        for (int i = 0; i < items.size(); i++) {
            ColumnItem item = items.get(i);
            this.attributeNames[i] = item.getName();
            // For item Status with value reference OldStatus the source is OldStatus; for a
            // literal value it is Status itself.
            String source = item.getValue() instanceof ColumnReference ? ((ColumnReference) item.getValue()).getName() : item.getName();
            // This is -1 when the rows carry no such column, and getString then reads it as null.
            this.columnIndexes[i] = rows.indexOf(source);
            try {
                // The slot stays null for names the table lacks, because the lookup's exception is
                // swallowed.
                this.columns[i] = table.getColumn(item.getName());
            } catch (DriverException e) {
                // a name the table lacks (rowId, totop) has no column
            }
        }
    }
}
