package TordeRex;

/**
 * The settings item as SmartsheetOAuthSettings sees it: read and replace a value by name.
 */
public interface bde {
    String a(String name);

    void a(String name, String value);
}
