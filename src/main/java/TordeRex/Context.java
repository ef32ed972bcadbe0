package TordeRex;

/**
 * The context a handler and its delegate serve.
 */
public interface Context {
}
