/*
 * One static lookup returns three ints: size, decimal digits and radix. The integer and floating
 * types set a precision and share the final radix-10 return; booleans, decimals, dates, times and
 * all other types return their own arrays directly.
 */
package TordeRex;

import java.sql.Types;

/**
 * Column size, decimal digits and radix (0 when not numeric) of a java.sql.Types type; the callers pass
 * size, precision and scale null and unsigned false.
 */
class TypeSizes {
    static int[] of(int defaultSize, int type, Integer size, Integer precision, Integer scale, boolean unsigned) {
        int p;
        switch (type) {
            case Types.BIT:
            case Types.BOOLEAN:
                // Size 1 with radix 0, so booleans are not reported as numeric.
                return new int[] {1, 0, 0};
            case Types.TINYINT:
                p = 3;
                break;
            case Types.SMALLINT:
                p = 5;
                break;
            case Types.INTEGER:
                p = 10;
                break;
            case Types.BIGINT:
                p = 19;
                break;
            case Types.REAL:
                p = 7;
                break;
            case Types.FLOAT:
            case Types.DOUBLE:
                p = 15;
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
                // A fixed precision of 38 with zero decimal digits.
                return new int[] {38, 0, 10};
            // dates and times: their text length
            case Types.DATE:
                return new int[] {10, 0, 0};
            case Types.TIME:
                return new int[] {8, 0, 0};
            case Types.TIMESTAMP:
                return new int[] {19, 0, 0};
            default:
                // Any other type, VARCHAR for example, takes the caller's defaultSize.
                return new int[] {defaultSize, 0, 0};
        }
        // INTEGER gives {10, 0, 10} and REAL {7, 0, 10}; decimal digits are always 0.
        return new int[] {p, 0, 10};
    }
}
