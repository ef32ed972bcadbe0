/*
 * Numbers rows for RowNumberWindow from the size and hop arguments, each read through argument.
 */
package TordeRex;

import java.util.List;

/**
 * HoppingWindow(size, hop): windows of size rows, one starting every hop rows (window k at row
 * (k - 1) * hop + 1); a row gets the number of the latest window that holds it, NULL when a hop
 * longer than size leaves it in none.
 */
public class HoppingWindow extends RowNumberWindow {

    public HoppingWindow(FunctionCall function, QueryScope parentWindow) {
        super(function, parentWindow);
    }

    @Override
    protected Integer number(List<EvalResult> args, int row) throws Exception {
        int size = argument(args, 0);
        int hop = argument(args, 1);
        // With size 3 and hop 2, row 4 gives 3 % 2 = 1 < 3, so it is in window 3 / 2 + 1 = 2. With
        // size 2 and hop 3, row 3 gives 2 % 3 = 2, which is not below 2, so the answer is NULL. A
        // hop of 0 throws ArithmeticException.
        return (row - 1) % hop < size ? (row - 1) / hop + 1 : null;
    }
}
