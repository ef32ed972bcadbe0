package TordeRex;

/**
 * Plain holder of a name, its display name and description; the fields are public.
 */
public class NameInfo {
    public String name;
    public String displayName;
    public String description;
    public String localName;
    public String namespace;
    public String prefix;
    // identity of the name: "uri/local" in a namespace, else the local name
    public String key;

    public NameInfo() {
    }

    public NameInfo(String localName, String uri, String namespace, String prefix) {
        this.localName = localName;
        this.namespace = namespace;
        this.prefix = prefix;
        if (Util.isEmpty(uri)) {
            this.key = localName;
        } else {
            this.key = uri.endsWith("/") ? uri + localName : uri + "/" + localName;
        }
    }

    /**
     * The path is a plain local name (any namespace) or "uri/local" as
     * ElementNode.selectPath builds it from a prefixed name.
     */
    public boolean matches(String path) {
        return path.equals(this.localName) || path.equals(this.key);
    }
}
