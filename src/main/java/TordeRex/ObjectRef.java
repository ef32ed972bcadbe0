/*
 * Keeps the table's schema and name fixed from construction, while source, where and statement are
 * package fields set later. source starts as this object, so getSource gives the table itself
 * until it is pointed at another.
 */
package TordeRex;

/**
 * A table (or procedure) named by a statement, with the WHERE that applies to it.
 */
public class ObjectRef {
    private final String schema;
    private final String name;
    ObjectRef source = this;
    Expression where;
    SqlStatement statement;

    public ObjectRef(String schema, String name) {
        this.schema = schema;
        this.name = name;
    }

    /** The schema before the dot of schema.table, or null. */
    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    /** Where the rows come from: the FROM table of INSERT ... SELECT (t#TEMP), else this table. */
    public ObjectRef getSource() {
        return source;
    }

    public String getResource() {
        // Returns the same name as getName.
        return name;
    }

    /** The statement that names this table. */
    public SqlStatement getStatement() {
        return statement;
    }

    public Expression getWhere() {
        return where;
    }
}
