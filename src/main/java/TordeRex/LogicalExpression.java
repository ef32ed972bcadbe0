/*
 * An immutable AND/OR node over two conditions; QueryRunner.matches evaluates both sides and joins
 * them by the operator.
 */
package TordeRex;

public class LogicalExpression extends Expression {
    private final Expression left;
    private final LogicalOperator operator;
    private final Expression right;

    public LogicalExpression(Expression left, LogicalOperator operator, Expression right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Expression getLeft() {
        return left;
    }

    public Expression getRight() {
        return right;
    }

    public LogicalOperator getOperator() {
        return operator;
    }
}
