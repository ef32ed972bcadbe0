/*
 * Public mutable fields with no constructor logic, filled by callers after creation.
 */
package TordeRex;

/**
 * A column of CREATE TABLE or ALTER TABLE: dataType is the bare type name (VARCHAR(50) gives
 * VARCHAR), null in DROP COLUMN.
 */
public class ColumnDefinition {
    public String name;
    public String dataType;
    public boolean primaryKey;
}
