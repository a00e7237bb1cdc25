/*
 * Runs a loopback-only HTTP CONNECT proxy that forwards each tunnel through the upstream HTTP or
 * SOCKS5 proxy described by ProxyOptions. A background accept loop hands each client to serve.
 * serve checks the CONNECT line and a per-instance Basic credential, opens the upstream hop,
 * answers 200, then pumps bytes both ways on two pool threads. Callers pass route() to their HTTP
 * stack and answer authentication challenges with credentials(). Open sockets sit in a set guarded
 * by the instance lock, so close() can tear everything down, and the closed flag stops new work
 * after that.
 */
package ru.melredor.imperialschool.viewstv;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

final class ProxyTunnel implements Closeable {
    static final String LOOPBACK = "127.0.0.1";
    private static final String LOCAL_USER = "imperial-tv";
    private static final int MAX_HEADER = 16 * 1024;
    private static final int HANDSHAKE_MS = 5_000;
    private static final int UPSTREAM_IDLE_MS = 30_000;

    private final ProxyOptions options;
    private final ServerSocket server;
    private final String token = UUID.randomUUID().toString();
    /**
     * The exact header value a client must send, built from the fixed user name and the random
     * per-instance token.
     */
    private final String localAuthorization = basic(LOCAL_USER, token);
    /**
     * Caps concurrent tunnels at 12; accept takes a permit and serve's finally returns it.
     */
    private final Semaphore slots = new Semaphore(12);
    /**
     * Holds both client and upstream sockets; guarded by this, like closed.
     */
    private final Set<Socket> active = new HashSet<>();
    private final ExecutorService workers = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "imperial-tv-proxy");
        thread.setDaemon(true);
        return thread;
    });
    private boolean closed;

    ProxyTunnel(ProxyOptions options) throws IOException {
        this.options = options;
        server = new ServerSocket(0, 12, InetAddress.getByName(LOOPBACK));
        workers.execute(this::accept);
    }

    Proxy route() {
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(LOOPBACK, server.getLocalPort()));
    }

    PasswordAuthentication credentials(InetAddress address, int port) {
        // Any other endpoint gets null, so the token is only handed out for this listener.
        if (address == null || !LOOPBACK.equals(address.getHostAddress()) || port != server.getLocalPort()) {
            return null;
        }
        return new PasswordAuthentication(LOCAL_USER, token.toCharArray());
    }

    private void accept() {
        try {
            while (!server.isClosed()) {
                Socket client = server.accept();
                // tryAcquire does not block, so a client arriving while all 12 slots are busy is
                // dropped rather than queued.
                if (!slots.tryAcquire()) {
                    close(client);
                    continue;
                }
                // Checking closed and registering under the same lock as close() means each socket
                // is either closed by close() or never registered.
                synchronized (this) {
                    if (closed) { close(client); return; }
                    active.add(client);
                    workers.execute(() -> serve(client));
                }
            }
        } catch (IOException ignored) {
            // Any accept failure, including the one caused by close() closing the server socket,
            // ends the loop; close() is then a no-op because closed is already set.
            close();
        }
    }

    private void serve(Socket client) {
        try (Socket upstream = new Socket()) {
            // A 5 s read timeout during the handshake stops a silent client from holding a slot.
            client.setSoTimeout(HANDSHAKE_MS);
            BufferedInputStream reader = new BufferedInputStream(client.getInputStream());
            OutputStream writer = client.getOutputStream();
            String[] request = null;
            // Two rounds: the first request may carry no credentials, and the 407 invites the
            // client to resend CONNECT on the same connection; a second failure closes it.
            for (int attempt = 0; attempt < 2; attempt++) {
                // A limit of -1 keeps empty fields, so "CONNECT example.org:443 HTTP/1.1" yields
                // exactly 3 parts, while doubled or trailing spaces yield more and are rejected.
                request = line(reader).split(" ", -1);
                String headers = headers(reader, true);
                if (request.length != 3 || !"CONNECT".equals(request[0])) {
                    reply(writer, "405 Method Not Allowed", "Connection: close\r\n");
                    return;
                }
                // Constant-time comparison of the expected value with the extracted header; a
                // missing header compares as an empty string.
                boolean accepted = MessageDigest.isEqual(
                        localAuthorization.getBytes(StandardCharsets.US_ASCII),
                        headers.getBytes(StandardCharsets.US_ASCII));
                if (accepted) break;
                reply(writer, "407 Proxy Authentication Required", "Proxy-Authenticate: Basic realm=\"Imperial TV\"\r\n"
                        + (attempt == 1 ? "Connection: close\r\n" : ""));
                if (attempt == 1) return;
            }

            URI target = URI.create("https://" + request[1]);
            String host = target.getHost();
            int port = target.getPort();
            // Also rejects any authority that differs from the string ProxyOptions.authority
            // builds from the parsed host and port.
            if (host == null || port < 1 || port > 65_535 || !request[1].equals(ProxyOptions.authority(host, port))) {
                reply(writer, "400 Bad Request", "Connection: close\r\n");
                return;
            }

            BufferedInputStream proxyReader;
            try {
                // The upstream socket is registered before connecting, so close() can abort a
                // pending connect.
                synchronized (this) {
                    if (closed) return;
                    active.add(upstream);
                }
                upstream.connect(new InetSocketAddress(options.host, options.port), HANDSHAKE_MS);
                upstream.setSoTimeout(HANDSHAKE_MS);
                proxyReader = new BufferedInputStream(upstream.getInputStream());
                OutputStream proxyWriter = upstream.getOutputStream();
                if (options.type == ProxyOptions.Type.HTTP) openHttp(proxyReader, proxyWriter, request[1]);
                else openSocks(proxyReader, proxyWriter, host, port);
            } catch (IOException e) {
                reply(writer, "502 Bad Gateway", "Connection: close\r\n");
                return;
            }

            reply(writer, "200 Connection Established", "");
            // Once the tunnel is up, client reads never time out; instead, 30 s without upstream
            // data ends the download copy and with it the tunnel.
            client.setSoTimeout(0);
            upstream.setSoTimeout(UPSTREAM_IDLE_MS);
            synchronized (this) {
                if (closed) return;
                // The same buffered reader is reused, so bytes the client sent right after its
                // headers are not lost.
                workers.execute(() -> upload(reader, upstream));
            }
            // Download runs on this thread. When it ends, try-with-resources closes upstream,
            // which also stops upload.
            copy(proxyReader, writer);
        } catch (IOException | IllegalArgumentException ignored) {
            // Malformed requests and shutdown only end this connection.
        } finally {
            close(client);
            synchronized (this) {
                active.remove(client);
                // By now try-with-resources has closed upstream, so removeIf drops it along with
                // any other closed entries.
                active.removeIf(Socket::isClosed);
            }
            slots.release();
        }
    }

    private void openHttp(InputStream reader, OutputStream writer, String authority) throws IOException {
        write(writer, "CONNECT " + authority + " HTTP/1.1\r\nHost: " + authority + "\r\n"
                + (options.login.isEmpty() ? "" : "Proxy-Authorization: " + basic(options.login, options.password) + "\r\n")
                + "\r\n");
        String status = line(reader);
        // The response headers are read and discarded, leaving proxyReader positioned at the first
        // tunnel byte.
        headers(reader, false);
        // Accepts any 2xx from HTTP/1.0 or 1.1, e.g. "HTTP/1.1 200 Connection established".
        if (!status.matches("HTTP/1\\.[01] 2[0-9]{2}( .*)?")) {
            throw new IOException("HTTP proxy rejected CONNECT");
        }
    }

    private void openSocks(InputStream in, OutputStream raw, String host, int port) throws IOException {
        DataInputStream reader = new DataInputStream(in);
        DataOutputStream writer = new DataOutputStream(raw);
        // The SOCKS5 greeting offers one method: 0 for no authentication, 2 for username/password.
        byte method = (byte) (options.login.isEmpty() ? 0 : 2);
        writer.write(new byte[] { 5, 1, method });
        writer.flush();
        // The server must choose exactly the offered method.
        if (reader.readUnsignedByte() != 5 || reader.readUnsignedByte() != (method & 255)) {
            throw new IOException("SOCKS5 method rejected");
        }
        if (method == 2) {
            // Sub-negotiation version 1 with length-prefixed login and password; a reply status of
            // 0 means success.
            writer.writeByte(1);
            field(writer, options.login.getBytes(StandardCharsets.UTF_8));
            field(writer, options.password.getBytes(StandardCharsets.UTF_8));
            writer.flush();
            if (reader.readUnsignedByte() != 1 || reader.readUnsignedByte() != 0) {
                throw new IOException("SOCKS5 login rejected");
            }
        }

        // Version 5, CONNECT command, reserved zero.
        writer.write(new byte[] { 5, 1, 0 });
        // A colon marks an IPv6 literal, which is sent as 16 raw bytes. Other hosts, including
        // IPv4 literals, go as a length-prefixed name (type 3) for the proxy to resolve.
        if (host.indexOf(':') >= 0) {
            byte[] address = InetAddress.getByName(host).getAddress();
            if (address.length != 16) throw new IOException("Invalid IPv6 destination");
            writer.writeByte(4);
            writer.write(address);
        } else {
            writer.writeByte(3);
            field(writer, host.getBytes(StandardCharsets.US_ASCII));
        }
        writer.writeShort(port);
        writer.flush();
        // The reply must be version 5, status 0 and reserved 0.
        if (reader.readUnsignedByte() != 5 || reader.readUnsignedByte() != 0 || reader.readUnsignedByte() != 0) {
            throw new IOException("SOCKS5 connection rejected");
        }
        // The bound address is read and discarded: 4 bytes for IPv4, 16 for IPv6, or a
        // length-prefixed name, each followed by 2 port bytes.
        int type = reader.readUnsignedByte();
        int address = type == 1 ? 4
                : type == 4 ? 16
                : type == 3 ? reader.readUnsignedByte() : -1;
        if (address < 0) throw new IOException("Invalid SOCKS5 response");
        reader.readFully(new byte[address + 2]);
    }

    private static void field(DataOutputStream writer, byte[] data) throws IOException {
        // The one-byte length prefix limits fields to 1 to 255 bytes, so an empty password is
        // rejected too.
        if (data.length == 0 || data.length > 255) throw new IOException("Invalid SOCKS5 field");
        writer.writeByte(data.length);
        writer.write(data);
    }

    private static String basic(String login, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(OutputStream writer, String status, String headers) throws IOException {
        write(writer, "HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: 0\r\n\r\n");
    }

    private static void write(OutputStream writer, String value) throws IOException {
        writer.write(value.getBytes(StandardCharsets.US_ASCII));
        writer.flush();
    }

    /**
     * Reads one byte at a time so nothing past the line is consumed. Lines must end in CRLF; a
     * bare LF, end of stream or 16 KiB without a newline throws.
     */
    private static String line(InputStream reader) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        while (true) {
            int value = reader.read();
            if (value == -1 || output.size() >= MAX_HEADER) throw new IOException("Invalid proxy header");
            if (value == '\n') break;
            output.write(value);
        }
        byte[] value = output.toByteArray();
        if (value.length == 0 || value[value.length - 1] != '\r') throw new IOException("Invalid proxy header");
        return new String(value, 0, value.length - 1, StandardCharsets.US_ASCII);
    }

    /**
     * Returns the Proxy-Authorization value only when required is set, and a later duplicate
     * overwrites an earlier one. Header lines plus their CRLFs may total at most 16 KiB.
     */
    private static String headers(InputStream reader, boolean required) throws IOException {
        int size = 0;
        String authorization = "";
        while (true) {
            String line = line(reader);
            if (line.isEmpty()) return authorization;
            size += line.length() + 2;
            if (size > MAX_HEADER) throw new IOException("Proxy header too large");
            if (required && line.regionMatches(true, 0, "Proxy-Authorization:", 0, 20)) {
                authorization = line.substring(20).trim();
            }
        }
    }

    private static void upload(InputStream reader, Socket upstream) {
        try {
            copy(reader, upstream.getOutputStream());
            // On client EOF, only upstream output is shut down, so the response can still flow
            // back.
            upstream.shutdownOutput();
        } catch (IOException ignored) {
            // On error, closing upstream also ends the download copy in serve.
            close(upstream);
        }
    }

    private static void copy(InputStream reader, OutputStream writer) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        for (int length; (length = reader.read(buffer)) != -1; ) writer.write(buffer, 0, length);
    }

    private static void close(Closeable resource) {
        try {
            resource.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        close(server);
        for (Socket socket : active) close(socket);
        active.clear();
        workers.shutdown();
    }
}
