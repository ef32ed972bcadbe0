package TordeRex;

/**
 * A string, number or NULL, or a variable standing for one.
 */
public class LiteralExpression extends Expression {
    private final String text;
    private final Variable variable;

    public LiteralExpression(String text, Variable variable) {
        this.text = text;
        this.variable = variable;
    }

    /** The value as text (null for NULL); for a variable, the variable's value. */
    public String getText() {
        return variable != null ? variable.getValue(null) : text;
    }

    @Override
    public Variable getVariable() {
        return variable;
    }
}
