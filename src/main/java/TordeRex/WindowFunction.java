/*
 * Base for window functions in an expression evaluator. A static factory picks the concrete window
 * from the function name, and subclasses supply the aggregate and summarize steps. Preparing,
 * evaluating and summary evaluation each run over the child nodes in order. Both evaluation paths
 * collect the children's results into a list that is handed to the subclass.
 */
package TordeRex;

import java.util.ArrayList;
import java.util.List;

public abstract class WindowFunction extends FunctionNode {
    private FunctionCall function;

    public static EvaluationNode createWindow(FunctionCall function, QueryScope parentWindow) throws Exception {
        // Inside a condition scope, the outermost scope decides whether a window is allowed, and
        // the error names HAVING or WHERE by that scope's kind; that outermost scope is also what
        // the new window receives as its parent.
        if (parentWindow != null && parentWindow.isConditionScope()) {
            // walk up to the outermost scope
            while (parentWindow.getParent() != null) {
                parentWindow = parentWindow.getParent();
            }
            if (!parentWindow.allowsWindowFunctions()) {
                throw new Exception("Window function is not allowed in " + (parentWindow.isHavingClause() ? "HAVING clause" : "WHERE clause"));
            }
        }
        // Names match case-insensitively, and any name other than the three listed throws.
        if (Util.equalsIgnoreCase(function.getName(), "TumblingWindow")) {
            return new TumblingWindow(function, parentWindow);
        }
        if (Util.equalsIgnoreCase(function.getName(), "HoppingWindow")) {
            return new HoppingWindow(function, parentWindow);
        }
        if (Util.equalsIgnoreCase(function.getName(), "_ROW_NUMBER_")) {
            return new RowNumberWindow(function, parentWindow);
        }
        throw new Exception("Unsupported windowing function " + function.getName());
    }

    protected abstract EvalResult aggregate(List<EvalResult> list, Object obj) throws Exception;

    protected abstract EvalResult summarize(List<EvalResult> list) throws Exception;

    public FunctionCall getFunction() {
        return this.function;
    }

    protected WindowFunction(FunctionCall function, String title, QueryScope parentWindow) {
        super(function, title, parentWindow);
        this.function = function;
    }

    @Override
    protected ColumnInfo onPrepare(PrepareContext context) throws Exception {
        for (EvaluationNode wf : getChildren()) {
            wf.prepare(context);
        }
        // Returns no column metadata.
        return null;
    }

    @Override
    protected EvalResult onEvaluate(EvalContext context) throws Exception {
        List<EvalResult> s = new ArrayList<>();
        for (EvaluationNode wf : getChildren()) {
            s.add(wf.evaluate(context));
        }
        // Per-row evaluation passes null as the second argument to aggregate.
        return aggregate(s, null);
    }

    @Override
    protected EvalResult onEvaluateSummary(EvalContext context) throws Exception {
        List<EvalResult> s = new ArrayList<>();
        for (EvaluationNode wf : getChildren()) {
            s.add(wf.evaluateSummary(context));
        }
        return summarize(s);
    }
}
