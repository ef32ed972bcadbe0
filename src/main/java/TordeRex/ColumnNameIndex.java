/*
 * Builds a case-insensitive TreeMap from name to position once, at construction, so lookups need
 * no scan.
 */
package TordeRex;

import java.util.Map;
import java.util.TreeMap;

/**
 * Finds columns by name, ignoring case; the first of equal names wins.
 */
class ColumnNameIndex {
    private final Map<String, Integer> index = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    ColumnNameIndex(String[] names) {
        // putIfAbsent keeps the first position, so for names {"Id", "ID"} a lookup of "id" gives
        // 0.
        for (int i = 0; i < names.length; i++)
            index.putIfAbsent(names[i], i);
    }

    /** The index of the column, else the given default, else -1. */
    int indexOf(String name, Integer missing) {
        Integer i = index.get(name);
        return i != null ? i : missing != null ? missing : -1;
    }
}
