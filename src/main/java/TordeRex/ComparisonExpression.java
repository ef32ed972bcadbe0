/*
 * An immutable comparison node. ColumnUtils reads its operator and both sides to find equality
 * bindings.
 */
package TordeRex;

public class ComparisonExpression extends Expression {
    private final Expression left;
    private final ComparisonOperator comparison;
    private final Expression right;

    public ComparisonExpression(Expression left, ComparisonOperator comparison, Expression right) {
        this.left = left;
        this.comparison = comparison;
        this.right = right;
    }

    public Expression getLeft() {
        return left;
    }

    public Expression getRight() {
        return right;
    }

    public ComparisonOperator getComparison() {
        return comparison;
    }

    /** The operator as SQL text; != is given as <>. */
    public String getOperatorText() {
        // Returns the text stored in the enum constant, so NOT_EQUAL always yields "<>".
        return comparison.text;
    }
}
