/*
 * Carries out the three OAuth steps that OperationExecutor maps by name. authorizationUrl only
 * builds a URL from the input and sends nothing. accessToken and refreshToken differ only in grant
 * type and proof; both go through grant, which posts to the token URL and writes the returned
 * token fields as one output row. The input must already hold the OAuth settings, which
 * OperationExecutor.execute adds before any operation runs.
 */
package TordeRex;

import com.fasterxml.jackson.databind.JsonNode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;

/**
 * The OAuth procedures, over what SmartsheetOAuthSettings put on the input (authorize_url,
 * access_token_url, client_id, client_secret, callback_url). The token grants send no secret: the
 * client proves itself with hash, the SHA-256 hex of "secret|code" (or "secret|refresh token").
 */
class OAuthOperations {

    /** The region's authorize page with the client id, scope, state and callback. */
    static void authorizationUrl(ExecutionContext context) throws DriverException {
        DataItem input = context.getInput();
        ArrayList<NameValuePair> query = new ArrayList<>();
        query.add(new NameValuePair("response_type", "code"));
        query.add(new NameValuePair("client_id", input.get("client_id")));
        query.add(new NameValuePair("scope", input.get("Scope")));
        // State is sent only when it has a value, while scope and redirect_uri are added even when
        // empty.
        if (!Util.isEmpty(input.get("State"))) {
            query.add(new NameValuePair("state", input.get("State")));
        }
        query.add(new NameValuePair("redirect_uri", input.get("callback_url")));
        context.addOutput("URL", input.get("authorize_url") + RestHelper.buildQueryString(query, false));
        context.writeOutput();
    }

    /** The code the authorize page gave the callback (Verifier) for an access token. */
    static void accessToken(ExecutionContext context) throws DriverException {
        grant(context, "authorization_code", "code", context.getInput().get("Verifier"));
    }

    static void refreshToken(ExecutionContext context) throws DriverException {
        grant(context, "refresh_token", "refresh_token", context.getInput().get("OAuthRefreshToken"));
    }

    private static void grant(ExecutionContext context, String type, String name, String proof) throws DriverException {
        // The request is built on a copy, so url, requesttype and AccessToken change only for this
        // call and the context's input keeps its values.
        DataItem request = Util.copyItem(context.getInput());
        ArrayList<NameValuePair> query = new ArrayList<>();
        query.add(new NameValuePair("grant_type", type));
        query.add(new NameValuePair(name, proof));
        query.add(new NameValuePair("client_id", request.get("client_id")));
        // For secret "s" and code "c", the text "s|c" is hashed as UTF-8 and sent as 64 lowercase
        // hex digits.
        query.add(new NameValuePair("hash", sha256(request.get("client_secret") + "|" + proof)));
        request.set("url", request.get("access_token_url") + RestHelper.buildQueryString(query, false));
        request.set("requesttype", "POST");
        request.set("AccessToken", null);
        JsonNode token = RequestProcessor.send(request);
        // path gives a missing node for an absent field and its text is empty, so a reply without
        // refresh_token outputs an empty value rather than failing.
        context.addOutput("OAuthAccessToken", token.path("access_token").asText());
        context.addOutput("OAuthRefreshToken", token.path("refresh_token").asText());
        context.addOutput("ExpiresIn", token.path("expires_in").asText());
        context.writeOutput();
    }

    private static String sha256(String text) throws DriverException {
        try {
            // Every Java platform provides SHA-256, so the 500 below is not expected in practice.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new DriverException("500", e.getMessage());
        }
    }
}
