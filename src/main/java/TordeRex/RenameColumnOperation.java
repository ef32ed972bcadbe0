/*
 * An ALTER operation that pairs the column being renamed with the reference that carries its new
 * name; both are fixed when the operation is built.
 */
package TordeRex;

public class RenameColumnOperation extends AlterOperation {
    private final ColumnReference column;
    private final ColumnReference newColumn;

    public RenameColumnOperation(ColumnReference column, ColumnReference newColumn) {
        // Every instance of this class reports the RENAME_COLUMN kind.
        super(AlterOperationKind.RENAME_COLUMN);
        this.column = column;
        this.newColumn = newColumn;
    }

    public ColumnReference getColumn() {
        return column;
    }

    public ColumnReference getNewColumn() {
        return newColumn;
    }
}
