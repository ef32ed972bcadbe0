/*
 * Keeps columns in insertion order in a list that allows duplicate names; lookups scan it from the
 * start.
 */
package TordeRex;

import java.util.ArrayList;

/**
 * The columns of a table or procedure, in order.
 */
public class ColumnCollection {
    private final ArrayList<ColumnInfo> columns = new ArrayList<>();

    public ColumnInfo[] getColumns() {
        // Each call returns a new array, so changing the array does not change the collection.
        return this.columns.toArray(new ColumnInfo[0]);
    }

    /** Case-insensitive; the first column of that name. */
    public ColumnInfo getColumn(String name) throws DriverException {
        for (ColumnInfo column : this.columns) {
            if (column.getName().equalsIgnoreCase(name)) {
                return column;
            }
        }
        // A missing name throws instead of returning null.
        throw new DriverException("500", "Column not found: " + name);
    }

    public void addColumn(ColumnInfo column) {
        this.columns.add(column);
    }
}
