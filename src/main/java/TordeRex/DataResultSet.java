/*
 * A cursor interface. next, previous and absolute move the cursor, and getValue and getArrayValue
 * read columns of the current row by index. Movement, reads and close may throw.
 */
package TordeRex;

/**
 * A cursor over rows: before the first row, on a row, or after the last.
 */
public interface DataResultSet {
    boolean previous() throws DriverException;

    boolean next() throws DriverException;

    boolean absolute(int rowIndex) throws DriverException;

    void close() throws DriverException;

    ColumnInfo[] getColumns() throws DriverException;

    Object getValue(int columnIndex) throws DriverException;

    Object getArrayValue(int columnIndex, int arrayIndex) throws Exception;

    int getColumnCount();

    int getRowCount() throws Exception;

    void setIndicator(StatusIndicator indicator);
}
