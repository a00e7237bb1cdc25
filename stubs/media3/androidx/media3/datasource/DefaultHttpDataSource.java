// Stand-in for androidx.media3 (not served by the registries here): HTTP settings for the player.
package androidx.media3.datasource;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultHttpDataSource {
    private DefaultHttpDataSource() {}

    public static final class Factory {
        private String userAgent = "media3";
        private int connectTimeoutMs = 8000;
        private int readTimeoutMs = 8000;

        public Factory setUserAgent(String value) { userAgent = value; return this; }
        public Factory setConnectTimeoutMs(int value) { connectTimeoutMs = value; return this; }
        public Factory setReadTimeoutMs(int value) { readTimeoutMs = value; return this; }

        /** Opens the stream through the default ProxySelector, as the system stack does. */
        public HttpURLConnection open(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            return connection;
        }
    }
}
