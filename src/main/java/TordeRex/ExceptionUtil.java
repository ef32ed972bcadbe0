/*
 * Gives a non-empty text for any throwable, falling back to its class name when the message is
 * null or empty.
 */
package TordeRex;

class ExceptionUtil {
    /**
     * The exception's own message, or its type name when it has none.
     */
    public static String getMessage(Throwable ex) {
        String message = ex.getMessage();
        return message == null || message.length() == 0 ? ex.getClass().getName() : message;
    }
}
