// Stand-in for androidx.media3 (not served by the registries here): a media id and the URI to open.
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    public final String mediaId;
    public final LocalConfiguration localConfiguration;

    private MediaItem(String mediaId, Uri uri) {
        this.mediaId = mediaId;
        localConfiguration = uri == null ? null : new LocalConfiguration(uri);
    }

    public static final class LocalConfiguration {
        public final Uri uri;

        LocalConfiguration(Uri uri) { this.uri = uri; }
    }

    public static final class Builder {
        private String mediaId = "";
        private Uri uri;

        /**
         * A null id is stored here, unlike media3, which throws NullPointerException.
         */
        public Builder setMediaId(String value) { mediaId = value; return this; }
        public Builder setUri(String value) { uri = value == null ? null : Uri.parse(value); return this; }
        public MediaItem build() { return new MediaItem(mediaId, uri); }
    }
}
