package TordeRex;

/**
 * A value slot: a() reads it, b(value) writes it.
 */
class nca {
    private Object value;

    Object a() {
        return this.value;
    }

    void b(Object value) {
        this.value = value;
    }
}
