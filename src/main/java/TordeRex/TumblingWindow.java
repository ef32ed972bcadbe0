/*
 * Gives RowNumberWindow a block number for each row, computed from the row and the first argument.
 */
package TordeRex;

import java.util.List;

/**
 * TumblingWindow(n): numbers consecutive blocks of n rows from 1.
 */
public class TumblingWindow extends RowNumberWindow {

    public TumblingWindow(FunctionCall function, QueryScope parentWindow) {
        super(function, parentWindow);
    }

    @Override
    protected Integer number(List<EvalResult> args, int row) throws Exception {
        // Integer division: with n = 3, rows 1 to 3 give 1 and rows 4 to 6 give 2; an n of 0
        // divides by zero.
        return (row - 1) / argument(args, 0) + 1;
    }
}
