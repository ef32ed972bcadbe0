/*
 * Each name is stored once, lower-cased with Locale.ROOT, and mapped to a list of values. Every
 * reader and writer lower-cases the name the same way, so callers may use any case. set replaces a
 * name's values and add appends to them. The indexed readers, getAt and indexOf, follow the order
 * of the map's keys.
 */
package TordeRex;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Vector;

/**
 * An item of named values: names are case-insensitive, each name holds several values, and names
 * keep the order they were first given in.
 */
public class DataItem implements SettingsItem {

    // keyed by the lower-case name
    private final LinkedHashMap<String, Vector<String>> attributes = new LinkedHashMap<>();

    /** The first value of the name, or null. */
    @Override
    public String get(String name) {
        Vector<String> values = this.attributes.get(name.toLowerCase(Locale.ROOT));
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** A copy of all the values of the name, empty when it has none. */
    public Vector<String> getValues(String name) {
        Vector<String> values = this.attributes.get(name.toLowerCase(Locale.ROOT));
        return values == null ? new Vector<>() : new Vector<>(values);
    }

    /** Replaces all the values of the name with this one. */
    @Override
    public void set(String name, String value) {
        Vector<String> values = this.attributes.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new Vector<>());
        // clear reuses the existing entry, so a name keeps its place after set: add a, add b, set
        // a leaves the order a, b.
        values.clear();
        // A null value is stored like any other, so get then returns null while the name is still
        // listed.
        values.add(value);
    }

    public void add(String name, String value) {
        // Appends after any existing values: after add x and then add y, get gives x and
        // getValue(name, 1) gives y.
        this.attributes.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new Vector<>()).add(value);
    }

    /** The value at that index among the values of the name, or null. */
    public String getValue(String name, int index) {
        Vector<String> values = this.attributes.get(name.toLowerCase(Locale.ROOT));
        // Index 0 gives the same result as get.
        return values == null || index >= values.size() ? null : values.get(index);
    }

    /** The names (lower-case) in the order they were first given. */
    public String[] getNames() {
        return this.attributes.keySet().toArray(new String[0]);
    }

    /** The position of the name among the names, or -1. */
    public int indexOf(String name) {
        // Builds the full name array on every call, and the lower-cased name must match exactly.
        return java.util.Arrays.asList(getNames()).indexOf(name.toLowerCase(Locale.ROOT));
    }

    /** The first value of the name at that position, or null when the position is out of range. */
    public String getAt(int index) {
        // Positions follow getNames: with names a then b, getAt(1) is b's first value.
        return index < 0 || index >= this.attributes.size() ? null : get(getNames()[index]);
    }
}
