/*
 * Plays one chiptune track through a MediaPlayer on a private HandlerThread, with no more than
 * three instances connected at once across the process. connect() takes a slot, starts the worker
 * thread and queues asynchronous preparation. play, pause and volume are then queued on that
 * worker as commands, so all player calls stay on one thread. Events go back through the main
 * handler and are dropped once closed. close() frees the player, chip source, thread and slot on
 * the worker, and position() reads a value the worker samples once a second.
 */
package ru.melredor.imperialschool.viewstv;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.function.Consumer;

final class AudioPlayback implements ScenePlayback {

    private static final String TAG = "ImperialTvAudio";
    /**
     * Shared by all instances: connect takes a permit and the release task queued by close returns
     * it, so a fourth concurrent connect gets false.
     */
    private static final Semaphore SLOTS = new Semaphore(3);

    private final ScenePlayback.Listener listener;
    private final Handler main;
    private HandlerThread thread;
    private Handler worker;
    /**
     * Volatile because close sets it on the caller's thread while worker and main-thread lambdas
     * read it.
     */
    private volatile boolean closed;
    private MediaPlayer player;
    private ChipSource chip;
    /**
     * Holds the requested start offset until the first sample, then is written by the worker and
     * read from any thread through position().
     */
    private volatile int position;
    private boolean playing;
    /**
     * Re-posts itself every 1000 ms, and stops once closed or paused, or when getCurrentPosition
     * throws IllegalStateException.
     */
    private final Runnable samplePosition = new Runnable() {
        @Override
        public void run() {
            if (closed || !playing) {
                return;
            }
            try {
                position = player.getCurrentPosition();
            } catch (IllegalStateException e) {
                return;
            }
            worker.postDelayed(this, 1000);
        }
    };

    AudioPlayback(Handler main, ScenePlayback.Listener listener) {
        this.main = main;
        this.listener = listener;
    }

    /**
     * Returns false with no side effects when no slot is free; otherwise it returns true at once,
     * and preparation finishes later on the worker, reported as PREPARED or FAILED.
     */
    boolean connect(MusicPacks.Track track, int startMs, AudioAttributes attributes) {
        if (!SLOTS.tryAcquire()) {
            return false;
        }
        position = startMs;
        thread = new HandlerThread("imperial-tv-audio");
        thread.start();
        worker = new Handler(thread.getLooper());
        worker.post(() -> {
            // close can run while this task is running, so closed is rechecked between the costly
            // steps to stop early.
            if (closed) return;
            try {
                player = new MediaPlayer();
                player.setAudioAttributes(attributes);
                player.setOnPreparedListener(mediaPlayer -> {
                    if (closed) return;
                    try {
                        // Seeks only to an offset at least one second before the end, e.g. with
                        // duration 60000 a start of 59500 is ignored and playback begins at zero.
                        if (position > 0 && position < mediaPlayer.getDuration() - 1000) {
                            mediaPlayer.seekTo(position);
                        }
                        emit(ScenePlayback.Event.PREPARED);
                    } catch (RuntimeException | LinkageError exception) {
                        failed(exception);
                    }
                });
                // A finished track is no longer playing, so a later play() starts it again.
                player.setOnCompletionListener(mediaPlayer -> { playing = false; emit(ScenePlayback.Event.COMPLETED); });
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                player.setOnErrorListener((mediaPlayer, what, extra) -> {
                    Log.w(TAG, "MediaPlayer error " + what + "/" + extra);
                    emit(ScenePlayback.Event.FAILED);
                    return true;
                });
                if (closed) return;
                chip = new ChipSource(track.data, track.snes());
                player.setDataSource(chip);
                if (closed) return;
                // Prepared muted, and play() mutes again; audible gain comes only from volume().
                player.setVolume(0f, 0f);
                player.prepareAsync();
            } catch (IOException | RuntimeException | LinkageError exception) {
                failed(exception);
            }
        });
        return true;
    }

    @Override public void play(long generation) {
        // Repeated calls do not restart the player: when already playing, only STARTED with the
        // new generation is sent again.
        command(media -> {
            if (!playing) {
                media.setVolume(0f, 0f);
                media.start();
                playing = true;
                worker.post(samplePosition);
            }
            emit(ScenePlayback.Event.STARTED, generation);
        });
    }

    @Override public void pause() {
        command(media -> {
            if (!playing) return;
            media.pause();
            playing = false;
            worker.removeCallbacks(samplePosition);
        });
    }

    @Override public void volume(float gain) {
        command(media -> media.setVolume(gain, gain));
    }

    @Override public int position() {
        return position;
    }

    /**
     * Runs on the worker and is skipped silently when closed or before the player exists; a thrown
     * error becomes a FAILED event.
     */
    private void command(Consumer<MediaPlayer> consumer) {
        worker.post(() -> {
            if (closed) return;
            MediaPlayer media = player;
            if (media == null) return;
            try {
                consumer.accept(media);
            } catch (RuntimeException | LinkageError exception) {
                failed(exception);
            }
        });
    }

    private void failed(Throwable exception) {
        Log.w(TAG, "Audio playback failed", exception);
        emit(ScenePlayback.Event.FAILED);
    }

    private void emit(ScenePlayback.Event event) {
        emit(event, 0);
    }

    /**
     * The value carries the play generation for STARTED and 0 for every other event.
     */
    private void emit(ScenePlayback.Event event, long value) {
        main.post(() -> {
            if (!closed) listener.event(this, event, value);
        });
    }

    /**
     * Clears queued commands and position samples, then releases on the worker so it cannot
     * overlap a running task. A failed connect leaves worker null, so no permit is returned.
     */
    @Override public void close() {
        if (closed) return;
        closed = true;
        Handler handler = worker;
        if (handler == null) return;
        handler.removeCallbacksAndMessages(null);
        handler.post(() -> {
            try {
                if (player != null) {
                    try {
                        if (playing) player.setVolume(0f, 0f);
                    } finally {
                        player.release();
                    }
                }
            } catch (RuntimeException | LinkageError exception) {
                Log.w(TAG, "Audio release failed", exception);
            } finally {
                player = null;
                try {
                    if (chip != null) chip.close();
                } catch (RuntimeException | LinkageError exception) {
                    Log.w(TAG, "Chip source release failed", exception);
                } finally {
                    // The nested finally blocks make sure the thread quits and the permit is
                    // returned even if releasing the player or chip source throws.
                    thread.quitSafely();
                    SLOTS.release();
                }
            }
        });
    }
}
