/*
 * Plays an audio stream URL through one ExoPlayer that lives on a dedicated HandlerThread, handing
 * out a Session per open call as the ScenePlayback. Every engine call is posted to the worker
 * handler, and player events go only to the current session whose id matches the playing media
 * item's mediaId, so a replaced stream's events are dropped. Sessions turn player state into
 * PREPARED, STARTED, BUFFERING, COMPLETED and FAILED events, posted to the main handler and
 * delivered only while the session is open. destroy releases the engine and quits the thread.
 */
package ru.melredor.imperialschool.viewstv;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

final class RadioPlayback {
    private static final String TAG = "ImperialTvRadio";
    private final Context context;
    private final Handler main;
    private final ScenePlayback.Listener listener;
    /**
     * Created lazily by the first open; a null worker means open was never called, which destroy
     * checks.
     */
    private HandlerThread thread;
    private Handler worker;
    /**
     * Built on the worker thread on first use and reused by every later session; only touched from
     * posted worker tasks.
     */
    private ExoPlayer engine;
    /**
     * Session the engine currently serves; written only on the worker thread and compared by
     * identity in commands, close and the event listener.
     */
    private Session current;
    /**
     * Counter for session ids, so the first session is "1", the next "2"; the id doubles as the
     * media item's mediaId.
     */
    private long sequence;

    RadioPlayback(@NonNull Context context, @NonNull Handler main, @NonNull ScenePlayback.Listener listener) {
        this.context = context;
        this.main = main;
        this.listener = listener;
    }

    ScenePlayback open(@NonNull String url) {
        if (worker == null) {
            thread = new HandlerThread("imperial-tv-radio");
            thread.start();
            worker = new Handler(thread.getLooper());
        }
        Session session = new Session(Long.toString(++sequence));
        worker.post(() -> {
            // A session closed before this task ran never becomes current, so it cannot displace a
            // newer stream.
            if (session.closed) return;
            try {
                if (engine == null) createEngine();
                current = session;
                // Preparing paused and muted only buffers the stream; sound starts when play runs
                // and the caller raises the volume.
                engine.pause();
                engine.setVolume(0f);
                engine.setMediaItem(new MediaItem.Builder().setMediaId(session.id).setUri(url).build());
                engine.prepare();
            } catch (RuntimeException | LinkageError error) {
                session.fail(error);
            }
        });
        return session;
    }

    private void createEngine() {
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent("ImperialSchoolViewsTV/" + BuildInfo.VERSION)
                .setConnectTimeoutMs(8000)
                .setReadTimeoutMs(10000);
        // Using the worker looper makes the player's methods and listener callbacks belong to the
        // worker thread, which is why every access is posted there; the false argument leaves
        // audio focus unhandled by the player.
        engine = new ExoPlayer.Builder(context)
                .setLooper(worker.getLooper())
                .setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(context, http)))
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                        .build(), false)
                .setReleaseTimeoutMs(1000)
                .build();
        // Video and text tracks are disabled so a stream carrying them still selects audio only.
        engine.setTrackSelectionParameters(engine.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .build());
        engine.addListener(new Player.Listener() {
            @Override
            public void onEvents(@NonNull Player player, @NonNull Player.Events events) {
                Session session = current;
                MediaItem item = player.getCurrentMediaItem();
                // Events for an item from an earlier session, or with no current session, are
                // ignored.
                if (session == null || item == null || !session.id.equals(item.mediaId)) return;
                session.report(player);
            }
        });
    }

    /**
     * Posted so it runs after any queued open or command; the engine is nulled even if release
     * throws.
     */
    void destroy() {
        if (worker == null) return;
        worker.post(() -> {
            current = null;
            try {
                if (engine != null) engine.release();
            } catch (RuntimeException | LinkageError error) {
                Log.w(TAG, "Could not release radio player", error);
            } finally {
                engine = null;
                thread.quitSafely();
            }
        });
    }

    /**
     * One opened stream; apart from the volatile closed flag, which close sets on the caller's
     * thread, its state is read and written on the worker thread.
     */
    private final class Session implements ScenePlayback {
        final String id;
        volatile boolean closed;
        /**
         * Set once COMPLETED or FAILED is emitted; afterwards reports, commands and further
         * failures are ignored.
         */
        boolean terminal;
        boolean prepared;
        boolean playing;
        long operation;
        /**
         * Operation id for which STARTED was last emitted; e.g. play(5) emits STARTED 5, then
         * play(6) while still playing gives playing true but 5 != 6, so STARTED 6 is emitted.
         */
        long reportedOperation;
        int lastState = Player.STATE_IDLE;

        Session(@NonNull String id) { this.id = id; }

        void report(@NonNull Player player) {
            if (closed || terminal) return;
            // Errors are checked before state, so a failed player emits FAILED rather than ENDED
            // or READY events.
            if (player.getPlayerError() != null) {
                fail(player.getPlayerError());
                return;
            }
            int state = player.getPlaybackState();
            if (state == Player.STATE_ENDED) {
                terminal = true;
                emit(ScenePlayback.Event.COMPLETED, 0);
                return;
            }
            if (state == Player.STATE_READY && !prepared) {
                prepared = true;
                emit(ScenePlayback.Event.PREPARED, 0);
            }
            boolean nowPlaying = player.isPlaying();
            if (nowPlaying && (!playing || reportedOperation != operation)) {
                reportedOperation = operation;
                emit(ScenePlayback.Event.STARTED, operation);
            }
            // Emitted only on the transition into buffering after preparation with play requested,
            // so the initial load never counts as buffering.
            if (state == Player.STATE_BUFFERING && lastState != state && prepared
                    && player.getPlayWhenReady()) emit(ScenePlayback.Event.BUFFERING, operation);
            playing = nowPlaying;
            lastState = state;
        }

        @Override public void play(long operationId) {
            command(() -> {
                operation = operationId;
                engine.setVolume(0f);
                engine.play();
                // Reports right away instead of only waiting for the listener's next event batch.
                report(engine);
            });
        }

        @Override public void pause() { command(() -> { engine.pause(); report(engine); }); }
        @Override public void volume(float volume) { command(() -> engine.setVolume(volume)); }
        @Override public int position() { return 0; }

        /**
         * The flag is set at once on the calling thread so queued commands and not yet delivered
         * events stop; the engine is stopped only if this session is still current, so closing an
         * old session leaves a newer stream playing.
         */
        @Override public void close() {
            if (closed) return;
            closed = true;
            worker.post(() -> {
                if (current != this) return;
                current = null;
                try {
                    engine.pause();
                    engine.stop();
                    engine.clearMediaItems();
                } catch (RuntimeException | LinkageError error) {
                    Log.w(TAG, "Could not stop radio source", error);
                }
            });
        }

        private void command(@NonNull Runnable action) {
            worker.post(() -> {
                // Dropped when the session is closed, finished or superseded by a newer open;
                // runtime failures from the engine become a FAILED event.
                if (closed || terminal || current != this) return;
                try {
                    action.run();
                } catch (RuntimeException | LinkageError error) {
                    fail(error);
                }
            });
        }

        void fail(@NonNull Throwable error) {
            if (closed || terminal) return;
            terminal = true;
            Log.w(TAG, "Radio playback failed", error);
            emit(ScenePlayback.Event.FAILED, 0);
        }

        private void emit(@NonNull ScenePlayback.Event event, long operationId) {
            main.post(() -> {
                // Closed is rechecked on the main thread because close may happen between posting
                // and delivery.
                if (!closed) listener.event(this, event, operationId);
            });
        }
    }
}
