/*
 * getName defaults to null; CoreOperationHandler overrides it to return its op name.
 */
package TordeRex;

/**
 * Serves one op of a script: runs with the context of the statement.
 */
public interface CommandHandler {
    void execute(ExecutionContext context) throws DriverException;

    default String getName() {
        return null;
    }
}
