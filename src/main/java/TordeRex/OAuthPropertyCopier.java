/*
 * For each of the three names, an empty settings value is filled from the connection when the
 * connection has one; values already in the settings are never overwritten.
 */
package TordeRex;

/**
 * Copies the connection's OAuth properties into the settings where the settings lack them, so the
 * token calls of the OAuth procedures find them there.
 */
public class OAuthPropertyCopier {
    public static void copyMissing(SettingsItem settings, ConnectionProperties conn) {
        for (String name : new String[] { "OAuthAccessToken", "OAuthClientId", "OAuthClientSecret" }) {
            if (Util.isEmpty(settings.get(name)) && !Util.isEmpty(conn.getProperty(name))) {
                settings.set(name, conn.getProperty(name));
            }
        }
    }
}
