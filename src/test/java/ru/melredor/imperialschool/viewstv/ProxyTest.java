/*
 * Tests ProxyOptions validation, the local ProxyTunnel and ProxyRouting's process-wide
 * ProxySelector. Tunnel tests run only on loopback: an echo server is the target and UpstreamProxy
 * is an HTTP or SOCKS5 upstream. CONNECT requests are written by hand so the raw replies can be
 * checked. Routing changes the JVM default selector, so direct() resets it after each test.
 */
package ru.melredor.imperialschool.viewstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

/** Proxy settings validation, the local tunnel through HTTP and SOCKS5 upstreams, and routing. */
public class ProxyTest {
    /**
     * Arguments in order: type, host, port, login, password, radio flag, external flag.
     */
    private static ProxyOptions options(ProxyOptions.Type type, String host, int port, String login, String password, boolean radio, boolean external) {
        return new ProxyOptions(type, host, port, login, password, radio, external);
    }

    /**
     * Empty host with both flags off; this restores direct routing so one test's settings never
     * leak into the next.
     */
    @After public void direct() throws IOException {
        ProxyRouting.apply(options(ProxyOptions.Type.SOCKS5, "", 0, "", "", false, false));
    }

    @Test public void optionErrorsComeInTheOrderTheUserFixesThem() {
        ProxyOptions.Type http = ProxyOptions.Type.HTTP, socks = ProxyOptions.Type.SOCKS5;
        // A blank host is not an error while neither radio nor external traffic uses the proxy.
        assertEquals("", options(socks, " ", 0, "", "", false, false).error());
        // Messages come in order: host, port, login, characters, password, length.
        assertEquals("Укажите имя сервера или IP-адрес прокси.", options(http, "a b", 80, "", "", true, false).error());
        assertEquals("Укажите порт от 1 до 65535.", options(http, "proxy.example", 65_536, "", "", true, false).error());
        assertEquals("Укажите логин прокси.", options(http, "proxy.example", 80, "", "p", true, false).error());
        // A colon in the login is refused for HTTP, where Basic auth joins login and password with
        // one. SOCKS5 accepts it.
        assertEquals("Проверьте символы в логине и пароле.", options(http, "proxy.example", 80, "a:b", "p", true, false).error());
        assertEquals("", options(socks, "::1", 1080, "a:b", "p", true, false).error());
        assertEquals("Укажите пароль SOCKS5.", options(socks, "proxy.example", 1080, "a", "", true, false).error());
        // 128 × "ж" is 256 bytes in UTF-8, which is too long for SOCKS5's one-byte length field.
        // HTTP has no such limit.
        assertEquals("Логин или пароль слишком длинный.", options(socks, "proxy.example", 1080, "a", "ж".repeat(128), true, false).error());
        assertEquals("", options(http, "proxy.example", 80, "a", "ж".repeat(128), true, false).error());
    }

