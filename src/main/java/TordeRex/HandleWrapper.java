/*
 * Declares no methods; implementing types such as DefaultHandleWrapper are known by type alone.
 */
package TordeRex;

public interface HandleWrapper {
}
