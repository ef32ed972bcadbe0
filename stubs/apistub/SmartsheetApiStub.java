/*
 * Accepts loopback connections on one daemon thread each and requires the first request to be
 * CONNECT to one of HOSTS on port 443, answering 403 otherwise. It then wraps the same socket in
 * server-side TLS and loops over keep-alive HTTP/1.1 requests, passing each one to
 * SmartsheetApi.handle with its lower-cased headers and Content-Length body. The open set holds
 * every live socket so stop can close them all. After stop, a serving loop returns before handling
 * its next request.
 */
package apistub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/**
 * Stand-in for the Smartsheet REST API 2.0 (https://api.smartsheet.com/2.0/, api.smartsheet.eu,
 * api.smartsheetgov.com) and its OAuth sign-in page (app.smartsheet.*), which cannot be reached here.
 * It listens on 127.0.0.1 as an HTTPS CONNECT proxy for those six hosts only, serves TLS itself with a
 * self-signed certificate made by the JDK's keytool at start, and answers from in-memory state loaded
 * from stubs/apistub/seed.json (see SmartsheetApi). A JVM reaches it with -Dhttps.proxyHost=127.0.0.1
 * -Dhttps.proxyPort=PORT -Djavax.net.ssl.trustStore=TRUSTSTORE -Djavax.net.ssl.trustStorePassword=changeit.
 */
public class SmartsheetApiStub {
    static final Set<String> HOSTS = Set.of("api.smartsheet.com", "api.smartsheet.eu", "api.smartsheetgov.com",
            "app.smartsheet.com", "app.smartsheet.eu", "app.smartsheetgov.com");
    static final String PASSWORD = "changeit";

    private final ServerSocket server;
    private final SSLContext tls;
    private final SmartsheetApi api;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private volatile boolean stopped;

    /** args[0] port, args[1] trust store file to write; runs until killed. */
    public static void main(String[] args) throws Exception {
        Path trustStore = Path.of(args[1]).toAbsolutePath();
        SmartsheetApiStub stub = start(Integer.parseInt(args[0]), trustStore);
        System.out.println("Smartsheet API stand-in: HTTPS CONNECT proxy on 127.0.0.1:" + stub.port());
        System.out.println("trust store: " + trustStore + " (PKCS12, password " + PASSWORD + ")");
        System.out.println("certificate (PEM): " + certificate(trustStore));
        System.out.println("personal access tokens: " + stub.api.seedTokens());
        System.out.println("OAuth client: " + stub.api.client());
        Thread.currentThread().join();
    }

    /** Port 0 takes any free port. The JVM's default SSL context is left alone. */
    public static SmartsheetApiStub start(int port, Path trustStore) throws Exception {
        return new SmartsheetApiStub(port, trustStore);
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() {
        stopped = true;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Socket s : open) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private SmartsheetApiStub(int port, Path trustStore) throws Exception {
        tls = makeTls(trustStore);
        api = new SmartsheetApi(Files.readAllBytes(Path.of("stubs/apistub/seed.json")));
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::accept, "apistub-accept");
        t.setDaemon(true);
        t.start();
    }

    static Path certificate(Path trustStore) {
        return trustStore.resolveSibling(trustStore.getFileName() + ".pem");
    }

    // keytool makes the key pair; its certificate goes into the trust store and a PEM file beside it
    private static SSLContext makeTls(Path trustStore) throws Exception {
        Path dir = Files.createTempDirectory("apistub");
        Path keys = dir.resolve("keys.p12");
        Path cert = certificate(trustStore.toAbsolutePath());
        Files.createDirectories(cert.getParent());
        Files.deleteIfExists(trustStore);
        Files.deleteIfExists(cert);
        keytool("-genkeypair", "-keyalg", "RSA", "-alias", "stub", "-keystore", keys.toString(), "-storetype", "PKCS12",
                "-storepass", PASSWORD, "-dname", "CN=api.smartsheet.com", "-validity", "3650", "-ext",
                "SAN=dns:api.smartsheet.com,dns:api.smartsheet.eu,dns:api.smartsheetgov.com,dns:app.smartsheet.com,dns:app.smartsheet.eu,dns:app.smartsheetgov.com");
        keytool("-exportcert", "-rfc", "-alias", "stub", "-keystore", keys.toString(), "-storepass", PASSWORD, "-file", cert.toString());
        keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.toString(), "-keystore", trustStore.toString(),
                "-storetype", "PKCS12", "-storepass", PASSWORD);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        Files.delete(keys);
        Files.delete(dir);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), new TrustManager[0], null);
        return ctx;
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new java.util.ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> connection(s), "apistub-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    // CONNECT host:443, then TLS over the same socket and HTTP/1.1 requests with keep-alive
    private void connection(Socket s) {
        open.add(s);
        try (s) {
            InputStream raw = s.getInputStream();
            String[] req = String.valueOf(readLine(raw)).split(" ");
            for (String l = readLine(raw); l != null && !l.isEmpty(); l = readLine(raw)) {
            }
            String host = req.length > 1 && req[1].endsWith(":443") ? req[1].substring(0, req[1].length() - 4).toLowerCase() : "";
            OutputStream rawOut = s.getOutputStream();
            if (!req[0].equals("CONNECT") || !HOSTS.contains(host)) {
                rawOut.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            rawOut.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            rawOut.flush();
            SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, host, 443, true);
            ssl.setUseClientMode(false);
            open.add(ssl);
            try (ssl) {
                serve(ssl, host);
            } finally {
                open.remove(ssl);
            }
        } catch (IOException ignored) {
        } finally {
            open.remove(s);
        }
    }

    private void serve(SSLSocket ssl, String host) throws IOException {
        InputStream in = new BufferedInputStream(ssl.getInputStream());
        OutputStream out = new BufferedOutputStream(ssl.getOutputStream());
        for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
            String[] rl = line.split(" ");
            Map<String, String> h = new HashMap<>();
            for (String l = readLine(in); l != null && !l.isEmpty(); l = readLine(in)) {
                int i = l.indexOf(':');
                if (i > 0) {
                    h.put(l.substring(0, i).trim().toLowerCase(), l.substring(i + 1).trim());
                }
            }
            if (stopped) {
                return;
            }
            SmartsheetApi.Reply r = api.handle(rl[0], rl.length > 1 ? rl[1] : "/", h, body(in, h), host);
            StringBuilder head = new StringBuilder("HTTP/1.1 " + r.status() + " " + reason(r.status()) + "\r\n");
            head.append("Content-Type: ").append(r.type()).append("\r\nContent-Length: ").append(r.body().length).append("\r\n");
            if (r.location() != null) {
                head.append("Location: ").append(r.location()).append("\r\n");
            }
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(r.body());
            out.flush();
            if ("close".equalsIgnoreCase(h.get("connection"))) {
                return;
            }
        }
    }

    /**
     * Only Content-Length bodies are read, so a chunked request body counts as empty here and its
     * chunk lines are then parsed as the next request. Standard HTTP/1.1 servers decode chunked
     * bodies.
     */
    private static byte[] body(InputStream in, Map<String, String> h) throws IOException {
        return in.readNBytes(Integer.parseInt(h.getOrDefault("content-length", "0")));
    }

    // byte by byte, so nothing past the CONNECT header is taken from the TLS stream
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                return sb.length() == 0 ? null : sb.toString();
            }
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 302: return "Found";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 415: return "Unsupported Media Type";
            // Any status without its own case, 201 or 429 for instance, is still sent with its own
            // number, but with the phrase Internal Server Error.
            default: return "Internal Server Error";
        }
    }
}
