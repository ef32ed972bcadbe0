/*
 * Implements tgb, keeping only the index, names, SQL type, display size and a property map. The
 * long constructor drops its other arguments and hands the kept ones to the private constructor,
 * which every instance goes through. a(index, ...) derives a new column from an existing uib, with
 * its own position and names but the same type, size and properties.
 */
package TordeRex;

import java.util.Map;
import java.util.TreeMap;

/**
 * Column metadata in ResultSetMetaData's terms. What tgb reads is kept, with the SQL type and the
 * display size; the other flags of the long constructor are not used by the engine.
 */
class uib implements tgb {
    private final int index;
    private final String alias;
    private final String name;
    private final String table;
    private final String label;
    final int type;
    final int size;
    private final Map<String, String> properties;

    uib(int index, String catalog, String schema, String alias, String name, String table, String label, int type,
            int precision, int size, int scale, int nullable, boolean autoIncrement, boolean caseSensitive,
            boolean currency, boolean searchable, boolean signed, boolean readOnly, boolean writable,
            String className, String typeName, Map<String, String> properties) {
        // When no property map is given, a TreeMap ordered by CASE_INSENSITIVE_ORDER is created,
        // so a("Key") and a("key") find the same entry. A supplied map is used as it is, with its
        // own key comparison.
        this(index, alias, name, table, label, type, size,
                properties != null ? properties : new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
    }

    private uib(int index, String alias, String name, String table, String label, int type, int size,
            Map<String, String> properties) {
        this.index = index;
        this.alias = alias;
        this.name = name;
        this.table = table;
        this.label = label;
        this.type = type;
        this.size = size;
        this.properties = properties;
    }

    /** A copy of base at another index with other names. */
    static tgb a(int index, String table, String alias, String name, String label, tgb base) {
        // The cast requires base to be a uib; any other tgb throws ClassCastException.
        uib source = (uib) base;
        // The property map is passed by reference, so the copy and base share one map.
        return new uib(index, alias, name, table, label, source.type, source.size, source.properties);
    }

    @Override
    public int a() {
        return index;
    }

    @Override
    public String a(String property) {
        return properties.get(property);
    }

    @Override
    public String e() {
        return table;
    }

    @Override
    public String f() {
        return alias;
    }

    @Override
    public String g() {
        return name;
    }

    @Override
    public String h() {
        return label;
    }
}
