package TordeRex;

/**
 * One slot of a DigestState; the state creates every slot up front.
 */
class DigestEntry {
}
