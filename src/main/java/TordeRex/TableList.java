/*
 * Wraps the array it is given, and getItems returns that same array, so a change made through
 * either one is seen by both.
 */
package TordeRex;

/**
 * The tables and views a connection lists.
 */
public class TableList {
    private final TableMetadata[] items;

    public TableList(TableMetadata[] items) {
        this.items = items;
    }

    public TableMetadata[] getItems() {
        return this.items;
    }
}
