/*
 * Holds one gnb constant fixed at construction. hnb passes null, so b() can return null.
 */
package TordeRex;

/**
 * The definition of a definition-backed field; b() is its constant.
 */
class blb {
    private final gnb value;

    blb(gnb value) {
        this.value = value;
    }

    gnb b() {
        return value;
    }
}
