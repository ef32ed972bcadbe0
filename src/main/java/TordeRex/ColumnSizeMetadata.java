/*
 * Works out a column-size value for one metadata row: numeric SQL types report their numeric
 * precision, and all other types report their display size. If "DataType" is missing, the type
 * defaults to VARCHAR. A missing "DisplaySize" or "NumericPrecision" defaults to 2000 or 0. The
 * type info for the computed value is an INTEGER, built once and cached.
 */
package TordeRex;

import java.sql.Types;

class ColumnSizeMetadata extends ComputedColumn {
    private ColumnTypeInfo typeInfo;

    @Override
    public Object getValue(MetadataContext metadata, MetadataRow results) throws Exception {

        int dt = Types.VARCHAR;
        int dispSize = 2000;
        int numPrecision = 0;
        ColumnNameIndex rsColIndices = new ColumnNameIndex(results.getColumnNames());

        // ColumnNameIndex finds each column by name, and -1 means the row has no such column, so
        // the default is kept.
        int i = rsColIndices.indexOf("DataType", null);
        if (i > -1)
            dt = (Integer) results.getValue(i, Types.INTEGER);

        i = rsColIndices.indexOf("DisplaySize", null);

        // When Util.toInt returns its -1 fallback here, the method returns null further down.
        if (i > -1)
            dispSize = Util.toInt((String) results.getValue(i, Types.VARCHAR), -1);

        i = rsColIndices.indexOf("NumericPrecision", null);

        if (i > -1)
            numPrecision = Util.toInt((String) results.getValue(i, Types.VARCHAR), -1);

        // For example, DataType DECIMAL with NumericPrecision "10" returns 10. VARCHAR with
        // DisplaySize "255" returns 255.
        if (dispSize > -1) {
            switch (dt) {
                case Types.NUMERIC:
                case Types.DECIMAL:
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.FLOAT:
                case Types.DOUBLE:
                case Types.BIGINT:
                case Types.TINYINT: {
                    return numPrecision;
                }
                case Types.VARCHAR:
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                case Types.BINARY:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                case Types.BLOB:
                case Types.BOOLEAN:
                case Types.JAVA_OBJECT:
                case Types.OTHER: {
                    return dispSize;
                }
                default: {
                    return dispSize;
                }
            }
        } else
            return null;
    }


    @Override
    public ColumnTypeInfo getTypeInfo(MetadataContext metadata) throws Exception {
        // Built on the first call and reused afterwards, so the context's default size is read
        // only once per instance.
        if (typeInfo == null) {
            int[] sizeInfo = TypeSizes.of(metadata.getDefaultSize(), Types.INTEGER, null, null, null, false);
            typeInfo = new ColumnTypeInfo(Types.INTEGER, sizeInfo[0], sizeInfo[1], sizeInfo[2]);
        }
        return typeInfo;
    }
}
