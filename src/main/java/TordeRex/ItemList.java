package TordeRex;

import java.util.ArrayList;

/**
 * An ordered list of statement parts (columns, values, definitions).
 */
public class ItemList<T> extends ArrayList<T> {
}
