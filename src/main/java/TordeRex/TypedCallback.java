/*
 * Extends Callback with two methods that each take a Delegate.
 */
package TordeRex;

/**
 * A callback that is handed the delegate that serves it.
 */
public interface TypedCallback<T> extends Callback<T> {
    void bindDelegate(Delegate delegate);

    void setDelegate(Delegate delegate);
}
