package TordeRex;

/**
 * The context metadata columns are computed in.
 */
interface ghb {
    /** The size given to text and binary columns whose size is not known. */
    int b();
}
