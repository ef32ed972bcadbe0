package TordeRex;

import java.sql.Types;

class ColumnSizeMetadata extends fhb {
    private njb sz;

    @Override
    public Object a(ghb metadata, dib results) throws Exception {

        int dt = 12;
        int dispSize = 2000;
        int numPrecision = 0;
        btb rsColIndices = new btb(results.k());

        int i = rsColIndices.c("DataType", null);
        if (i > -1)
            dt = (Integer) results.a(i, 4);

        i = rsColIndices.c("DisplaySize", null);

        if (i > -1)
            dispSize = Util.toInt((String) results.a(i, 12), -1);

        i = rsColIndices.c("NumericPrecision", null);

        if (i > -1)
            numPrecision = Util.toInt((String) results.a(i, 12), -1);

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
    public njb a(ghb metadata) throws Exception {
        // Built on first use and then cached on this instance.
        if (sz == null) {
            int[] sizeInfo = ijc.a(metadata.b(), Types.INTEGER, null, null, null, false);
            sz = new njb(Types.INTEGER, sizeInfo[0], sizeInfo[1], sizeInfo[2]);
        }
        return sz;
    }
}
