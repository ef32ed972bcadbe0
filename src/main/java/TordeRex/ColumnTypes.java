/*
 * Maps type names to java.sql.Types codes and sorts codes into numeric and date-time groups.
 */
package TordeRex;

import java.sql.Types;

/**
 * java.sql.Types codes for the type names of scripts and of ColumnTypeDetector.
 */
public class ColumnTypes {
    /** string, boolean, integer, long, double, decimal, date, datetime, time, binary; VARCHAR otherwise. */
    public static int fromDetectedType(String type) {
        // Null becomes "" and names are lower-cased, so "Integer" and "INT" both give INTEGER.
        // Null and unknown names give VARCHAR.
        switch (Util.valueOrDefault(type, "").toLowerCase()) {
            case "boolean": return Types.BOOLEAN;
            case "int": case "integer": return Types.INTEGER;
            case "long": return Types.BIGINT;
            case "double": return Types.DOUBLE;
            case "decimal": return Types.DECIMAL;
            case "date": return Types.DATE;
            case "datetime": case "timestamp": return Types.TIMESTAMP;
            case "time": return Types.TIME;
            case "binary": return Types.VARBINARY;
            default: return Types.VARCHAR;
        }
    }

    public static boolean isNumeric(int type) {
        // REAL, FLOAT, NUMERIC, TINYINT and SMALLINT also count, though fromDetectedType never
        // returns them; BOOLEAN does not count.
        return type == Types.TINYINT || type == Types.SMALLINT || type == Types.INTEGER || type == Types.BIGINT || type == Types.REAL
                || type == Types.FLOAT || type == Types.DOUBLE || type == Types.DECIMAL || type == Types.NUMERIC;
    }

    public static boolean isDateTime(int type) {
        // DATE, TIME, TIMESTAMP and TIMESTAMP_WITH_TIMEZONE only; TIME_WITH_TIMEZONE is not among
        // them.
        return type == Types.DATE || type == Types.TIME || type == Types.TIMESTAMP || type == Types.TIMESTAMP_WITH_TIMEZONE;
    }
}
