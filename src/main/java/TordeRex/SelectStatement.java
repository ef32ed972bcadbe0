/*
 * Marker subtype of QueryStatement for SELECT; it adds no members.
 */
package TordeRex;

public class SelectStatement extends QueryStatement {
}
