/*
 * An ALTER TABLE statement whose package-private operation field is set directly, since there is
 * no setter.
 */
package TordeRex;

public class AlterTableStatement extends SqlStatement {
    AlterOperation operation;

    public AlterOperation getOperation() {
        return operation;
    }
}
