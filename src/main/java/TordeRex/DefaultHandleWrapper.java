/*
 * Implements HandleWrapper with a constructor that keeps nothing of the given Handle.
 */
package TordeRex;

public class DefaultHandleWrapper implements HandleWrapper {
    public DefaultHandleWrapper(Handle handle) {
    }
}
