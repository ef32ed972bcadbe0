/*
 * An unchecked wrapper that keeps the checked exception as its cause and copies the cause's
 * message.
 */
package TordeRex;

/**
 * Carries an error out of code that cannot throw checked exceptions; the message is the cause's.
 */
public class DriverRuntimeException extends RuntimeException {
    public DriverRuntimeException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
