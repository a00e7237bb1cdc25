/*
 * A loopback proxy that tests can put between the client and the server. A daemon thread accepts
 * connections and hands each one to its own thread, where serve() runs either a SOCKS5 handshake
 * with a username and password or an HTTP CONNECT request, records the login and the host:port
 * target, connects to the target and relays bytes both ways. The targets and logins lists are
 * written by connection threads and read by the test thread, so they are copy-on-write. close()
 * stops new connections; open tunnels run on until a side closes.
 */
package ru.melredor.imperialschool.viewstv;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A minimal upstream proxy on loopback, HTTP CONNECT or SOCKS5 with a login, that records its targets. */
final class UpstreamProxy implements AutoCloseable {
    /**
     * Port 0 picks a free port, the backlog is 8, and only loopback clients can connect.
     */
    final ServerSocket server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
    final List<String> targets = new CopyOnWriteArrayList<>();
    final List<String> logins = new CopyOnWriteArrayList<>();
    private final boolean socks;

    UpstreamProxy(boolean socks) throws IOException {
        this.socks = socks;
        // The loop ends only when accept() throws, which happens once close() has closed the
        // server socket.
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    new Thread(() -> serve(client)).start();
                }
            } catch (IOException closed) { }
        });
        // As a daemon, the accept thread does not keep the JVM alive after the tests finish.
        accept.setDaemon(true);
        accept.start();
    }

    int port() { return server.getLocalPort(); }

    private void serve(Socket client) {
        try (Socket c = client) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            DataOutputStream out = new DataOutputStream(c.getOutputStream());
            String host;
            int port;
            if (socks) {
                // SOCKS5 greeting: the version byte, then a count and that many methods, all
                // ignored; the reply 5, 2 selects username/password authentication.
                in.readUnsignedByte();
                byte[] methods = new byte[in.readUnsignedByte()];
                in.readFully(methods);
                out.write(new byte[]{5, 2});
                // Username/password subnegotiation: a version byte, then two length-prefixed
                // fields, stored as "user:password" and always accepted with 1, 0.
                in.readUnsignedByte();
                String login = new String(bytes(in), StandardCharsets.UTF_8) + ":" + new String(bytes(in), StandardCharsets.UTF_8);
                logins.add(login);
                out.write(new byte[]{1, 0});
                // The version, command and reserved bytes are skipped; only address type 3, a
                // domain name, is read, and any other type returns and closes the connection.
                in.readFully(new byte[3]);
                if (in.readUnsignedByte() != 3) return;
                host = new String(bytes(in), StandardCharsets.US_ASCII);
                port = in.readUnsignedShort();
                out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            } else {
                String request = line(in);
                // Headers are read up to the blank line; the Proxy-Authorization value follows its
                // 20-character prefix and is stored as sent, for example "Basic …".
                for (String header = line(in); !header.isEmpty(); header = line(in))
                    if (header.startsWith("Proxy-Authorization:")) logins.add(header.substring(20).trim());
                // The second word of "CONNECT host:port HTTP/1.1" is split at its last colon, so
                // "cdn.example:443" gives host cdn.example and port 443.
                String target = request.split(" ")[1];
                host = target.substring(0, target.lastIndexOf(':'));
                port = Integer.parseInt(target.substring(target.lastIndexOf(':') + 1));
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            }
            // The target is recorded before the connection attempt, so it is listed even when
            // connecting fails.
            targets.add(host + ":" + port);
            try (Socket upstream = new Socket(host, port)) {
                // Client-to-target bytes go on a new thread and target-to-client bytes on this
                // one; when the target side ends, the try-with-resources blocks close both
                // sockets.
                Thread up = new Thread(() -> pipe(in, upstream));
                up.start();
                pipe(upstream.getInputStream(), out);
            }
        } catch (IOException ignored) { }
    }

    /**
     * Reads one field prefixed by an unsigned length byte, so 0 to 255 bytes.
     */
    private static byte[] bytes(DataInputStream in) throws IOException {
        byte[] value = new byte[in.readUnsignedByte()];
        in.readFully(value);
        return value;
    }

    /**
     * Reads one byte at a time from the stream that the tunnel then keeps using, so no bytes after
     * the headers are buffered and lost; CR is dropped and end of stream throws.
     */
    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new IOException("closed");
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    private static void pipe(InputStream in, Socket socket) {
        try { pipe(in, socket.getOutputStream()); } catch (IOException ignored) { }
    }

    /**
     * Copies until read() gives end of stream, flushing each chunk so relayed bytes are not held
     * back; any I/O error just ends the copy.
     */
    private static void pipe(InputStream in, OutputStream out) {
        byte[] buffer = new byte[8192];
        try { for (int n; (n = in.read(buffer)) > 0; ) { out.write(buffer, 0, n); out.flush(); } } catch (IOException ignored) { }
    }

    /**
     * Closing the server socket ends the accept loop but leaves connections already being served
     * open.
     */
    @Override public void close() throws IOException { server.close(); }
}
