/*
 * The constructor ignores all four arguments, and the class keeps no state.
 */
package TordeRex;

/**
 * The type of a column, made from its java.sql.Types type, size (precision), decimal digits and radix; nothing reads them.
 */
class ColumnTypeInfo {
    ColumnTypeInfo(int type, int size, int scale, int radix) {
    }
}
