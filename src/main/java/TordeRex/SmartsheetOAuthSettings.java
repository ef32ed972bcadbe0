/*
 * Fills a SettingsItem with the OAuth and sheet-reading settings for a Smartsheet connection. It
 * copies values from the connection properties and picks the authorize and token endpoints from
 * the Region property. Later assignments overwrite earlier ones, so the order of the steps decides
 * which property wins.
 */
package TordeRex;

public class SmartsheetOAuthSettings {
    public static void configureOAuth(ObjectLookup context, SettingsItem settings, ConnectionProperties conn) throws DriverException {
        // Runs first, so the explicit assignments below overwrite anything it copied.
        OAuthPropertyCopier.copyMissing(settings, conn);
        if (!Util.isEmpty(conn.getProperty("OAuthAccessToken"))) {
            // This access token can be replaced further down when authscheme is
            // PersonalAccessToken.
            settings.set("AccessToken", conn.getProperty("OAuthAccessToken"));
        }
        // The callback comes first from the settings' own CallbackUrl, then from the connection's
        // CallbackUrl, and otherwise from a fixed local default.
        if (!Util.isEmpty(settings.get("CallbackUrl"))) {
            settings.set("callback_url",
                    settings.get("CallbackUrl"));
        } else if (!Util.isEmpty(conn.getProperty("CallbackUrl"))) {
            settings.set("callback_url",
                    conn.getProperty("CallbackUrl"));
        } else {
            settings.set("callback_url", "http://localhost:33333");
        }

        if (!Util.isEmpty(conn.getProperty("OAuthClientId"))) {
            settings.set("client_id",
                    conn.getProperty("OAuthClientId"));
        }
        if (!Util.isEmpty(conn.getProperty("OAuthClientSecret"))) {
            settings.set("client_secret",
                    conn.getProperty("OAuthClientSecret"));
        }
        // Region must be GLOBAL, EU or GOV, ignoring case. Any other value, null included, throws
        // at this first call, before the token URL is built.
        settings.set("authorize_url", buildAuthorizeUrl(context));
        settings.set("access_token_url", buildTokenUrl(context));
        settings.set("version", "2.0");
        // Under the PersonalAccessToken scheme, PersonalAccessToken is preferred, and
        // OAuthAccessToken is used only when it is empty.
        if (Util.equalsIgnoreCase(conn.getProperty("authscheme"), "PersonalAccessToken")) {
            if (!Util.isEmpty(conn.getProperty("PersonalAccessToken"))) {
                settings.set("AccessToken",
                        conn.getProperty("PersonalAccessToken"));
            } else if (!Util.isEmpty(conn.getProperty("OAuthAccessToken"))) {
                settings.set("AccessToken",
                        conn.getProperty("OAuthAccessToken"));
            }
        }
        settings.set("PreferredDateFormats", conn.getProperty("PreferredDateFormats"));
        settings.set("UseSimpleNames", conn.getProperty("UseSimpleColumnNames"));
        // A true UseSimpleColumnNames is kept. Otherwise the UseSimpleNames property replaces it.
        if (Util.toBoolean(settings.get("UseSimpleNames"),
                false)) {
            // do nothing
        } else {
            settings.set("UseSimpleNames", conn.getProperty("UseSimpleNames"));
        }
        settings.set("RowScanDepth", conn.getProperty("RowScanDepth"));
        settings.set("TypeDetectionScheme", conn.getProperty("TypeDetectionScheme"));
        // The context must be an ExecutionContext here, or the cast throws ClassCastException.
        settings.set("BaseUrl", SheetQueryBase.getRegionBaseUrl((ExecutionContext) context));
        settings.set("Tables", conn.getProperty("Tables"));
        settings.set("Views", conn.getProperty("Views"));
        settings.set("UseFullFilePathsAsTableNames", conn.getProperty("UseFullFilePathsAsTableNames"));
        if (!Util.isEmpty(conn.getProperty("connectionpoolkey"))) {
            settings.set("connectionpoolkey",
                    conn.getProperty("connectionpoolkey"));
        }
        int pageSize = conn.getProperty("PageSize", 0);
        // Only sizes from 1 to 20000 are stored. For example, 25000 or an absent value, read as 0,
        // leaves PageSize unset.
        if (pageSize > 0 && pageSize <= 20000) {
            settings.set("PageSize", pageSize + "");
        }
    }

    /**
     * Maps the connection's Region to the matching authorize endpoint.
     */
    private static String buildAuthorizeUrl(ObjectLookup context) throws DriverException {
        ConnectionProperties conn = (ConnectionProperties) context.getObject("connection");
        String region = conn.getProperty("Region");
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

    /**
     * Uses the same region mapping as buildAuthorizeUrl, but returns the token endpoint instead.
     */
    private static String buildTokenUrl(ObjectLookup context) throws DriverException {
        ConnectionProperties conn = (ConnectionProperties) context.getObject("connection");
        String region = conn.getProperty("Region");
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
