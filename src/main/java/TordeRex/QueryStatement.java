/*
 * A SQL statement that also carries a LIMIT row count, where -1 means no limit.
 */
package TordeRex;

public class QueryStatement extends SqlStatement {
    int limit = -1;

    /** The LIMIT, or -1 when none was given. */
    public int getLimit() {
        return limit;
    }
}
