/*
 * Plays an endless, generated audio stream for the tracker mode saved in preferences. A dedicated
 * audio-priority thread synthesizes PCM and pushes it into a streaming AudioTrack. The static
 * helpers read the selected Mode under a separate key for the app and for the screensaver. open
 * builds an instance whose constructor starts the worker at once. play, pause, close and volume
 * run on the caller's thread and coordinate with the worker through the control lock and its
 * wait/notify, sharing playing, closed, level, operation and output. Events are posted to the main
 * handler, and orbit data is a process-wide object refreshed on one background executor.
 */
package ru.melredor.imperialschool.viewstv;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

final class TrackerPlayback implements ScenePlayback {
    /**
     * Each value wraps either a space or an earth tracker mode, with the other field left null,
     * and run uses whichever is set to choose the synthesizer.
     */
    enum Mode {
        VOYAGER(SpaceTracker.Mode.VOYAGER),
        STARS(SpaceTracker.Mode.STARS),
        SOLAR(SpaceTracker.Mode.SOLAR),
        ORBITS(SpaceTracker.Mode.ORBITS),
        TEA(EarthTracker.Mode.TEA, "Чайная",
                "Тихий эмбиент · время суток"),
        WORKSHOP(EarthTracker.Mode.WORKSHOP, "Мастерская",
                "Механический ритм · меняющиеся акценты"),
        WEATHER(EarthTracker.Mode.WEATHER, "Погода",
                "Погодный эмбиент"),
        CITY(EarthTracker.Mode.CITY, "Город",
                "Чиптюн · местное время и часы пик");

        final SpaceTracker.Mode space;
        final EarthTracker.Mode earth;
        final String title;
        final String source;

        /**
         * Space modes take their title and source text from the SpaceTracker mode itself, while
         * earth modes receive them as arguments.
         */
        Mode(SpaceTracker.Mode mode) {
            space = mode;
            earth = null;
            title = mode.title;
            source = mode.source;
        }

        Mode(EarthTracker.Mode mode, String title, String source) {
            space = null;
            earth = mode;
            this.title = title;
            this.source = source;
        }

        /**
         * True for every space mode except ORBITS, and false for all earth modes because their
         * space field is null.
         */
        boolean hasEffects() {
            return space != null && this != ORBITS;
        }
    }

    /**
     * mode() scans this list in declaration order to match the stored name.
     */
    static final List<Mode> MODES =
            Collections.unmodifiableList(Arrays.asList(Mode.values()));
    /**
     * A single thread, so orbit refreshes queue up and run one at a time.
     */
    private static final ExecutorService ORBIT_WORKER =
            Executors.newSingleThreadExecutor();
    /**
     * Shared by all instances, created lazily under the class lock in orbitData();
     * nextOrbitRefresh is an elapsedRealtime deadline guarded by the same lock.
     */
    private static OrbitData orbits;
    private static long nextOrbitRefresh;

    private final SceneMusic owner;
    private final Handler main;
    private final ScenePlayback.Listener listener;
    private final Mode mode;
    /**
     * Guards playing, operation, level and output, and serializes track writes against pause,
     * close and volume.
     */
    private final Object control = new Object();
    private final Thread worker;
    private AudioTrack output;
    private boolean playing;
    /**
     * Volatile so that the worker loop and posted lambdas can see a close without taking the lock.
     */
    private volatile boolean closed;
    private float level;
    /**
     * The id passed to play; the worker emits STARTED once for each new value it sees.
     */
    private long operation;
    /**
     * Milliseconds of audio written so far, set by the worker and read by any thread.
     */
    private volatile int position;

    private TrackerPlayback(SceneMusic owner, ScenePlayback.Listener listener,
                            Mode mode) {
        this.owner = owner;
        this.listener = listener;
        this.mode = mode;
        main = owner.main;
        // The worker starts here and builds its track, but produces no sound until play sets
        // playing.
        worker = new Thread(this::run, "Views tracker");
        worker.start();
    }

