/*
 * Codes 0 to 4 for the type argument of setTyped; any other number makes setTyped write the value
 * as a string.
 */
package TordeRex;

/**
 * The JSON type JsonBuilder.setTyped writes a value as. Plain int constants, because callers
 * (SheetQueryBase.toCellType) hand them around as int.
 */
public final class JsonValueType {

    public static final int STRING = 0;
    public static final int NUMBER = 1;
    public static final int BOOLEAN = 2;
    public static final int DATETIME = 3;
    public static final int ARRAY = 4;
}
