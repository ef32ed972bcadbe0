/*
 * An AlterOperation whose kind its constructor always sets to DROP_COLUMN.
 */
package TordeRex;

public class DropColumnOperation extends AlterOperation {
    public DropColumnOperation() {
        super(AlterOperationKind.DROP_COLUMN);
    }
}
