/*
 * Name-keyed string settings; set replaces the value under a name.
 */
package TordeRex;

/**
 * The settings item as SmartsheetOAuthSettings sees it: read and replace a value by name.
 */
public interface SettingsItem {
    String get(String name);

    void set(String name, String value);
}
