/*
 * Immutable, fixed at construction. Any of the three parts may be null; AllColumnsItem passes null
 * for both alias and value.
 */
package TordeRex;

/**
 * One column of a statement: a selected item (name set only when it is a column), or a column
 * assigned in INSERT, UPDATE or EXEC with its value.
 */
public class ColumnItem {
    private final String name;
    private final String alias;
    private final Expression value;

    public ColumnItem(String name, String alias, Expression value) {
        this.name = name;
        this.alias = alias;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    /** The AS name, or null. */
    public String getAlias() {
        return alias;
    }

    /**
     * The assigned or selected expression, which is null for AllColumnsItem.
     */
    public Expression getValue() {
        return value;
    }
}
