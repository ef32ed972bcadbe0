/*
 * An expression naming a column; ColumnUtils compares this name without regard to case.
 */
package TordeRex;

public class ColumnReference extends Expression {
    private final String name;

    public ColumnReference(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
