/*
 * One ALTER TABLE action: its kind is fixed by the subclass constructor, and callers fill its
 * column list through the mutable list that getColumns returns.
 */
package TordeRex;

public class AlterOperation {
    private final AlterOperationKind kind;
    private final ItemList<ColumnDefinition> columns = new ItemList<>();

    protected AlterOperation(AlterOperationKind kind) {
        this.kind = kind;
    }

    public AlterOperationKind getKind() {
        return kind;
    }

    public ItemList<ColumnDefinition> getColumns() {
        return columns;
    }
}
