/*
 * Records which clause an expression sits in and decides, by a case-insensitive match on that
 * clause name, whether it is a WHERE or HAVING condition and so whether window functions may
 * appear there.
 */
package TordeRex;

/**
 * Where an expression stands: the SELECT list, or a WHERE or HAVING condition; a part nested in a
 * clause has the clause's scope as parent. Window functions are allowed outside conditions only.
 */
public class QueryScope {
    /**
     * Stored and returned only; none of the checks below consult it, so each scope is judged by
     * its own clause name alone.
     */
    private final QueryScope parent;
    private final String clause;

    public QueryScope(QueryScope parent, String clause) {
        this.parent = parent;
        this.clause = clause;
    }

    public QueryScope getParent() {
        return parent;
    }

    public boolean isConditionScope() {
        return isHavingClause() || Util.equalsIgnoreCase(clause, "WHERE");
    }

    public boolean isHavingClause() {
        return Util.equalsIgnoreCase(clause, "HAVING");
    }

    public boolean allowsWindowFunctions() {
        return !isConditionScope();
    }
}
