/*
 * a() returns the ordinal, so the codes are 0 to 4 in listed order, and reordering the constants
 * changes them.
 */
package TordeRex;

/**
 * Kinds of values (jqd.H()): n NULL, s string, d number, b boolean, t date/time; a() is the code.
 */
final class pmd {
    enum kb {
        n, s, d, b, t;

        int a() {
            return ordinal();
        }
    }
}
