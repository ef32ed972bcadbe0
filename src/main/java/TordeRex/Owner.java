package TordeRex;

/**
 * What an ElementNode belongs to.
 */
interface Owner {
}
