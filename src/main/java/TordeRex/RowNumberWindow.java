/*
 * Counts evaluated rows in a per-instance counter and passes each count through the overridable
 * number hook, so a subclass only changes how a row's position becomes its window number.
 * aggregate advances the counter on every row, and summarize reports the latest count without
 * advancing it.
 */
package TordeRex;

import java.util.List;

/**
 * _ROW_NUMBER_(): numbers the rows from 1, one row per evaluate. The other windows extend it and turn
 * the row's number into their window's number.
 */
public class RowNumberWindow extends WindowFunction {
    /**
     * Rows evaluated so far by this instance; 0 means none yet, which summarize turns into NULL.
     */
    private int rows;

    public RowNumberWindow(FunctionCall function, QueryScope parentWindow) {
        super(function, function.getName(), parentWindow);
    }

    @Override
    protected EvalResult aggregate(List<EvalResult> list, Object obj) throws Exception {
        // The pre-increment makes the first row 1, and the third call yields number(list, 3).
        return new EvalResult(number(list, ++rows));
    }

    /** The number of the last row counted; NULL before any row. */
    @Override
    protected EvalResult summarize(List<EvalResult> list) throws Exception {
        return new EvalResult(rows == 0 ? null : number(list, rows));
    }

    /** The number of the row-th row (from 1), or null when no window holds it. */
    protected Integer number(List<EvalResult> args, int row) throws Exception {
        return row;
    }

    /** Argument i (from 0) as a whole number. */
    protected int argument(List<EvalResult> args, int i) throws Exception {
        // The value's string form is trimmed before parsing, so " 4 " gives 4; a non-numeric value
        // throws NumberFormatException.
        return Integer.parseInt(String.valueOf(args.get(i).getValue()).trim());
    }
}
