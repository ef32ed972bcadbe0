/*
 * Pairs a fixed name and type code with a case-insensitive property bag kept in a DataItem.
 * setProperty replaces any earlier value of that name.
 */
package TordeRex;

/**
 * Describes one column of a result.
 */
public class ColumnInfo {
    private final String name;
    private final int columnType;
    private final DataItem properties = new DataItem();

    public ColumnInfo(String name, int columnType) {
        this.name = name;
        this.columnType = columnType;
    }

    public String getName() {
        return this.name;
    }

    /** A java.sql.Types code. */
    public int getColumnType() {
        return this.columnType;
    }

    /** Names are case-insensitive; script columns hold their XML attributes ("xs:type", "other:pathparameter"). */
    public String getProperty(String name) {
        return this.properties.get(name);
    }

    public void setProperty(String name, String value) {
        this.properties.set(name, value);
    }

    public boolean isKey() {
        // Only the text "true", in any case, counts. A missing key property reads as null and so
        // gives false.
        return "true".equalsIgnoreCase(getProperty("key"));
    }

    public boolean isRowId() {
        // Same rule as isKey, read from the isrowid property.
        return "true".equalsIgnoreCase(getProperty("isrowid"));
    }
}
