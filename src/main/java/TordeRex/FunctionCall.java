/*
 * Names a function and holds its argument expressions in an ItemList that callers fill in order
 * through getArguments.
 */
package TordeRex;

public class FunctionCall extends Expression {
    private final String name;
    private final ItemList<Expression> arguments = new ItemList<>();

    public FunctionCall(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ItemList<Expression> getArguments() {
        return arguments;
    }
}
