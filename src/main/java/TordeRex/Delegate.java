/*
 * Declares the single call a Delegate takes: setting a boolean flag.
 */
package TordeRex;

public interface Delegate {
    void setFlag(boolean flag);
}
