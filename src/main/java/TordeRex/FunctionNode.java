/*
 * Turns each argument of a FunctionCall into a child node that returns the argument's literal
 * text, so subclasses read their arguments through the children in call order.
 */
package TordeRex;

/**
 * The node of a function call; its literal arguments become its children. The title and scope
 * WindowFunction passes are not kept: the select list labels the column, createWindow checks the scope.
 */
public abstract class FunctionNode extends EvaluationNode {
    protected FunctionNode(FunctionCall function, String title, QueryScope scope) {
        for (Expression argument : function.getArguments()) {
            // Every argument must be a LiteralExpression; any other expression throws
            // ClassCastException here, when the node is built.
            getChildren().add(new Argument(new EvalResult(((LiteralExpression) argument).getText())));
        }
    }

    /**
     * Gives the same fixed value for every row and for summaries, and no column of its own when
     * prepared.
     */
    private static class Argument extends EvaluationNode {
        private final EvalResult value;

        Argument(EvalResult value) {
            this.value = value;
        }

        @Override
        protected ColumnInfo onPrepare(PrepareContext context) {
            return null;
        }

        @Override
        protected EvalResult onEvaluate(EvalContext context) {
            return value;
        }

        @Override
        protected EvalResult onEvaluateSummary(EvalContext context) {
            return value;
        }
    }
}
