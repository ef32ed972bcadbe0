package TordeRex;

/**
 * Plain holder of a name, its display name and description; the fields are public.
 */
public class NameInfo {
    public String name;
    public String displayName;
    public String description;
}
