/*
 * The name and type are fixed at construction, while properties can be set at any time and read
 * back by name; the columns come from ColumnCollection.
 */
package TordeRex;

/**
 * A table, view or procedure: its columns, name, table type ("TABLE", "VIEW" or "PROCEDURE") and
 * case-insensitive properties.
 */
public class TableMetadata extends ColumnCollection {
    private final String name;
    private final String tableType;
    private final DataItem properties = new DataItem();

    public TableMetadata(String name, String tableType) {
        this.name = name;
        this.tableType = tableType;
    }

    public String getName() {
        return this.name;
    }

    public String getTableType() {
        return this.tableType;
    }

    public String getProperty(String name) {
        return this.properties.get(name);
    }

    /**
     * Read back, for example, as other:isinternal by SystemTableHandler.tables() and as
     * OTHER:VIEWID for the table list.
     */
    public void setProperty(String name, String value) {
        this.properties.set(name, value);
    }
}
