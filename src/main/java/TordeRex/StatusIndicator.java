package TordeRex;

/**
 * Receives the progress of a result set.
 */
public interface StatusIndicator {
}
