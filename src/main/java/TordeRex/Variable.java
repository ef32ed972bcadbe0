package TordeRex;

/**
 * A value bound into a statement: a value written in INSERT, UPDATE or EXEC (no name) or an @name
 * variable (its name without the @).
 */
public class Variable {
    private final String name;
    private final String value;

    public Variable(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    /** The value, or defaultValue when it is NULL. */
    public String getValue(String defaultValue) {
        return value != null ? value : defaultValue;
    }
}
