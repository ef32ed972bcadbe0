package TordeRex;

/**
 * A handle that a HandleWrapper wraps.
 */
public interface Handle {
}
