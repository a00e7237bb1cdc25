/*
 * Decides whether the active network may be used and opens HTTP connections through the system
 * proxy selector. allowed reads the active network's capabilities, and openHttp picks the first
 * proxy for a URL.
 */
package ru.melredor.imperialschool.viewstv;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

/** Platform network policy: allowed connection types and system proxy selection. */
final class NetworkPolicy {
    /**
     * Requires a network with internet capability; unless the mode is "any", it must also use
     * Wi-Fi and not cellular transport.
     */
    static boolean allowed(Context context, String wifiMode) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && ("any".equals(wifiMode) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
    }

    /**
     * Asks the default proxy selector about this URL and turns selector errors into an
     * IOException.
     */
    static HttpURLConnection openHttp(URL url) throws IOException {
        ProxySelector selector = ProxySelector.getDefault();
        List<Proxy> proxies;
        try {
            proxies = selector == null ? Collections.<Proxy>emptyList() : selector.select(url.toURI());
        } catch (URISyntaxException | IllegalArgumentException | SecurityException error) {
            throw new IOException("Не удалось применить системные настройки прокси", error);
        }
        // Only the first proxy is used; an empty list or a first DIRECT entry opens a plain
        // connection.
        if (proxies != null && !proxies.isEmpty() && proxies.get(0).type() != Proxy.Type.DIRECT)
            return (HttpURLConnection) url.openConnection(proxies.get(0));
        return (HttpURLConnection) url.openConnection();
    }
}
