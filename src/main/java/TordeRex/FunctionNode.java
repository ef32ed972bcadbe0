package TordeRex;

/**
 * The node of a function call; its literal arguments become its children. The title names the
 * item's column, and the scope is where the call stands.
 */
public abstract class FunctionNode extends EvaluationNode {
    private final String title;
    private final QueryScope scope;

    protected FunctionNode(FunctionCall function, String title, QueryScope scope) {
        this.title = title;
        this.scope = scope;
        for (Expression argument : function.getArguments()) {
            if (!(argument instanceof LiteralExpression)) {
                throw new IllegalArgumentException("Arguments of " + function.getName() + " must be values");
            }
            getChildren().add(new Argument(new EvalResult(((LiteralExpression) argument).getText())));
        }
    }

    public String getTitle() {
        return title;
    }

    public QueryScope getScope() {
        return scope;
    }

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
