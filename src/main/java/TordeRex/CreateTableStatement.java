/*
 * A CREATE TABLE statement; callers add column definitions to the mutable list that getDefinitions
 * returns.
 */
package TordeRex;

public class CreateTableStatement extends SqlStatement {
    private final ItemList<ColumnDefinition> definitions = new ItemList<>();

    public ItemList<ColumnDefinition> getDefinitions() {
        return definitions;
    }
}
