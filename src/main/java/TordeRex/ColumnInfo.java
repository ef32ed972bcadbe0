package TordeRex;

/**
 * Describes one column of a result.
 */
public class ColumnInfo {
}
