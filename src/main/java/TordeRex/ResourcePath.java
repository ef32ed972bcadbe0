/*
 * Holds the name of a set of rows kept by the connection and derives the target table name by
 * dropping a trailing #TEMP.
 */
package TordeRex;

/**
 * Names a set of rows kept by the connection, such as the t#TEMP of a batch.
 */
public class ResourcePath {
    private final String resource;

    public ResourcePath(String resource) {
        this.resource = resource;
    }

    public String getResource() {
        return this.resource;
    }

    /** The table the rows are meant for: the resource without its #TEMP. */
    public String getTableName() {
        // The match ignores case and is anchored at the end: t#temp gives t, while a#TEMPb stays
        // unchanged.
        return this.resource.replaceAll("(?i)#TEMP$", "");
    }
}
