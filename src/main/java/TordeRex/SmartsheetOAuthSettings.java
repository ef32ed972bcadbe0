package TordeRex;

public class SmartsheetOAuthSettings {
    /**
     * Copies connection properties into the OAuth settings. Order matters: under the
     * PersonalAccessToken scheme the later branch overrides the AccessToken copied from
     * OAuthAccessToken. Region must be GLOBAL, EU or GOV, or the URL builders throw.
     */
    public static void configureOAuth(wce context, bde settings, oqb conn) throws DriverException {
        nob.a(settings, conn);
        String sToken = conn.a("OAuthAccessToken");
        if (!Util.isEmpty(sToken)) {
            settings.a("AccessToken", conn.a("OAuthAccessToken"));
        }
        // The callback comes from the settings value first, then the connection's value, and
        // otherwise a fixed local address.
        String sCbUrl = settings.a("CallbackUrl");
        if (!Util.isEmpty(sCbUrl)) {
            settings.a("callback_url",
                    settings.a("CallbackUrl"));
        } else if (!Util.isEmpty(conn.a("CallbackUrl"))) {
            settings.a("callback_url",
                    conn.a("CallbackUrl"));
        } else {
            settings.a("callback_url", "http://localhost:33333");
        }

        String sClientId = conn.a("OAuthClientId");
        if (!Util.isEmpty(sClientId)) {
            settings.a("client_id",
                    conn.a("OAuthClientId"));
        }
        String cs = conn.a("OAuthClientSecret");
        if (!Util.isEmpty(cs)) {
            settings.a("client_secret",
                    conn.a("OAuthClientSecret"));
        }
        settings.a("authorize_url", buildAuthorizeUrl(context));
        settings.a("access_token_url", buildTokenUrl(context));
        settings.a("version", "2.0");
        if (Util.equalsIgnoreCase(conn.a("authscheme"), "PersonalAccessToken")) {
            if (!Util.isEmpty(conn.a("PersonalAccessToken"))) {
                settings.a("AccessToken",
                        conn.a("PersonalAccessToken"));
            } else if (!Util.isEmpty(conn.a("OAuthAccessToken"))) {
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
        if (Util.toBoolean(settings.a("UseSimpleNames"),
                false)) {
            // do nothing
        } else {
            settings.a("UseSimpleNames", conn.a("UseSimpleNames"));
        }
        settings.a("RowScanDepth", conn.a("RowScanDepth"));
        settings.a("TypeDetectionScheme", conn.a("TypeDetectionScheme"));
        settings.a("BaseUrl", SheetQueryBase.getRegionBaseUrl((ExecutionContext) context));
        settings.a("Tables", conn.a("Tables"));
        settings.a("Views", conn.a("Views"));
        settings.a("UseFullFilePathsAsTableNames", conn.a("UseFullFilePathsAsTableNames"));
        if (!Util.isEmpty(conn.a("connectionpoolkey"))) {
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

    private static String buildAuthorizeUrl(wce context) throws DriverException {
        // Region selects the authorize endpoint. Any other value throws with code "500".
        oqb conn = (oqb) context.f("connection");
        String region = conn.a("Region");
        if (Util.equalsIgnoreCase(region, "GLOBAL")) {
            return "https://app.smartsheet.com/b/authorize";
        } else if (Util.equalsIgnoreCase(region, "EU")) {
            return "https://app.smartsheet.eu/b/authorize";
        } else if (Util.equalsIgnoreCase(region, "GOV")) {
            return "https://app.smartsheetgov.com/b/authorize";
        } else {
            throw ErrorFactory.create("500", "The region specified is not correct.");
        }
    }

    private static String buildTokenUrl(wce context) throws DriverException {
        oqb conn = (oqb) context.f("connection");
        String region = conn.a("Region");
        if (Util.equalsIgnoreCase(region, "GLOBAL")) {
            return "https://api.smartsheet.com/2.0/token";
        } else if (Util.equalsIgnoreCase(region, "EU")) {
            return "https://api.smartsheet.eu/2.0/token";
        } else if (Util.equalsIgnoreCase(region, "GOV")) {
            return "https://api.smartsheetgov.com/2.0/token";
        } else {
            throw ErrorFactory.create("500", "The region specified is not correct.");
        }
    }

}
