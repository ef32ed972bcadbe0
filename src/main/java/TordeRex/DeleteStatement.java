/*
 * Adds no members to SqlStatement; only its type sets it apart.
 */
package TordeRex;

public class DeleteStatement extends SqlStatement {
}
