/*
 * Chains several DataResultSet objects so that callers read them as one cursor. addResultSet
 * appends sets in order. next walks the set at currentIndex and, when it runs out, moves
 * currentIndex forward to each later set until one yields a row; previous walks backward the same
 * way. rowIndex tracks the position across the chain and gates getValue and getArrayValue. Reads
 * and column queries delegate to the set at currentIndex, and close closes every added set.
 */
package TordeRex;

import java.util.Vector;

/**
 * Helps to iterate through multiple result sets
*/
public class MultipleResultSet implements DataResultSet {
    /**
     * Sets in the order they are walked; addResultSet admits only non-null sets.
     */
    private Vector<DataResultSet> resultSets = new Vector<DataResultSet>();
    /**
     * -1 means no row has been reached yet; getValue and getArrayValue refuse to read while it
     * stays -1.
     */
    private int rowIndex = -1;
    /**
     * Position of the set that reads delegate to; it starts at 0 even when no set has been added.
     */
    private int currentIndex = 0;

    public void addResultSet(DataResultSet newResultSet) throws DriverException {
        if (newResultSet == null) {
            // Rejecting null lets every element of resultSets be called without a check.
            throw new DriverException("MultipleResultSet", "The result set can be null");
        }

        this.resultSets.add(newResultSet);
    }

    private DataResultSet nextResultSet() {
        if (this.currentIndex + 1 < this.resultSets.size()) {
            // Returns the set after the current one and moves currentIndex onto it; e.g. with 3
            // sets and currentIndex 0, this returns set 1 and leaves currentIndex at 1. At the
            // last set it returns null and currentIndex is unchanged.
            return this.resultSets.get(this.currentIndex++ + 1);
        }

        return null;
    }

    private DataResultSet previousResultSet() {
        if (this.currentIndex - 1 >= 0) {
            // Mirror of nextResultSet: from currentIndex 2 this returns set 1 and sets
            // currentIndex to 1; at index 0 it returns null.
            return this.resultSets.get(this.currentIndex-- - 1);
        }

        return null;
    }

    @Override
    public boolean previous() throws DriverException {
        try {
            boolean result = this.resultSets.get(this.currentIndex).previous();
            if (!result) {
                DataResultSet previousResultSet = null;
                // Each call moves currentIndex back, so the loop stops on the first earlier set
                // that has a row, or leaves currentIndex at 0.
                while((previousResultSet = previousResultSet()) != null) {
                    result = previousResultSet.previous();
                    if (result) {
                        break;
                    }
                }
            }

            if (result) {
                // Only a successful move backward lowers rowIndex.
                this.rowIndex--;
            }

            return result;
        }
        catch (Exception ex) {
            throw new DriverException("MultipleResultSet", ExceptionUtil.getMessage(ex));
        }
    }

    @Override
    public boolean next() throws DriverException {
        try {
            // The size check makes an empty chain return false instead of indexing position 0.
            boolean result = this.resultSets.size() > 0 && this.resultSets.get(this.currentIndex).next();
            if (!result){
                DataResultSet nextResultSet = null;
                // Each nextResultSet call advances currentIndex, so sets with no rows are skipped;
                // if none has a row, currentIndex ends on the last set.
                while((nextResultSet = nextResultSet()) != null) {
                    result = nextResultSet.next();
                    if (result) {
                        break;
                    }
                }
            }

            // Once any row has been read, rowIndex keeps counting up even on a false return, so it
            // never drops back to -1 and reads stay allowed past the end; before the first row, a
            // false return leaves it at -1.
            if (result || this.rowIndex >= 0) {
                this.rowIndex++;
            }

            return result;
        }
        catch (Exception ex)
        {
            throw new DriverException("MultipleResultSet", ExceptionUtil.getMessage(ex));
        }
    }

    @Override
    public boolean absolute(int rowIndex) throws DriverException {
        try {
            // Only the set at currentIndex is positioned, and rowIndex is taken as given, so the
            // index is relative to that set rather than to the whole chain.
            boolean result = this.resultSets.get(this.currentIndex).absolute(rowIndex);
            if (result) {
                this.rowIndex = rowIndex;
            }
            return result;
        }
        catch (Exception ex) {
            throw new DriverException("WrapperResultSet", ExceptionUtil.getMessage(ex));
        }
    }

    @Override
    public void close() throws DriverException {
        try {
            // Sets are closed in order; an exception from one stops the loop and is rewrapped.
            for (DataResultSet result : this.resultSets) {
                result.close();
            }
        }
        catch (Exception ex) {
            throw new DriverException("WrapperResultSet", ExceptionUtil.getMessage(ex));
        }
    }

    @Override
    public ColumnInfo[] getColumns() throws DriverException {
        try {
            // An empty chain reports no columns instead of indexing position 0.
            if (this.resultSets.size() <= 0) {
                return new ColumnInfo[0];
            }

            return this.resultSets.get(this.currentIndex).getColumns();
        }
        catch (Exception ex) {
            throw new DriverException("WrapperResultSet", ExceptionUtil.getMessage(ex));
        }
    }

    @Override
    public Object getValue(int columnIndex) throws DriverException {
        if (this.rowIndex == -1) {
            throw new DriverException("WrapperResultSet", Localizer.translate("You must iterate through the result set and check for the next row before reading from it."));
        }

        try {
            // Reads from whichever set next or previous last settled on.
            return this.resultSets.get(this.currentIndex).getValue(columnIndex);
        }
        catch (Exception ex) {
            throw new DriverException("WrapperResultSet", ExceptionUtil.getMessage(ex));
        }
    }

    @Override
    public Object getArrayValue(int columnIndex, int arrayIndex) throws Exception {
        if (this.rowIndex == -1) {
            throw new DriverException("WrapperResultSet", Localizer.translate("You must iterate through the result set and check for the next row before reading from it."));
        }

        try {
            return this.resultSets.get(this.currentIndex).getArrayValue(columnIndex, arrayIndex);
        }
        catch (Exception ex) {
            throw new DriverException("WrapperResultSet", ExceptionUtil.getMessage(ex));
        }
    }

    @Override
    public int getColumnCount() {
        return this.resultSets.isEmpty() ? 0 : this.resultSets.get(this.currentIndex).getColumnCount();
    }

    @Override
    public int getRowCount() throws Exception {
        return this.resultSets.get(this.currentIndex).getRowCount();
    }

    @Override
    public void setIndicator(StatusIndicator indicator) {

    }
}
