/*
 * Keeps one running type per column name. Each non-empty value is classified on its own, and the
 * result is merged with that column's earlier type. Values may arrive in any order and for any mix
 * of columns. A column only widens: once it is string, it stays string.
 */
package TordeRex;

import java.util.HashMap;

/**
 * Finds a column's type from its values: the narrowest of boolean, integer, long, double, date and
 * datetime that every non-empty value fits, else string. Integers widen to long and double, a date to
 * datetime.
 */
public class ColumnTypeDetector {
    private static final String[] ORDER = { "integer", "long", "double" };
    private final TypeDetectionSettings settings;
    private final HashMap<String, String> types = new HashMap<>();

    public ColumnTypeDetector(TypeDetectionSettings settings) {
        this.settings = settings;
    }

    public void addValue(String name, String value) {
        if (Util.isEmpty(value)) {
            return;
        }
        // Values are trimmed before classifying, so " 42 " counts as integer.
        String type = typeOf(value.trim());
        String known = this.types.get(name);
        // The first value sets the type; a later type that differs is merged through combine.
        this.types.put(name, known == null || known.equals(type) ? type : combine(known, type));
    }

    /** The type found for the column, "string" when it had no values. */
    public String getDetectedType(String name) {
        return this.types.getOrDefault(name, "string");
    }

    private String typeOf(String value) {
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
            return "boolean";
        } else if (value.matches("-?\\d{1,18}")) {
            // Integer when the cast to int keeps the value: 2147483647 is integer, 2147483648 is
            // long.
            return Long.parseLong(value) == (int) Long.parseLong(value) ? "integer" : "long";
        } else if (value.matches("-?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) {
            return "double";
        }
        try {
            // Anything else is parsed as a date using the preferred formats; a value that fails to
            // parse is string.
            return DateTimeValue.parse(value, this.settings.preferredDateFormats).hasTime() ? "datetime" : "date";
        } catch (DriverException e) {
            return "string";
        }
    }

    private static String combine(String a, String b) {
        // Only integer, long and double have a rank, and merging two ranked types gives the wider
        // one. For example, integer and double give double.
        int i = java.util.Arrays.asList(ORDER).indexOf(a), j = java.util.Arrays.asList(ORDER).indexOf(b);
        if (i >= 0 && j >= 0) {
            return ORDER[Math.max(i, j)];
        }
        // Date with datetime gives datetime. Any other mix, such as boolean with integer or double
        // with date, gives string.
        return (a + b).matches("datedatetime|datetimedate") ? "datetime" : "string";
    }
}
