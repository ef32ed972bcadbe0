/*
 * Compares the z() items: both null gives true, exactly one null gives false, and otherwise
 * x.z().a(y.z(), context) decides.
 */
package TordeRex;

/**
 * a(x, y, context): whether two items already found alike also belong to equivalent items (or both to
 * none).
 */
final class nmd {
    static boolean a(spd x, spd y, zpd context) throws Exception {
        return x.z() == null ? y.z() == null : y.z() != null && x.z().a(y.z(), context);
    }
}
