/*
 * An ALTER TABLE operation of kind ADD_COLUMN, starting with an empty column list.
 */
package TordeRex;

public class AddColumnOperation extends AlterOperation {
    public AddColumnOperation() {
        super(AlterOperationKind.ADD_COLUMN);
    }
}
