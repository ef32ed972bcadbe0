/*
 * Marks an UPDATE so that SqlQuery.getUpdateStatement() finds it; all of its data lives in
 * SqlStatement.
 */
package TordeRex;

public class UpdateStatement extends SqlStatement {
}
