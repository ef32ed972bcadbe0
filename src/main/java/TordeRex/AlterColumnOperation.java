/*
 * An ALTER TABLE operation of kind ALTER_COLUMN, starting with an empty column list.
 */
package TordeRex;

public class AlterColumnOperation extends AlterOperation {
    public AlterColumnOperation() {
        super(AlterOperationKind.ALTER_COLUMN);
    }
}
