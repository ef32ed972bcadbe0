/*
 * Collects the union of the column names of all kept rows in first-seen order, then walks the rows
 * with a cursor. Columns are addressed by their position in that name list, and a row that lacks a
 * name yields null for it. next() must be called before the first getString, because the cursor
 * starts before the first row.
 */
package TordeRex;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A cursor over kept rows; columns are the names the rows carry, in the order first seen.
 */
public class RowReader {
    private final ResourcePath path;
    private final List<DataItem> rows;
    private final ArrayList<String> names = new ArrayList<>();
    /**
     * -1 places the cursor before the first row.
     */
    private int index = -1;

    public RowReader(ResourcePath path, List<DataItem> rows) {
        this.path = path;
        this.rows = rows;
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        rows.forEach(row -> seen.addAll(List.of(row.getNames())));
        this.names.addAll(seen);
    }

    public ResourcePath getPath() {
        return this.path;
    }

    public boolean next() {
        return ++this.index < this.rows.size();
    }

    /** The position of the column (case-insensitive), or -1. */
    public int indexOf(String name) {
        // The name is lower-cased before it is searched among the collected names, which keep the
        // spelling the rows carry.
        return this.names.indexOf(name.toLowerCase());
    }

    public String getString(int column) {
        // Out-of-range positions, including the -1 from indexOf, give null rather than throwing.
        return column < 0 || column >= this.names.size() ? null : this.rows.get(this.index).get(this.names.get(column));
    }

    public boolean hasValue(int column) {
        return getString(column) != null;
    }
}
