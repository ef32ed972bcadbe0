/*
 * An ArrayList of jqd values. d(index) is a plain get, so an out-of-range index throws.
 */
package TordeRex;

import java.util.ArrayList;

/**
 * A row: its values by column index.
 */
class cqd extends ArrayList<jqd> {
    jqd d(int index) {
        return get(index);
    }
}
