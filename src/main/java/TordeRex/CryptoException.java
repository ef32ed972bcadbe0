/*
 * A checked exception with a message and an optional cause; CryptoProvider passes null for errors
 * it raises itself.
 */
package TordeRex;

public class CryptoException extends Exception {
    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
