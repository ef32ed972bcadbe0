/*
 * Immutable name and alias pair. d() falls back to the name only when the alias is null, and w()
 * tells the two cases apart; an empty alias still counts as having one.
 */
package TordeRex;

/**
 * The table of a field: c() its name, d() the name the query calls it by (its alias when it has one),
 * w() whether it has an alias.
 */
class vmb {
    private final String name;
    private final String alias;

    vmb(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    String c() {
        return name;
    }

    String d() {
        return alias != null ? alias : name;
    }

    boolean w() {
        return alias != null;
    }
}
