/*
 * Reads the URL and headers from the wrapped request on every call instead of copying them, so
 * later changes to that request show through. The body is set through setFile or the inherited
 * setContent, and close() clears it.
 */
package TordeRex;

import java.util.LinkedHashMap;

/**
 * The body of an upload, the bytes given or a file read from a file:// path, sent with the URL and
 * headers of the request it wraps (set on that request before or after this is made).
 */
public class UploadRequest extends HttpSettings {
    private final HttpSettings request;

    public UploadRequest(HttpSettings request) {
        this.request = request;
    }

    @Override
    public String getUrl() {
        return this.request.getUrl();
    }

    @Override
    public LinkedHashMap<String, String> getHeaders() {
        return this.request.getHeaders();
    }

    public void setFile(String url) throws DriverException {
        String path = url.startsWith("file://") ? url.substring("file://".length()) : url;
        setContent(Util.readFile(path));
    }

    /** Lets go of the body. */
    public void close() {
        setContent(null);
    }
}
