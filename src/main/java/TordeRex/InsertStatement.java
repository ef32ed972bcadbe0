/*
 * Adds no members to SqlStatement; only its type sets it apart.
 */
package TordeRex;

public class InsertStatement extends SqlStatement {
}
