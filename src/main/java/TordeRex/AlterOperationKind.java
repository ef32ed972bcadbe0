/*
 * The kinds an AlterOperation can be constructed with.
 */
package TordeRex;

public enum AlterOperationKind {
    ADD_COLUMN, ALTER_COLUMN, DROP_COLUMN, RENAME_COLUMN
}
