/*
 * Defines the three steps of select-item nodes. The public prepare, evaluate and evaluateSummary
 * each call straight through to the matching protected hook, so subclasses implement only the
 * hooks.
 */
package TordeRex;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of an evaluated select item: prepare, evaluate (once per row) and evaluateSummary (over all
 * rows so far) run the on* steps of the node; its children are its arguments.
 */
public abstract class EvaluationNode {
    /**
     * Returned as is, not copied: subclasses such as FunctionNode fill it through getChildren, in
     * argument order.
     */
    private final List<EvaluationNode> children = new ArrayList<>();

    public List<EvaluationNode> getChildren() {
        return children;
    }

    public ColumnInfo prepare(PrepareContext context) throws Exception {
        return onPrepare(context);
    }

    public EvalResult evaluate(EvalContext context) throws Exception {
        return onEvaluate(context);
    }

    public EvalResult evaluateSummary(EvalContext context) throws Exception {
        return onEvaluateSummary(context);
    }

    protected abstract ColumnInfo onPrepare(PrepareContext context) throws Exception;

    protected abstract EvalResult onEvaluate(EvalContext context) throws Exception;

    protected abstract EvalResult onEvaluateSummary(EvalContext context) throws Exception;
}
