/*
 * Parses a comma-separated relationships string into EntityRelation objects, kept in the order
 * written, each with a name, a target and a cardinality.
 */
package TordeRex;

import java.util.Vector;

/**
 * A navigation from an entity to another one, read from an odata:relationships value.
 */
public class EntityRelation {

    public String name;

    public String target;

    // 0: many target rows (a collection); any other value: at most one
    public int cardinality;

    // Format: "name:target[:cardinality]" entries joined by commas, e.g. "Orders:Order:0,Owner:User"; cardinality defaults to 1
    public static Vector<EntityRelation> parse(String relationships) {
        Vector<EntityRelation> relations = new Vector<>();
        for (String entry : relationships.split(",")) {
            // Colons split the entry and the spaces around them are dropped, so "Owner : User"
            // reads as name Owner and target User.
            String[] parts = entry.trim().split("\\s*:\\s*");
            // An entry with no colon, such as the empty one after a trailing comma, is skipped;
            // parts past the third are ignored.
            if (parts.length >= 2) {
                EntityRelation relation = new EntityRelation();
                relation.name = parts[0];
                relation.target = parts[1];
                // A non-numeric third part throws NumberFormatException out of parse.
                relation.cardinality = parts.length > 2 ? Integer.parseInt(parts[2]) : 1;
                relations.add(relation);
            }
        }
        return relations;
    }
}
