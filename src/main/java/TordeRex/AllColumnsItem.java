/*
 * A ColumnItem named "*" that has neither an alias nor a value expression.
 */
package TordeRex;

/**
 * The * of SELECT *.
 */
public class AllColumnsItem extends ColumnItem {
    public AllColumnsItem() {
        super("*", null, null);
    }
}
