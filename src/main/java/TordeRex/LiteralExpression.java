/*
 * Holds a literal's text and type code as parsed, or a variable instead. With a variable, getText
 * asks it for its value on every call, so a later change to the variable is seen.
 */
package TordeRex;

/**
 * A string, number or NULL, or a variable standing for one.
 */
public class LiteralExpression extends Expression {
    private final String text;
    private final Variable variable;
    private final int type;

    public LiteralExpression(String text, Variable variable, int type) {
        this.text = text;
        this.variable = variable;
        this.type = type;
    }

    /** The value as text (null for NULL); for a variable, the variable's value. */
    public String getText() {
        // getValue is passed null; the stored text is ignored while a variable is set.
        return variable != null ? variable.getValue(null) : text;
    }

    /** The java.sql.Types of the value as written: VARCHAR (strings, variables), INTEGER or DECIMAL, or NULL. */
    public int getType() {
        return type;
    }

    @Override
    public Variable getVariable() {
        return variable;
    }
}
