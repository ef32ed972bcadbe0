package TordeRex;

/**
 * The context metadata columns are computed in.
 */
interface MetadataContext {
    /** The size given to text and binary columns whose size is not known. */
    int getDefaultSize();
}
