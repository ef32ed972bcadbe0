/*
 * Subclasses compute a value for each row and describe its type from the same metadata context;
 * both may throw.
 */
package TordeRex;

/**
 * A computed column of a metadata result: its value for a result row and its own type description.
 */
abstract class ComputedColumn {
    public abstract Object getValue(MetadataContext metadata, MetadataRow results) throws Exception;

    public abstract ColumnTypeInfo getTypeInfo(MetadataContext metadata) throws Exception;
}