    /**
     * Returns null when nothing is stored (the default) or when the stored name matches no mode.
     */
    static Mode mode(SceneMusic owner, boolean screensaver) {
        String stored = owner.prefs.getString(key(screensaver), "");
        for (Mode mode : MODES)
            if (mode.name().equals(stored)) return mode;
        return null;
    }

    /**
     * Checks the selection for whichever context the owner is currently in, app or screensaver.
     */
    static boolean selected(SceneMusic owner) {
        return mode(owner, owner.screensaver) != null;
    }

    static String key(boolean screensaver) {
        return screensaver ? "tracker_screensaver" : "tracker_app";
    }

    static void clearSelection(SceneMusic owner) {
        owner.prefs.edit().remove(key(owner.screensaver)).apply();
    }

    static String title(SceneMusic owner) {
        Mode mode = mode(owner, owner.screensaver);
        return mode == null ? "" : mode.title;
    }

    /**
     * The WEATHER text depends on whether a weather reading is known, and ORBITS with the owner
     * enabled describes the live orbit data, which may create the shared singleton; other modes
     * return their fixed source text.
     */
    static String info(SceneMusic owner) {
        Mode mode = mode(owner, owner.screensaver);
        if (mode == null) return "";
        if (mode == Mode.WEATHER) {
            return SceneWeather.read(owner.prefs, owner.theme)
                    == EarthTracker.Weather.UNKNOWN
                    ? "Погодный эмбиент · нейтральный режим"
                    : "Погодный эмбиент · по последнему срезу темы";
        }
        if (mode == Mode.ORBITS && owner.enabled()) {
            return orbitData(owner.context).describe(
                    Instant.now().getEpochSecond(),
                    online(owner.context));
        }
        return mode.source;
    }

    /**
     * Returns null when no mode is selected, so callers must handle the no-tracker case.
     */
    static TrackerPlayback open(SceneMusic owner,
                                ScenePlayback.Listener listener) {
        Mode mode = mode(owner, owner.screensaver);
        return mode == null ? null : new TrackerPlayback(owner, listener, mode);
    }

    @Override
    public void play(long operation) {
        // Ignored after close; notifyAll wakes the worker if it is waiting for playback.
        synchronized (control) {
            if (closed) return;
            this.operation = operation;
            playing = true;
            control.notifyAll();
        }
    }

    @Override
    public void pause() {
        // The track pauses immediately, and the worker then blocks in wait at its next loop pass.
        synchronized (control) {
            playing = false;
            if (output != null && output.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                output.pause();
            }
        }
    }

