/*
 * Base of the expression nodes: getVariable answers null unless a subclass overrides it, and
 * isVariable only tests that answer.
 */
package TordeRex;

/**
 * A node of a parsed SQL expression: a column, a literal, a function call, a comparison or an
 * AND/OR. Only literals carry a variable.
 */
public abstract class Expression {
    public boolean isVariable() {
        return getVariable() != null;
    }

    public Variable getVariable() {
        return null;
    }
}
