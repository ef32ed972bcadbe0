/*
 * Wraps one bound value fixed at construction. A null value is read as SQL NULL, and getValue
 * substitutes the caller's default for it.
 */
package TordeRex;

/**
 * A value bound into a statement: a value written in INSERT, UPDATE or EXEC or the value of an @name
 * variable.
 */
public class Variable {
    private final String value;

    public Variable(String value) {
        this.value = value;
    }

    /** The value, or defaultValue when it is NULL. */
    public String getValue(String defaultValue) {
        return value != null ? value : defaultValue;
    }
}
