/*
 * A plain holder: text and column are open fields filled after construction, and kind starts as
 * UNKNOWN.
 */
package TordeRex;

/**
 * One side of a comparison as RestHelper resolves it: a column (text is its name) or a value.
 */
public class OperandValue {
    public String text;
    public ColumnInfo column;
    RestHelper.OperandKind kind = RestHelper.OperandKind.UNKNOWN;

    public RestHelper.OperandKind getKind() {
        return kind;
    }
}
