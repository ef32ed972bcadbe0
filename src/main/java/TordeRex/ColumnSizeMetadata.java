package TordeRex;

import java.sql.Types;

class ColumnSizeMetadata extends ComputedColumn {
    private ColumnTypeInfo typeInfo;

    @Override
    public Object getValue(MetadataContext metadata, MetadataRow results) throws Exception {

        int dt = 12;
        int dispSize = 2000;
        int numPrecision = 0;
        ColumnNameIndex rsColIndices = new ColumnNameIndex(results.getColumnNames());

        int i = rsColIndices.indexOf("DataType", null);
        if (i > -1)
            dt = (Integer) results.getValue(i, 4);

        i = rsColIndices.indexOf("DisplaySize", null);

        if (i > -1)
            dispSize = Util.toInt((String) results.getValue(i, 12), -1);

        i = rsColIndices.indexOf("NumericPrecision", null);

        if (i > -1)
            numPrecision = Util.toInt((String) results.getValue(i, 12), -1);

        if (dispSize > -1) {
            switch (dt) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 8:
                case -5:
                case -6: {
                    return numPrecision;
                }
                case 12:
                case 91:
                case 92:
                case 93:
                case -2:
                case -3:
                case -4:
                case 2004:
                case 16:
                case 2000:
                case 1111: {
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
        // Built on first use and then cached on this instance.
        if (typeInfo == null) {
            int[] sizeInfo = TypeSizes.of(metadata.getDefaultSize(), Types.INTEGER, null, null, null, false);
            typeInfo = new ColumnTypeInfo(Types.INTEGER, sizeInfo[0], sizeInfo[1], sizeInfo[2]);
        }
        return typeInfo;
    }
}
