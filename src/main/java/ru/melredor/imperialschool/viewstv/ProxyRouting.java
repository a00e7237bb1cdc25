/*
 * Routes the app's connections according to the saved proxy settings. The first time a proxy is
 * needed, it installs itself as the process-wide ProxySelector along with a default Authenticator.
 * The current Route pairs the options with a ProxyTunnel. apply() keeps the tunnel when only the
 * flags change, and closes the old one after swapping. select() sends external HTTPS through the
 * tunnel when radio is on, and openHttp() does the same for the external flag. Everything else
 * uses the selector that was the default before installation.
 */
package ru.melredor.imperialschool.viewstv;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

final class ProxyRouting extends ProxySelector {
    private static final String PROJECT_HOST = URI.create(Protocol.BASE).getHost();
    /**
     * Used in place of the tunnel when a route needs the proxy but no tunnel exists.
     */
    private static final Proxy UNAVAILABLE = new Proxy(Proxy.Type.HTTP,
            new InetSocketAddress(ProxyTunnel.LOOPBACK, 0));
    private static final ProxyRouting INSTANCE = new ProxyRouting();

    /**
     * Captured when INSTANCE is built, before setDefault(this), so it is the previous default and
     * select() does not call back into itself.
     */
    private final ProxySelector system = ProxySelector.getDefault();
    /**
     * Read by network threads without a lock; written only inside the synchronized statics.
     */
    private volatile Route route = new Route(null, null);
    private boolean installed;

    /**
     * Example: changing only radio or external keeps the existing tunnel, while changing the port
     * builds a new one. Disabled options leave no tunnel, and the old one is closed. Installation
     * is never undone.
     */
    static synchronized void apply(ProxyOptions options) throws IOException {
        ProxyRouting routing = INSTANCE;
        Route old = routing.route;
        ProxyTunnel tunnel = null;
        if (options.enabled()) {
            if (old.tunnel == null || !options.sameServer(old.options)) {
                tunnel = new ProxyTunnel(options);
            } else {
                tunnel = old.tunnel;
            }
            routing.install();
        }
        routing.route = new Route(options, tunnel);
        // The old tunnel is closed only after the new route is published, and never when it was
        // reused.
        if (old.tunnel != null && old.tunnel != tunnel) old.tunnel.close();
    }

    /**
     * Leaves the route without a tunnel, so any selected HTTPS traffic resolves to UNAVAILABLE.
     */
    static synchronized void unavailable(ProxyOptions options) {
        ProxyRouting routing = INSTANCE;
        routing.install();
        routing.route = new Route(options, null);
    }

    private void install() {
        if (installed) return;
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // Answers only proxy authentication requests, and only while a tunnel exists. The
                // tunnel supplies the credentials for the requesting site and port.
                ProxyTunnel value = route.tunnel;
                return value == null || getRequestorType() != RequestorType.PROXY
                        ? null : value.credentials(getRequestingSite(), getRequestingPort());
            }
        });
        ProxySelector.setDefault(this);
        installed = true;
    }

    @Override
    public List<Proxy> select(URI uri) {
        Route value = route;
        // Only the radio flag is checked here; the external flag is applied in openHttp.
        if (isExternalHttps(uri) && value.options != null && value.options.radio) {
            return Collections.singletonList(localProxy(value));
        }
        return systemRoutes(uri);
    }

    static HttpURLConnection openHttp(URI uri) throws IOException {
        // The project host opens without an explicit proxy. The default selector, which is this
        // class once installed, then gives it the system routes.
        if (PROJECT_HOST.equalsIgnoreCase(uri.getHost())) {
            return (HttpURLConnection) uri.toURL().openConnection();
        }
        ProxyRouting routing = INSTANCE;
        Route value = routing.route;
        // Other URIs take the tunnel when the external flag is on, or else the first system route.
        Proxy proxy = isExternalHttps(uri) && value.options != null && value.options.external
                ? localProxy(value) : routing.systemRoutes(uri).get(0);
        return (HttpURLConnection) uri.toURL().openConnection(proxy);
    }

    private static Proxy localProxy(Route value) {
        return value.tunnel == null ? UNAVAILABLE : value.tunnel.route();
    }

    private static boolean isExternalHttps(URI uri) {
        return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                && !PROJECT_HOST.equalsIgnoreCase(uri.getHost());
    }

    private List<Proxy> systemRoutes(URI uri) {
        List<Proxy> routes = system == null ? null : system.select(uri);
        return routes == null || routes.isEmpty()
                ? Collections.singletonList(Proxy.NO_PROXY) : routes;
    }

    @Override
    public void connectFailed(URI uri, SocketAddress address, IOException failure) {
        // Failures on the local proxy's own address are not reported to the previous selector; all
        // others are passed on.
        if (!localProxy(route).address().equals(address) && system != null) {
            system.connectFailed(uri, address, failure);
        }
    }

    private static final class Route {
        final ProxyOptions options;
        final ProxyTunnel tunnel;

        Route(ProxyOptions options, ProxyTunnel tunnel) {
            this.options = options;
            this.tunnel = tunnel;
        }
    }
}
