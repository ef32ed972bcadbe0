/*
 * Holds one mutable Object slot, null until set is called.
 */
package TordeRex;

/**
 * A value slot: get() reads it, set(value) writes it.
 */
class ValueHolder {
    private Object value;

    Object get() {
        return this.value;
    }

    void set(Object value) {
        this.value = value;
    }
}
