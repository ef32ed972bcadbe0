/*
 * Tests by class alone: true only for hnb instances, and false for null.
 */
package TordeRex;

/**
 * a(definition): whether the definition is a parameter.
 */
final class gqc {
    static boolean a(blb definition) {
        return definition instanceof hnb;
    }
}
