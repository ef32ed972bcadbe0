package TordeRex;

/**
 * Copies the connection's OAuth properties into the settings where the settings lack them, so the
 * token calls of the OAuth procedures find them there.
 */
public class nob {
    public static void a(bde settings, oqb conn) {
        for (String name : new String[] { "OAuthAccessToken", "OAuthClientId", "OAuthClientSecret" }) {
            if (Util.isEmpty(settings.a(name)) && !Util.isEmpty(conn.a(name))) {
                settings.a(name, conn.a(name));
            }
        }
    }
}