    /**
     * flush discards queued audio, and interrupt wakes the worker if it is sleeping. The track
     * itself is released in the worker's finally block.
     */
    @Override
    public void close() {
        synchronized (control) {
            closed = true;
            playing = false;
            if (output != null) {
                if (output.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
                    output.pause();
                output.flush();
            }
            control.notifyAll();
        }
        worker.interrupt();
    }

    @Override
    public int position() {
        return position;
    }

    @Override
    public void volume(float value) {
        synchronized (control) {
            // Clamped to 0..1, so 1.5 becomes 1 and -0.2 becomes 0. The value is kept so that a
            // track created later picks it up.
            level = Math.max(0f, Math.min(1f, value));
            if (output != null) output.setVolume(level);
        }
    }

    private void notify(ScenePlayback.Event event, long value) {
        main.post(() -> {
            // closed is checked when the event is delivered, so events posted just before close
            // are dropped.
            if (!closed) listener.event(this, event, value);
        });
    }

    private void run() {
        AudioTrack track = null;
        long lastOperation = -1;
        try {
            android.os.Process.setThreadPriority(
                    android.os.Process.THREAD_PRIORITY_AUDIO);
            // One random seed feeds whichever synthesizer this mode uses.
            long seed = new Random().nextLong();
            EarthTracker earth = mode.earth == null
                    ? null : new EarthTracker(mode.earth, seed);
            SpaceTracker space = mode.space == null
                    ? null : spaceTracker(seed);
            OrbitData orbitData = mode == Mode.ORBITS
                    ? orbitData(owner.context) : null;
            long lastOrbit = -1L;
            // Data is loaded before the first refresh attempt so that playback can start from the
            // stored copy.
            if (orbitData != null) {
                orbitData.load();
                updateOrbits(orbitData);
            }
            int channels = AudioFormat.CHANNEL_OUT_STEREO;
            int bytes = 4096;
            int min = AudioTrack.getMinBufferSize(44100,
                    channels, AudioFormat.ENCODING_PCM_16BIT);
            // Uses at least 16384 bytes (4096 × 4), or the platform minimum if that is larger.
            int buffer = Math.max(bytes * 4, min);
            track = new AudioTrack.Builder()
                    .setAudioAttributes(owner.attributes)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(44100)
                            .setChannelMask(channels)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build())
                    .setBufferSizeInBytes(buffer)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            synchronized (control) {
                // A close during setup ends here, and finally releases the unused track.
                if (closed) return;
                output = track;
                track.setVolume(level);
            }
            notify(ScenePlayback.Event.PREPARED, 0);
            // Holds 1024 interleaved stereo frames of 16-bit samples, which is 2048 shorts; the
            // renderers receive pcm.length / 2 = 1024 frames.
            short[] pcm = new short[1024 * 2];
            long frames = 0;
            // Starting at pcm.length forces a fresh block to be rendered on the first pass.
            int offset = pcm.length;
            int localMinute = 0;
            long nextClockRead = 0L;
            EarthTracker.Weather weather = EarthTracker.Weather.UNKNOWN;
            while (!closed) {
                synchronized (control) {
                    while (!closed && !playing) control.wait();
                    if (closed) return;
                    // Restarts the track after a pause.
                    if (track.getPlayState()
                            != AudioTrack.PLAYSTATE_PLAYING) track.play();
                    if (operation != lastOperation) {
                        lastOperation = operation;
                        notify(ScenePlayback.Event.STARTED, operation);
                    }
                }
                // A new block is rendered only after the previous one has been fully written;
                // partial writes resume from offset.
                if (offset == pcm.length) {
                    if (orbitData != null) {
                        long now = Instant.now().getEpochSecond();
                        // The orbit signal changes at most once per epoch second, not once per
                        // block.
                        if (now != lastOrbit) {
                            space.setOrbit(orbitData.current().signal(now));
                            updateOrbits(orbitData);
                            lastOrbit = now;
                        }
                    }
                    if (earth != null) {
                        long clock = SystemClock.elapsedRealtime();
                        // Local time and weather are read again only every 5 seconds of elapsed
                        // realtime.
                        if (clock >= nextClockRead) {
                            LocalTime time = LocalTime.now();
                            // Minute of the day in 0..1439, for example 14:30 gives 870.
                            localMinute = time.getHour() * 60
                                    + time.getMinute();
                            if (mode == Mode.WEATHER) {
                                weather = SceneWeather.read(
                                        owner.prefs, owner.theme);
                            }
                            nextClockRead = clock + 5_000L;
                        }
                        earth.render(pcm, pcm.length / 2,
                                localMinute, weather);
                    } else {
                        // The preferences are read for each block, so a toggle takes effect within
                        // one block.
                        boolean noise = owner.prefs.getBoolean(
                                "tracker_noise", false);
                        boolean plasma = owner.prefs.getBoolean(
                                "tracker_plasma", true);
                        space.render(pcm, pcm.length / 2,
                                SpaceTracker.Motion.STILL,
                                SpaceTracker.Street.QUIET,
                                noise, plasma);
                    }
                    offset = 0;
                }
                int written;
                synchronized (control) {
                    // Goes back to the loop top, where the wait blocks; the rendered block and its
                    // offset are kept for resuming.
                    if (closed || !playing) continue;
                    // Non-blocking so the lock is never held while the track drains
                    written = track.write(pcm, offset,
                            pcm.length - offset, AudioTrack.WRITE_NON_BLOCKING);
                }
                // A negative result is an AudioTrack error code and goes down the FAILED path.
                if (written < 0)
                    throw new IOException("AudioTrack " + written);
                if (written == 0) {
                    // The track buffer is full, so a short sleep avoids spinning while it drains.
                    Thread.sleep(5);
                } else {
                    offset += written;
                    // written counts shorts, two per stereo frame. For example, 88200 shorts give
                    // 44100 frames, which is a position of 1000 ms, clamped to the int range.
                    frames += written / 2L;
                    position = (int) Math.min(Integer.MAX_VALUE,
                            1000L * frames / 44100L);
                }
            }
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag; no FAILED event is sent, since the interrupt comes from
            // close.
            Thread.currentThread().interrupt();
        } catch (Exception error) {
            Log.w("ViewsTracker", "Tracker playback", error);
            notify(ScenePlayback.Event.FAILED, 0L);
        } finally {
            // Clears output under the lock so that pause, close and volume stop using the track
            // before it is released.
            synchronized (control) {
                output = null;
            }
            if (track != null) track.release();
        }
    }

