package TordeRex;

/**
 * Source of an int value; reading it may fail.
 */
abstract class IntSource {
}
