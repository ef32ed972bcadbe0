package TordeRex;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The rows a connection keeps under a resource name (the t#TEMP rows of a batch) until they are read.
 */
public class RowSource {
    private final HashMap<String, ArrayList<DataItem>> resources = new HashMap<>();

    public void add(String resource, DataItem row) {
        this.resources.computeIfAbsent(resource.toLowerCase(), k -> new ArrayList<>()).add(row);
    }

    public RowReader read(ResourcePath path) throws DriverException {
        ArrayList<DataItem> rows = this.resources.get(path.getResource().toLowerCase());
        if (rows == null) {
            throw new DriverException("500", "No rows were given for " + path.getResource() + ".");
        }
        return new RowReader(path, rows);
    }
}
