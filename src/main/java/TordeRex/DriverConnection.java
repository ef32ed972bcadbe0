/*
 * Holds one connection's engine state. It keeps a property map copied at construction, the
 * metadata caches that clearMetadataCache empties, and one RowSource that every getRowSource call
 * returns. The int form of getProperty converts the stored text with Util.toInt, and listObjects
 * hands the whole connection to SmartsheetMetadata.
 */
package TordeRex;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The engine's side of a connection: its properties (names case-insensitive), its metadata cache,
 * the rows kept for batches, and the sheets and reports it sees.
 */
public class DriverConnection implements ConnectionProperties {
    /**
     * Of two given names that differ only in case, the one copied last is kept.
     */
    private final TreeMap<String, String> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    // table name (lower-case) -> metadata, and the objects of the account; filled by SmartsheetMetadata
    final HashMap<String, TableMetadata> metadataCache = new HashMap<>();
    /**
     * Null until filled, and set back to null by clearMetadataCache.
     */
    TableList objects;

    private final RowSource rowSource = new RowSource();

    public DriverConnection(Map<String, String> properties) {
        // The entries are copied, so later changes to the caller's map are not seen.
        this.properties.putAll(properties);
    }

    @Override
    public String getProperty(String name) {
        return this.properties.get(name);
    }

    @Override
    public int getProperty(String name, int defaultValue) {
        // The stored text, which is null for an unknown name, goes to Util.toInt together with the
        // default.
        return Util.toInt(getProperty(name), defaultValue);
    }

    /** The sheets and reports of the account; the arguments are not read (every caller gives null, null, null, false). */
    public TableList listObjects(String catalog, String schema, String namePattern, boolean withColumns) throws DriverException {
        return SmartsheetMetadata.listObjects(this);
    }

    public RowSource getRowSource() {
        return this.rowSource;
    }

    /** Only disk access ("diskio") can be granted; any other permission is refused. */
    public void checkPermission(String permission, String operation) throws DriverException {
        // The match ignores case, so "DiskIO" passes; a null permission fails, and the message
        // then shows null.
        if (!"diskio".equalsIgnoreCase(permission)) {
            throw new DriverException("403", "The " + operation + " operation needs the " + permission + " permission, which is not granted.");
        }
    }

    public void clearMetadataCache() {
        // Both caches are reset together, so neither outlasts the other.
        this.metadataCache.clear();
        this.objects = null;
    }
}
