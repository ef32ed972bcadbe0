/*
 * Tests MultipleResultSet as one cursor over several DataResultSets. next and previous walk the
 * sets in order in both directions and pass over a set with no rows, and reads before the first
 * next throw DriverException. ListResultSet is a minimal in-memory DataResultSet whose cursor
 * starts before the first row and stops one step past either end.
 */
package TordeRex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MultipleResultSetTest {
    /** A cursor over a list of one-column rows. */
    static class ListResultSet implements DataResultSet {
        private final List<Object> rows;
        /**
         * -1 means before the first row and rows.size() means after the last. next and previous
         * stop at these positions, so repeated calls past an end stay there.
         */
        private int index = -1;

        ListResultSet(Object... rows) {
            this.rows = List.of(rows);
        }

        public boolean previous() {
            if (index >= 0) {
                index--;
            }
            return index >= 0;
        }

        public boolean next() {
            if (index < rows.size()) {
                index++;
            }
            return index < rows.size();
        }

        public boolean absolute(int rowIndex) {
            index = rowIndex;
            // absolute accepts any index, even one out of range, and reports whether a row is
            // there.
            return index >= 0 && index < rows.size();
        }

        public void close() {
        }

        public ColumnInfo[] getColumns() {
            return new ColumnInfo[0];
        }

        public Object getValue(int columnIndex) throws DriverException {
            if (index < 0 || index >= rows.size()) {
                // Reading off a row throws, so the outer set must be positioned on a real row
                // before calling getValue.
                throw new DriverException("ListResultSet", "No current row.");
            }
            return rows.get(index);
        }

        public Object getArrayValue(int columnIndex, int arrayIndex) {
            return null;
        }

        public int getColumnCount() {
            return 1;
        }

        public int getRowCount() {
            return rows.size();
        }

        public void setIndicator(StatusIndicator indicator) {
        }
    }

    @Test
    void readsAllSetsForwardAndBackSkippingAnEmptyOne() throws Exception {
        MultipleResultSet set = new MultipleResultSet();
        set.addResultSet(new ListResultSet("a1", "a2"));
        set.addResultSet(new ListResultSet());
        set.addResultSet(new ListResultSet("c1", "c2"));

        List<Object> forward = new ArrayList<>();
        while (set.next()) {
            forward.add(set.getValue(0));
        }
        List<Object> back = new ArrayList<>();
        // Once next has returned false the cursor is past c2, so the first previous lands on c2.
        while (set.previous()) {
            back.add(set.getValue(0));
        }
        assertEquals(List.of("a1", "a2", "c1", "c2"), forward);
        assertEquals(List.of("c2", "c1", "a2", "a1"), back);
    }

    @Test
    void refusesReadsBeforeNext() throws Exception {
        MultipleResultSet set = new MultipleResultSet();
        set.addResultSet(new ListResultSet("a1"));
        DriverException ex = assertThrows(DriverException.class, () -> set.getValue(0));
        // The message text itself is asserted, so rewording it in MultipleResultSet breaks this
        // test.
        assertTrue(ex.getMessage().contains("check for the next row"));
        assertThrows(DriverException.class, () -> set.getArrayValue(0, 0));
    }
}