    /** Answers every connection with "echo:" and the first line it receives. */
    private static ServerSocket echo() throws IOException {
        // Port 0 picks a free port, and the socket binds to loopback only.
        ServerSocket server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try {
                // Loops until the server socket is closed; accept then throws and the thread ends
                // quietly.
                while (true) try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    StringBuilder line = new StringBuilder();
                    // Stops at a newline, at end of stream (-1) or at a zero byte.
                    for (int c = in.read(); c > 0 && c != '\n'; c = in.read()) line.append((char) c);
                    socket.getOutputStream().write(("echo:" + line + "\n").getBytes(StandardCharsets.US_ASCII));
                }
            } catch (IOException closed) { }
        });
        // A daemon thread, so it never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    /**
     * Sends a CONNECT to the tunnel's local address, with an optional Basic header built from the
     * tunnel's own credentials. "hello\n" follows the headers at once as tunnelled payload, and
     * the reply is read until the socket closes.
     */
    private static String connect(ProxyTunnel tunnel, String authority, boolean credentials) throws IOException {
        java.net.InetSocketAddress address = (java.net.InetSocketAddress) tunnel.route().address();
        try (Socket socket = new Socket(address.getAddress(), address.getPort())) {
            // A hung tunnel fails the read after 5 s instead of blocking the test.
            socket.setSoTimeout(5000);
            PasswordAuthentication auth = tunnel.credentials(address.getAddress(), address.getPort());
            String header = credentials ? "Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString(
                    (auth.getUserName() + ":" + new String(auth.getPassword())).getBytes(StandardCharsets.UTF_8)) + "\r\n" : "";
            OutputStream out = socket.getOutputStream();
            out.write(("CONNECT " + authority + " HTTP/1.1\r\n" + header + "\r\nhello\n").getBytes(StandardCharsets.US_ASCII));
            InputStream in = socket.getInputStream();
            StringBuilder reply = new StringBuilder();
            for (int c = in.read(); c >= 0; c = in.read()) reply.append((char) c);
            return reply.toString();
        }
    }

    @Test public void tunnelNeedsItsOwnCredentialsAndConnectsThroughEitherUpstream() throws Exception {
        try (ServerSocket target = echo()) {
            for (boolean socks : new boolean[]{false, true}) {
                try (UpstreamProxy upstream = new UpstreamProxy(socks);
                     ProxyTunnel tunnel = new ProxyTunnel(options(socks ? ProxyOptions.Type.SOCKS5 : ProxyOptions.Type.HTTP,
                             "localhost", upstream.port(), "tv", "пароль", true, false))) {
                    String authority = "localhost:" + target.getLocalPort();
                    // Without the tunnel's credentials the client gets 407. With them, the status
                    // line is followed by the echoed payload.
                    assertTrue(connect(tunnel, authority, false).startsWith("HTTP/1.1 407"));
                    String reply = connect(tunnel, authority, true);
                    assertTrue(reply, reply.startsWith("HTTP/1.1 200") && reply.endsWith("echo:hello\n"));
                    // The upstream saw exactly one target, and the configured login in its own
                    // form: plain for SOCKS5, a Basic header for HTTP.
                    assertEquals(Collections.singletonList(authority), upstream.targets);
                    assertEquals(socks ? "tv:пароль" : "Basic " + Base64.getEncoder().encodeToString("tv:пароль".getBytes(StandardCharsets.UTF_8)),
                            upstream.logins.get(0));
                    // The tunnel hands out credentials only for its own address, not for the
                    // upstream's port.
                    assertEquals(null, tunnel.credentials(InetAddress.getLoopbackAddress(), upstream.port()));
                }
            }
        }
    }

    @Test public void tunnelAnswersBadGatewayWhenTheUpstreamIsDown() throws Exception {
        int closed;
        // Opening and closing a socket leaves a port that nothing listens on.
        try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { closed = gone.getLocalPort(); }
        try (ProxyTunnel tunnel = new ProxyTunnel(options(ProxyOptions.Type.HTTP, "localhost", closed, "", "", true, false))) {
            // An unreachable upstream gives 502. An authority without a port gives 400.
            assertTrue(connect(tunnel, "localhost:443", true).startsWith("HTTP/1.1 502"));
            assertTrue(connect(tunnel, "localhost", true).startsWith("HTTP/1.1 400"));
        }
    }

    @Test public void radioAndExternalTrafficTakeTheTunnelWhileProjectTrafficStaysDirect() throws Exception {
        // Radio traffic is enabled and external traffic is not.
        ProxyRouting.apply(options(ProxyOptions.Type.HTTP, "localhost", 3128, "", "", true, false));
        ProxySelector selector = ProxySelector.getDefault();
        // An https radio URL goes through the HTTP proxy. Project URLs and plain http stay direct.
        Proxy radio = selector.select(URI.create("https://stream.example/radio/a")).get(0);
        assertEquals(Proxy.Type.HTTP, radio.type());
        assertEquals(Proxy.NO_PROXY, selector.select(URI.create(Protocol.BASE + "manifest-v3.json")).get(0));
        assertEquals(Proxy.NO_PROXY, selector.select(URI.create("http://stream.example/")).get(0));
        // With radio off and external on, the same radio URL now goes direct.
        ProxyRouting.apply(options(ProxyOptions.Type.HTTP, "localhost", 3128, "", "", false, true));
        assertEquals(Proxy.NO_PROXY, selector.select(URI.create("https://stream.example/radio/a")).get(0));
    }
}
