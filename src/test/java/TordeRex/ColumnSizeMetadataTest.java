/*
 * Checks how ColumnSizeMetadata reads DisplaySize from a metadata row: padded text is trimmed and
 * read as a number, while "-1" or text that is not a number gives null.
 */
package TordeRex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Types;
import org.junit.jupiter.api.Test;

class ColumnSizeMetadataTest {
    private static final String[] NAMES = {"ColumnName", "DataType", "DisplaySize", "NumericPrecision"};

    private static Object size(int dataType, String displaySize, String precision) throws Exception {
        // The row pairs NAMES with values by position, so the data type and the two size texts
        // line up with DataType, DisplaySize and NumericPrecision.
        MetadataRow row = new MetadataRow(NAMES, new Object[] {"c", dataType, displaySize, precision});
        return new ColumnSizeMetadata().getValue(() -> 2000, row);
    }

    @Test
    void sizesAreTrimmedAndUnreadableOnesGiveNull() throws Exception {
        assertEquals(19, size(Types.TIMESTAMP, " 19 ", null));
        assertNull(size(Types.VARCHAR, "-1", "0"));
        assertNull(size(Types.INTEGER, "n/a", "10"));
    }
}
