package TordeRex;

/**
 * Table-of-contents data of a report a field may be given (AbstractSheetField keeps none).
 */
interface rpd {
}
