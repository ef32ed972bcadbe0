/*
 * Carries what SqlParser fills in: the table link and shared variable list set by init(), the
 * column items the parser appends, and the SELECT of the batch forms. Subclasses mark the kind of
 * statement.
 */
package TordeRex;

/**
 * A parsed statement on one table. Used as it is for DROP TABLE and EXEC (the procedure is the
 * table, its inputs the columns).
 */
public class SqlStatement {
    /**
     * Also carries the WHERE, which getWhere() reads from it.
     */
    ObjectRef table;
    /**
     * The same list object for every statement of one parse.
     */
    ItemList<Variable> parameters;
    /**
     * Set by SqlParser.insert for INSERT ... SELECT and for the batch UPDATE form.
     */
    SelectStatement selectSource;
    private final ItemList<ColumnItem> columns = new ItemList<>();

    public ObjectRef getTable() {
        return table;
    }

    /**
     * Returns the same reference as getTable().
     */
    public ObjectRef getReference() {
        return table;
    }

    public String getTableName() {
        return table.getName();
    }

    public ItemList<ColumnItem> getColumns() {
        return columns;
    }

    public Expression getWhere() {
        return table.getWhere();
    }

    /** The SELECT of INSERT ... SELECT, or null. */
    public SelectStatement getSelectSource() {
        return selectSource;
    }

    /** Every variable of the query, in order of appearance. */
    public ItemList<Variable> getParameters() {
        return parameters;
    }
}
