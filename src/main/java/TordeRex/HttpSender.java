/*
 * Performs one HTTP exchange from an HttpSettings. It opens a connection to the URL, sets the
 * method and headers, writes the body if there is one, and then reads the response. send decodes
 * the bytes as UTF-8, while sendBytes returns them raw. The status of that exchange stays in a
 * field for getStatus, so read it after each call.
 */
package TordeRex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import javax.net.ssl.HttpsURLConnection;

/**
 * Sends a request over HttpURLConnection (HTTPS sockets from TlsProtocolSocketFactory; the JVM's
 * https.proxyHost/https.proxyPort apply) and gives back the body of the response, error bodies too.
 */
public class HttpSender {
    /**
     * Overwritten by each exchange that gets a response; a request that fails leaves the earlier
     * value.
     */
    private int status;

    public String send(HttpSettings request, String method) throws DriverException {
        return new String(sendBytes(request, method), StandardCharsets.UTF_8);
    }

    /** The body of the response as it came (a downloaded file). */
    public byte[] sendBytes(HttpSettings request, String method) throws DriverException {
        try {
            HttpURLConnection connection = (HttpURLConnection) URI.create(request.getUrl()).toURL().openConnection();
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(new TlsProtocolSocketFactory());
            }
            connection.setRequestMethod(method);
            request.getHeaders().forEach(connection::setRequestProperty);
            if (request.getContent() != null) {
                // setDoOutput must come before getOutputStream, and the body must be written
                // before getResponseCode, which sends the request.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.getContent());
                }
            }
            this.status = connection.getResponseCode();
            // For a status of 400 or more, getInputStream would throw, so the error body is read
            // instead; when getErrorStream gives null because there is no body, an empty array is
            // returned.
            try (InputStream in = this.status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                return in == null ? new byte[0] : in.readAllBytes();
            }
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException covers a URL that URI.create rejects; both kinds of failure
            // become a DriverException with code "500".
            throw new DriverException("500", "The request to " + request.getUrl() + " failed: " + ExceptionUtil.getMessage(e));
        }
    }

    /** The HTTP status of the last response. */
    public int getStatus() {
        return this.status;
    }
}
