/*
 * A blb with no constant (null is passed to super) that carries only the lookup key.
 */
package TordeRex;

/**
 * A parameter definition: d() is the key of its value in the context (zpd.a).
 */
class hnb extends blb {
    private final String key;

    hnb(String key) {
        super(null);
        this.key = key;
    }

    String d() {
        return key;
    }
}
