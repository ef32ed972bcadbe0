/*
 * Collects the parts of one request for HttpSender: a URL, headers kept in insertion order and an
 * optional body. The two-argument constructor adds a bearer Authorization header from the
 * AccessToken of the item or, failing that, of the settings.
 */
package TordeRex;

import java.util.LinkedHashMap;

/**
 * One HTTP request to send: URL, headers and body.
 */
public class HttpSettings {
    private String url;
    /**
     * HttpSender sets the headers in insertion order; putting a name again replaces its value but
     * keeps its first place, so setAuthorization and setContentType overwrite rather than
     * duplicate.
     */
    private final LinkedHashMap<String, String> headers = new LinkedHashMap<>();
    private byte[] content;

    public HttpSettings() {
    }

    /** A request with the bearer token of the item, or else of the connection's settings. */
    public HttpSettings(DataItem item, DataItem settings) {
        // The item's token takes precedence over the settings' token; when the chosen token is
        // empty, no Authorization header is added.
        String token = Util.valueOrDefault(item.get("AccessToken"), settings.get("AccessToken"));
        if (!Util.isEmpty(token)) {
            setAuthorization("Bearer " + token);
        }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public LinkedHashMap<String, String> getHeaders() {
        return headers;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setAuthorization(String value) {
        addHeader("Authorization", value);
    }

    public void setContentType(String value) {
        addHeader("Content-Type", value);
    }

    /** The body, or null for none. */
    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}
