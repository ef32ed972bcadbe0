package TordeRex;

public class SmartsheetOAuthSettings {
    /**
     * Copies connection properties into the OAuth settings. Order matters: under the
     * PersonalAccessToken scheme the later branch overrides the AccessToken copied from
     * OAuthAccessToken. Region must be GLOBAL, EU or GOV, or the URL builders throw.
     */
    public static void configureOAuth(wce context, bde settings, oqb conn) throws xce {
        nob.a(settings, conn);
        String sToken = conn.a("OAuthAccessToken");
        if (!upe.F(sToken)) {
            settings.a("AccessToken", conn.a("OAuthAccessToken"));
        }
        // The callback comes from the settings value first, then the connection's value, and
        // otherwise a fixed local address.
        String sCbUrl = settings.a("CallbackUrl");
        if (!upe.F(sCbUrl)) {
            settings.a("callback_url",
                    settings.a("CallbackUrl"));
        } else if (!upe.F(conn.a("CallbackUrl"))) {
            settings.a("callback_url",
                    conn.a("CallbackUrl"));
        } else {
            settings.a("callback_url", "http://localhost:33333");
        }

        String sClientId = conn.a("OAuthClientId");
        if (!upe.F(sClientId)) {
            settings.a("client_id",
                    conn.a("OAuthClientId"));
        }
        String cs = conn.a("OAuthClientSecret");
        if (!upe.F(cs)) {
            settings.a("client_secret",
                    conn.a("OAuthClientSecret"));
        }
        settings.a("authorize_url", buildAuthorizeUrl(context));
        settings.a("access_token_url", buildTokenUrl(context));
        settings.a("version", "2.0");
        if (upe.k(conn.a("authscheme"), "PersonalAccessToken")) {
            if (!upe.F(conn.a("PersonalAccessToken"))) {
                settings.a("AccessToken",
                        conn.a("PersonalAccessToken"));
            } else if (!upe.F(conn.a("OAuthAccessToken"))) {
                settings.a("AccessToken",
                        conn.a("OAuthAccessToken"));
            }
        }
        String preferredDateFormat = conn.a("PreferredDateFormats");
        settings.a("PreferredDateFormats", preferredDateFormat);
        String useSimpleNames = conn.a("UseSimpleColumnNames");
        settings.a("UseSimpleNames", useSimpleNames);
        // When the value copied from UseSimpleColumnNames is not read as true, the connection's
        // UseSimpleNames is used instead.
        if (upe.c(settings.a("UseSimpleNames"),
                false)) {
            // do nothing
        } else {
            settings.a("UseSimpleNames", conn.a("UseSimpleNames"));
        }
        settings.a("RowScanDepth", conn.a("RowScanDepth"));
        settings.a("TypeDetectionScheme", conn.a("TypeDetectionScheme"));
        settings.a("BaseUrl", SheetQueryBase.getRegionBaseUrl(context));
        settings.a("Tables", conn.a("Tables"));
        settings.a("Views", conn.a("Views"));
        settings.a("UseFullFilePathsAsTableNames", conn.a("UseFullFilePathsAsTableNames"));
        if (!upe.F(conn.a("connectionpoolkey"))) {
            settings.a("connectionpoolkey",
                    conn.a("connectionpoolkey"));
        }
        int intVal = conn.a("PageSize", 0);
        // PageSize is forwarded only when it is within 1..20000. A value of 0 (also the default
        // when absent), a negative value or a larger one leaves it unset.
        if (intVal > 0 && intVal <= 20000) {
            settings.a("PageSize", intVal + "");
        }
    }

    private static String buildAuthorizeUrl(wce context) throws xce {
        // Region selects the authorize endpoint. Any other value throws with code "500".
        oqb conn = (oqb) context.f("connection");
        String region = conn.a("Region");
        if (upe.k(region, "GLOBAL")) {
            return "https://app.smartsheet.com/b/authorize";
        } else if (upe.k(region, "EU")) {
            return "https://app.smartsheet.eu/b/authorize";
        } else if (upe.k(region, "GOV")) {
            return "https://app.smartsheetgov.com/b/authorize";
        } else {
            throw mte.a("500", "The region specified is not correct.");
        }
    }

    private static String buildTokenUrl(wce context) throws xce {
        oqb conn = (oqb) context.f("connection");
        String region = conn.a("Region");
        if (upe.k(region, "GLOBAL")) {
            return "https://api.smartsheet.com/2.0/token";
        } else if (upe.k(region, "EU")) {
            return "https://api.smartsheet.eu/2.0/token";
        } else if (upe.k(region, "GOV")) {
            return "https://api.smartsheetgov.com/2.0/token";
        } else {
            throw mte.a("500", "The region specified is not correct.");
        }
    }

}
