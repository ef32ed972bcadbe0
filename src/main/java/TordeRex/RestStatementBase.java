/*
 * Abstract base for turning REST statements into requests. It keeps the column collection that
 * expressions are resolved against and a list of clause entries, and leaves parsing to subclasses.
 * setSourceTable routes only query, insert, update and delete statements to parseStatement.
 */
package TordeRex;

import java.util.ArrayList;

/**
 * Turns a statement on a REST resource into a request: holds the table's columns and the filters;
 * the subclass parses the statement.
 */
public abstract class RestStatementBase {
    /**
     * Starts as an empty collection until setStructure supplies the table's columns.
     */
    protected ColumnCollection columns = new ColumnCollection();
    protected ArrayList<ClauseEntry> clauses = new ArrayList<>();

    public ColumnCollection getColumnCollection() {
        return columns;
    }

    /** The columns statements on this table are resolved against. */
    public void setStructure(TableMetadata structure) {
        // Replaces the collection wholesale, so any lookups made before this call saw the earlier
        // collection.
        this.columns = structure;
    }

    public abstract void setTableMetadata(TableMetadata metadata);

    public abstract void addFilter(LogicalExpression filter);

    public abstract void parseStatement(SqlStatement command) throws DriverException;

    /** Parses the statement that names the table, when it reads or writes rows. */
    public void setSourceTable(ObjectRef table) throws DriverException {
        SqlStatement command = table.getStatement();
        // Any other statement kind is passed over without parsing and without an error.
        if (command instanceof QueryStatement || command instanceof InsertStatement || command instanceof UpdateStatement || command instanceof DeleteStatement) {
            parseStatement(command);
        }
    }

    public enum ClauseKind {
        Where
    }

    /**
     * Pairs a filter expression with the clause it came from; Where is the only kind defined.
     */
    public static class ClauseEntry {
        public final Expression expression;
        public final ClauseKind kind;

        public ClauseEntry(Expression expression, ClauseKind kind) {
            this.expression = expression;
            this.kind = kind;
        }
    }
}
