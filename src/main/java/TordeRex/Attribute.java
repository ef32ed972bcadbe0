/*
 * Holds the three parts of an attribute in final fields. Only the package-private constructor sets
 * them, and nothing here checks or combines them.
 */
package TordeRex;

/**
 * An attribute of an ElementNode: prefix ("" for none), name and value.
 */
class Attribute {
    private final String prefix;
    private final String name;
    private final String value;

    Attribute(String prefix, String name, String value) {
        this.prefix = prefix;
        this.name = name;
        this.value = value;
    }

    public String getPrefix() {
        return this.prefix;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }
}
