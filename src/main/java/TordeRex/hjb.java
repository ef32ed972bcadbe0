/*
 * Immutable triple of a parameter name, value and SQL type code, all set by the constructor.
 */
package TordeRex;

/**
 * A parameter's value as the context gives it: a() its name, b() its SQL type, d() the value, e() the
 * value as text ("<null>" for NULL).
 */
class hjb {
    private final String name;
    private final Object value;
    private final int type;

    hjb(String name, Object value, int type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    String a() {
        return name;
    }

    int b() {
        return type;
    }

    Object d() {
        return value;
    }

    String e() {
        // "<null>" keeps NULL visible in text, though a String value "<null>" prints the same.
        return value == null ? "<null>" : value.toString();
    }
}
