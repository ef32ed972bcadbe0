/*
 * Holds what SqlParser.parse returns: the statement type and object kind chosen there, and the
 * statement object built. The three typed getters test the target with instanceof and return null
 * when it is of another class, so callers either check getStatementType first or handle null.
 */
package TordeRex;

/**
 * One parsed SQL statement: its type, the kind of object it works on, and the statement itself.
 * CREATE VIEW and ALTER VIEW are SELECTs of kind CREATEVIEW/ALTERVIEW.
 */
public class SqlQuery {
    private final StatementType statementType;
    private final ObjectKind kind;
    private final SqlStatement target;

    SqlQuery(StatementType statementType, ObjectKind kind, SqlStatement target) {
        this.statementType = statementType;
        this.kind = kind;
        this.target = target;
    }

    public StatementType getStatementType() {
        return statementType;
    }

    public ObjectKind getKind() {
        return kind;
    }

    public SqlStatement getTarget() {
        return target;
    }

    /**
     * Delegates to the target, whose table init() always sets.
     */
    public ObjectRef getTable() {
        return target.getTable();
    }

    /** The statement when it is an INSERT, else null; likewise the two below. */
    public InsertStatement getInsertStatement() {
        return target instanceof InsertStatement ? (InsertStatement) target : null;
    }

    /**
     * Also non-null for the batch form UPDATE t (...) SELECT ..., which the parser builds as an
     * UpdateStatement.
     */
    public UpdateStatement getUpdateStatement() {
        return target instanceof UpdateStatement ? (UpdateStatement) target : null;
    }

    public AlterTableStatement getAlterTableStatement() {
        return target instanceof AlterTableStatement ? (AlterTableStatement) target : null;
    }
}
