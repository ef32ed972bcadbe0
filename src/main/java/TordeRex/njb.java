package TordeRex;

/**
 * The type of a column: its java.sql.Types type, size (precision), decimal digits and radix.
 */
class njb {
    final int type;
    final int size;
    final int scale;
    final int radix;

    njb(int type, int size, int scale, int radix) {
        this.type = type;
        this.size = size;
        this.scale = scale;
        this.radix = radix;
    }
}