    /**
     * The first caller's context supplies the files directory and an asset loader capped at 32
     * KiB.
     */
    private static synchronized OrbitData orbitData(Context context) {
        if (orbits == null) {
            orbits = new OrbitData(context.getFilesDir(),
                    () -> asset(context, "orbits.json", 32 * 1024));
        }
        return orbits;
    }

    private void updateOrbits(OrbitData data) {
        // Rate limit under the class lock. When offline it returns without moving the deadline, so
        // the next call retries.
        synchronized (TrackerPlayback.class) {
            long clock = SystemClock.elapsedRealtime();
            if (clock < nextOrbitRefresh || !online(owner.context)) return;
            nextOrbitRefresh = clock + OrbitData.REFRESH_MILLIS;
        }
        // The refresh runs off the audio thread, then owner.changed is posted to the main thread
        // unless this playback has closed.
        ORBIT_WORKER.execute(() -> {
            data.refresh(online(owner.context));
            main.post(() -> {
                if (!closed) owner.changed();
            });
        });
    }

    /**
     * True only when the active network reports the INTERNET capability; false when there is no
     * manager or no capabilities.
     */
    private static boolean online(Context context) {
        ConnectivityManager manager =
                context.getSystemService(ConnectivityManager.class);
        if (manager == null) return false;
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(
                manager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private SpaceTracker spaceTracker(long seed) throws Exception {
        // An empty asset name gives an empty profile, and only VOYAGER loads the plasma recording.
        byte[] profile = mode.space.asset.isEmpty()
                ? new byte[0] : profile(mode.space.asset);
        short[] plasma = mode == Mode.VOYAGER
                ? plasma() : new short[0];
        return new SpaceTracker(mode.space, profile, seed, plasma);
    }

    /**
     * Reads a JSON array of integers, each of which must be in 0..255. For example, 200 is stored
     * as the signed byte -56.
     */
    private byte[] profile(String name) throws Exception {
        byte[] json = asset(owner.context, name + ".json", 64 * 1024);
        JSONArray values = new JSONArray(new String(
                json, StandardCharsets.UTF_8));
        byte[] profile = new byte[values.length()];
        for (int i = 0; i < profile.length; i++) {
            int value = values.getInt(i);
            if (value < 0 || value > 255) {
                throw new IOException("Некорректный профиль сонификации");
            }
            profile[i] = (byte) value;
        }
        return profile;
    }

    private short[] plasma() throws IOException {
        byte[] raw = asset(owner.context, "voyager-plasma.pcm", 512 * 1024);
        // Samples are two bytes each, so an odd length cannot be complete. Bytes 0x34 0x12 decode
        // little-endian to 0x1234.
        if ((raw.length & 1) != 0) {
            throw new IOException("Повреждена запись Voyager 1");
        }
        short[] result = new short[raw.length / 2];
        ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
                .asShortBuffer().get(result);
        return result;
    }

    /**
     * Reads from the "space/" asset folder in 4096-byte chunks, failing as soon as the total would
     * exceed limit.
     */
    private static byte[] asset(Context context, String name, int limit)
            throws IOException {
        try (InputStream input = context.getAssets()
                .open("space/" + name)) {
            ByteArrayOutputStream output =
                    new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // The check runs before writing, so the buffer never grows past limit.
                if (output.size() + read > limit) {
                    throw new IOException("Слишком большой профиль");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }
}
