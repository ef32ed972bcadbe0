/*
 * Builds DriverExceptions, running MessageFormat only when arguments are given, so a message
 * without arguments keeps its quotes and braces literally.
 */
package TordeRex;

import java.text.MessageFormat;

public class ErrorFactory {
    /** The message with {0}, {1}, ... replaced by the arguments. */
    public static DriverException create(String code, String message, Object... args) {
        return new DriverException(code, args.length == 0 ? message : MessageFormat.format(message, args));
    }
}
