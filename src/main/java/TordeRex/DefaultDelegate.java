/*
 * Implements Delegate; neither construction nor setFlag keeps any state.
 */
package TordeRex;

/**
 * A delegate for one context; nothing reads the context or the flag.
 */
public class DefaultDelegate implements Delegate {
    public DefaultDelegate(Context context) {
    }

    @Override
    public void setFlag(boolean flag) {
    }
}
