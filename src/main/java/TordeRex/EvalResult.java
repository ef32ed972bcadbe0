/*
 * An immutable holder of one evaluated value, set at construction and read through getValue.
 */
package TordeRex;

/**
 * The value a node evaluates to (null for NULL).
 */
public class EvalResult {
    private final Object value;

    public EvalResult(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
