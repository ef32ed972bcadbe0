/*
 * Holds a prefix and a URI as final fields. Only the package-private constructor sets them, and
 * the getters read them back.
 */
package TordeRex;

/**
 * A namespace mapping: a prefix and the URI it stands for.
 */
class Alias {
    private final String prefix;
    private final String uri;

    Alias(String prefix, String uri) {
        this.prefix = prefix;
        this.uri = uri;
    }

    public String getPrefix() {
        return this.prefix;
    }

    public String getUri() {
        return this.uri;
    }
}
