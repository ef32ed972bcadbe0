package TordeRex;

/**
 * An extension a field may be given (AbstractSheetField ignores it).
 */
interface opd {
}
