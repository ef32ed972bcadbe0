/*
 * Reads a connection property either as text or as an int with a default.
 */
package TordeRex;

/**
 * The connection as SmartsheetOAuthSettings sees it: its properties as text or as a number.
 */
public interface ConnectionProperties {
    String getProperty(String name);

    int getProperty(String name, int defaultValue);
}
