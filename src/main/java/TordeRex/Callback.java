package TordeRex;

/**
 * A callback on a context of type T.
 */
public interface Callback<T> {
}
