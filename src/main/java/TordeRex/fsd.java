/*
 * Empty marker types only: an interface a, and an enum c.a that has no constants.
 */
package TordeRex;

/**
 * Field kinds: a marks the fields of a derived table (they take their names from the metadata they
 * get), c.a is the type a field copy is made for.
 */
final class fsd {
    interface a {
    }

    static final class c {
        enum a {
        }
    }
}
