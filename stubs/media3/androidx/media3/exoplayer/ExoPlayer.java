// Stand-in for androidx.media3 (not served by the registries here). The player opens the media item's
// URI with HttpURLConnection on a thread of its own, so the default ProxySelector decides the route, and
// consumes the stream at a steady pace while play is requested. It reports buffering, ready once bytes
// arrive, playing while play is requested, ended when the stream ends, and an error for an HTTP or I/O
// failure. Calls and listener callbacks run on the looper given to the builder. Nothing is decoded.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ExoPlayer implements Player {
    private static final int CHUNK = 4096;
    private static final long CHUNK_MS = 25;

    private final Handler handler;
    private final DefaultHttpDataSource.Factory http;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private TrackSelectionParameters parameters = TrackSelectionParameters.getDefaults();
    private MediaItem item;
    private volatile boolean playWhenReady;
    private int state = STATE_IDLE;
    private PlaybackException error;
    private float volume = 1f;
    private Reader reader;
    private boolean released;

    private ExoPlayer(Looper looper, DefaultHttpDataSource.Factory http) {
        handler = new Handler(looper);
        this.http = http;
    }

    public static final class Builder {
        private Looper looper = Looper.myLooper();
        private DefaultMediaSourceFactory sources;

        public Builder(Context context) {}

        public Builder setLooper(Looper value) { looper = value; return this; }
        public Builder setMediaSourceFactory(DefaultMediaSourceFactory value) { sources = value; return this; }
        /**
         * The attributes and the audio-focus flag are dropped, while media3 applies them and
         * manages audio focus when asked.
         */
        public Builder setAudioAttributes(AudioAttributes attributes, boolean handleAudioFocus) { return this; }
        public Builder setReleaseTimeoutMs(long value) { return this; }

        public ExoPlayer build() {
            return new ExoPlayer(looper, sources == null ? new DefaultHttpDataSource.Factory() : sources.dataSource.http);
        }
    }

    public void addListener(Listener listener) { listeners.add(listener); }
    public TrackSelectionParameters getTrackSelectionParameters() { return parameters; }
    public void setTrackSelectionParameters(TrackSelectionParameters value) { parameters = value; }
    /**
     * The value is stored unclamped and affects no output, while media3 constrains it to 0 to 1
     * and applies it.
     */
    public void setVolume(float value) { volume = value; }
    public float getVolume() { return volume; }

    public void setMediaItem(MediaItem value) {
        stopReader();
        item = value;
        error = null;
        state = STATE_IDLE;
        changed();
    }

    public void prepare() {
        if (item == null || item.localConfiguration == null || reader != null) return;
        error = null;
        state = STATE_BUFFERING;
        reader = new Reader(item.localConfiguration.uri.toString());
        reader.start();
        changed();
    }

    public void play() { playWhenReady = true; changed(); }
    public void pause() { playWhenReady = false; changed(); }

    public void stop() {
        stopReader();
        state = STATE_IDLE;
        changed();
    }

    public void clearMediaItems() {
        stopReader();
        item = null;
        state = STATE_IDLE;
        changed();
    }

    public void release() {
        stopReader();
        released = true;
        listeners.clear();
    }

    @Override public PlaybackException getPlayerError() { return error; }
    @Override public int getPlaybackState() { return state; }
    @Override public boolean isPlaying() { return state == STATE_READY && playWhenReady && error == null; }
    @Override public boolean getPlayWhenReady() { return playWhenReady; }
    @Override public MediaItem getCurrentMediaItem() { return item; }

    private void stopReader() {
        if (reader != null) reader.interrupt();
        reader = null;
    }

    private void changed() {
        if (released) return;
        // Each change notifies listeners at once with an empty Events, where media3 batches
        // changes and flags which ones happened.
        Events events = new Events();
        for (Listener listener : listeners) listener.onEvents(this, events);
    }

    /** Reads the stream; each result is applied on the player's looper while this reader is current. */
    private final class Reader extends Thread {
        private final String url;

        Reader(String url) {
            super("media3-stand-in");
            this.url = url;
            setDaemon(true);
        }

        private void post(int next, PlaybackException failure) {
            handler.post(() -> {
                if (reader != this || released) return;
                state = next;
                error = failure;
                if (next == STATE_ENDED || failure != null) reader = null;
                changed();
            });
        }

        @Override public void run() {
            HttpURLConnection connection = null;
            try {
                connection = http.open(url);
                int status = connection.getResponseCode();
                // Any status but 200 fails here, while media3's HTTP source accepts the whole 2xx
                // range.
                if (status != 200) {
                    post(STATE_IDLE, new PlaybackException("HTTP " + status, null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS));
                    return;
                }
                byte[] buffer = new byte[CHUNK];
                boolean first = true;
                try (InputStream in = connection.getInputStream()) {
                    while (!isInterrupted()) {
                        while (!first && !playWhenReady) Thread.sleep(20);
                        if (in.read(buffer) < 0) { post(STATE_ENDED, null); return; }
                        if (first) { first = false; post(STATE_READY, null); }
                        else Thread.sleep(CHUNK_MS);
                    }
                }
            } catch (InterruptedException stopped) {
                // A newer item or stop() replaced this reader.
            } catch (IOException failure) {
                if (!isInterrupted()) post(STATE_IDLE, new PlaybackException(failure.toString(), failure, PlaybackException.ERROR_CODE_IO_UNSPECIFIED));
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
    }
}
