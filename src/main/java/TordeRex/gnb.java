/*
 * Immutable pairing of a value with a java.sql.Types code. c() classifies by the type code alone,
 * while each a(default) overload converts by the Java class or text of the value. The two can
 * therefore disagree, for example a VARCHAR code holding an Integer.
 */
package TordeRex;

import java.sql.Timestamp;
import java.sql.Types;

/**
 * A constant: its value and SQL type (java.sql.Types). c() is the format the type falls in; each
 * a(default) reads the value as one kind and gives the default for NULL or a value that does not read.
 */
class gnb {
    private final Object value;
    private final int type;

    gnb(Object value, int type) {
        this.value = value;
        this.type = type;
    }

    int a() {
        return type;
    }

    Object e() {
        return value;
    }

    inb c() {
        return switch (type) {
            case Types.NULL -> inb.NULL;
            case Types.BIT, Types.BOOLEAN -> inb.BOOLEAN;
            case Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.REAL, Types.FLOAT, Types.DOUBLE,
                    Types.NUMERIC, Types.DECIMAL -> inb.NUMBER;
            case Types.DATE, Types.TIME, Types.TIMESTAMP, Types.TIME_WITH_TIMEZONE, Types.TIMESTAMP_WITH_TIMEZONE ->
                    inb.DATETIME;
            // Codes not listed, such as CHAR, VARCHAR, BLOB or OTHER, all fall under STRING.
            default -> inb.STRING;
        };
    }

    String a(String defaultValue) {
        return value == null ? defaultValue : value.toString();
    }

    // true or 1 read as true, any other text as false
    boolean a(boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        String text = a("");
        // A Boolean value is returned as it is. Otherwise "TRUE" in any case or exactly "1" gives
        // true, and anything else, including "yes" or " 1", gives false; the default is used only
        // for null.
        return value instanceof Boolean ? (Boolean) value : "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    double a(double defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            // Other values are parsed from trimmed text, so " 2.5 " gives 2.5. Double.parseDouble
            // also accepts "NaN" and "Infinity".
            return value == null ? defaultValue : Double.parseDouble(a("").trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    // text as yyyy-mm-dd or yyyy-mm-dd hh:mm:ss[.f]
    toe a(toe defaultValue) {
        // toe is tested before java.util.Date because toe is itself a Date. This way the same
        // instance is returned rather than a copy.
        if (value instanceof toe) {
            return (toe) value;
        }
        if (value instanceof java.util.Date) {
            return new toe(((java.util.Date) value).getTime());
        }
        // A null value reaches this point as "", which fails to parse and yields the default.
        String text = a("").trim();
        try {
            // Text without a space is read by Date.valueOf as a date at midnight, and text with a
            // space by Timestamp.valueOf. Any other shape throws IllegalArgumentException and
            // gives the default.
            return new toe((text.indexOf(' ') < 0 ? java.sql.Date.valueOf(text) : Timestamp.valueOf(text)).getTime());
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }
}
