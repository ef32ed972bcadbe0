/*
 * A cursor over a list of rows that starts before the first row. next, previous and absolute clamp
 * the index to the range -1 to the row count, so moving past either end leaves the cursor just
 * outside the rows. Values come from the current row by column name.
 */
package TordeRex;

import java.util.List;

/**
 * One page of rows as a cursor; a column's value is the row's value of the column's name.
 */
public class PageResultSet implements DataResultSet {
    private final ColumnInfo[] columns;
    private final List<DataItem> rows;
    private int index = -1;

    public PageResultSet(ColumnInfo[] columns, List<DataItem> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    @Override
    public boolean previous() {
        this.index = Math.max(this.index - 1, -1);
        return this.index >= 0;
    }

    @Override
    public boolean next() {
        // With two rows, next from index 1 moves to 2 and returns false, and further calls stay at
        // 2.
        this.index = Math.min(this.index + 1, this.rows.size());
        return this.index < this.rows.size();
    }

    /** rowIndex counts from 1. */
    @Override
    public boolean absolute(int rowIndex) {
        // With three rows, absolute(0) puts the cursor before the first row and absolute(5) after
        // the last, both returning false.
        this.index = Math.max(-1, Math.min(rowIndex - 1, this.rows.size()));
        return this.index >= 0 && this.index < this.rows.size();
    }

    @Override
    public void close() {
    }

    @Override
    public ColumnInfo[] getColumns() {
        return this.columns;
    }

    @Override
    public Object getValue(int columnIndex) throws DriverException {
        return getArrayValue(columnIndex, 0);
    }

    /** The value at arrayIndex among the values of the column. */
    @Override
    public String getArrayValue(int columnIndex, int arrayIndex) throws DriverException {
        // Reading while the cursor is outside the rows throws IndexOutOfBoundsException from the
        // list.
        return this.rows.get(this.index).getValue(this.columns[columnIndex].getName(), arrayIndex);
    }

    @Override
    public int getColumnCount() {
        return this.columns.length;
    }

    @Override
    public int getRowCount() {
        return this.rows.size();
    }

    @Override
    public void setIndicator(StatusIndicator indicator) {
    }
}
