// Stand-in for the project's server and the other HTTPS hosts that runs use: one static HTTPS file
// server on loopback port 443 over a folder, one subfolder per host name (folder/<host>/<path>).
// GET by path (the query is ignored) answers with Content-Length, a strong ETag, Last-Modified and
// If-None-Match -> 304; a missing file is 404; a file <path>.redirect holds a Location for a 302; a
// file <path>.encoding holds a Content-Encoding value sent with the bytes as they are. The
// certificate comes from the PKCS12 store named by -Dcdn.store, made by keytool at build time.
package cdn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Cdn implements AutoCloseable {
    private final HttpsServer server;
    /** Requests answered so far, for runs that want to see traffic. */
    public final AtomicInteger requests = new AtomicInteger();
    private volatile File folder;

    public Cdn(File folder) throws Exception {
        this.folder = folder;
        String store = System.getProperty("cdn.store");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { keys.load(in, "changeit".toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 32);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "cdn");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::serve);
        server.start();
    }

    /** Serves another folder from now on. */
    public void folder(File value) { folder = value; }

    private void serve(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        try (exchange) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            File file = new File(new File(folder, host), path);
            if (path.contains("..") || !"GET".equals(exchange.getRequestMethod())) { exchange.sendResponseHeaders(400, -1); return; }
            File redirect = new File(file.getPath() + ".redirect");
            if (redirect.isFile()) {
                exchange.getResponseHeaders().set("Location", read(redirect));
                exchange.sendResponseHeaders(302, -1);
                return;
            }
            if (!file.isFile()) { exchange.sendResponseHeaders(404, -1); return; }
            byte[] body = Files.readAllBytes(file.toPath());
            String etag = "\"" + hex(MessageDigest.getInstance("SHA-256").digest(body)).substring(0, 32) + "\"";
            exchange.getResponseHeaders().set("ETag", etag);
            exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                    .format(Instant.ofEpochMilli(file.lastModified()).atOffset(ZoneOffset.UTC)));
            File encoding = new File(file.getPath() + ".encoding");
            if (encoding.isFile()) exchange.getResponseHeaders().set("Content-Encoding", read(encoding));
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                exchange.sendResponseHeaders(304, -1);
                return;
            }
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        } catch (java.security.NoSuchAlgorithmException impossible) {
            throw new IOException(impossible);
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    @Override public void close() { server.stop(0); }
}
