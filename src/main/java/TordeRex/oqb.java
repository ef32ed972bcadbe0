package TordeRex;

/**
 * The connection as SmartsheetOAuthSettings sees it: its properties as text or as a number.
 */
public interface oqb {
    String a(String name);

    int a(String name, int defaultValue);
}
