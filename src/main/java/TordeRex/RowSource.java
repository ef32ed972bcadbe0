/*
 * Maps a lower-cased resource name to the rows kept under it, so case variants of a name share one
 * list. Rows pile up in insertion order until remove drops the whole list once the batch write has
 * returned.
 */
package TordeRex;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The rows a connection keeps under a resource name (the t#TEMP rows of a batch): added by INSERT
 * INTO t#TEMP, read by INSERT/UPDATE t ... SELECT FROM t#TEMP, and let go once that has written them.
 */
public class RowSource {
    /**
     * Every accessor lower-cases the key before using it.
     */
    private final HashMap<String, ArrayList<DataItem>> resources = new HashMap<>();

    public void add(String resource, DataItem row) {
        this.resources.computeIfAbsent(resource.toLowerCase(), k -> new ArrayList<>()).add(row);
    }

    /** Keeps the row an INSERT INTO t#TEMP gives (its columns and values); 1, the rows kept. */
    public int add(InsertStatement insert) {
        DataItem row = new DataItem();
        for (ColumnItem column : insert.getColumns()) {
            // Each column value must be a literal; its text becomes the stored cell value.
            row.set(column.getName(), ((LiteralExpression) column.getValue()).getText());
        }
        add(insert.getTableName(), row);
        return 1;
    }

    public RowReader read(ResourcePath path) {
        return new RowReader(path, this.resources.get(path.getResource().toLowerCase()));
    }

    public void remove(String resource) {
        this.resources.remove(resource.toLowerCase());
    }
}
