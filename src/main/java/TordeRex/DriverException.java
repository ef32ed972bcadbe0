/*
 * A checked exception that pairs its message with a code string fixed at construction and read
 * back through getCode.
 */
package TordeRex;

/**
 * The engine's checked error: a code (an HTTP status or a component name) and a message.
 */
public class DriverException extends Exception {
    private final String code;

    public DriverException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
