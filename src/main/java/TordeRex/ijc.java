package TordeRex;

import java.sql.Types;

/**
 * Column size, decimal digits and radix (0 when not numeric) of a java.sql.Types type.
 */
class ijc {
    static int[] a(int defaultSize, int type, Integer size, Integer precision, Integer scale, boolean unsigned) {
        int s = scale == null ? 0 : scale;
        int p;
        switch (type) {
            case Types.BIT:
            case Types.BOOLEAN:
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
                p = unsigned ? 20 : 19;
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
                return new int[] {precision == null ? 38 : precision, s, 10};
            // dates and times: their text length, with the fraction of seconds after a point
            case Types.DATE:
                return new int[] {10, 0, 0};
            case Types.TIME:
                return new int[] {s > 0 ? 9 + s : 8, s, 0};
            case Types.TIMESTAMP:
                return new int[] {s > 0 ? 20 + s : 19, s, 0};
            default:
                return new int[] {size == null ? defaultSize : size, 0, 0};
        }
        return new int[] {precision == null ? p : precision, 0, 10};
    }
}
