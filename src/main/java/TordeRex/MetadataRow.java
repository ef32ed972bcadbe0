/*
 * Pairs one row's values with the column names and converts a value on read to the requested
 * java.sql.Types type.
 */
package TordeRex;

import java.sql.Types;

/**
 * The current row of a result being described, with the names of its columns.
 */
class MetadataRow {
    private final String[] names;
    private final Object[] row;

    MetadataRow(String[] names, Object[] row) {
        this.names = names;
        this.row = row;
    }

    String[] getColumnNames() {
        return names;
    }

    /** The value of column i read as the given java.sql.Types type (null stays null). */
    Object getValue(int i, int type) {
        Object v = row[i];
        if (v == null)
            return null;
        switch (type) {
            case Types.INTEGER:
                // A Number is truncated to int; anything else is trimmed and parsed, so " 7 "
                // gives 7 while "7.5" throws NumberFormatException.
                return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
            case Types.VARCHAR:
                return v.toString();
            default:
                // Types other than INTEGER and VARCHAR get the stored object unchanged.
                return v;
        }
    }
}
