/*
 * Plays background music for one scene and keeps its status text for display. The source is a
 * tracker player, a theme radio station, or a track pack that is cached or downloaded. Pack checks
 * run on a shared worker thread and post their results to the main looper, where a generation
 * counter drops stale ones. A newer pack waits in pendingPack until the current audio stops.
 * ensure() is the central step: it checks the gates, takes the static owner slot, requests audio
 * focus and opens a player. Player events then move playerState from PREPARING through READY and
 * STARTING to PLAYING.
 */
package ru.melredor.imperialschool.viewstv;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

final class SceneMusic {
    /**
     * A single worker is shared by every instance, so pack checks run one at a time in submission
     * order; idle() depends on that ordering.
     */
    private static final ExecutorService PACK_WORKER =
            Executors.newSingleThreadExecutor();

    interface Listener { void changed(); }

    final Context context;
    final SharedPreferences prefs;
    final ThemeStations stations;
    final boolean screensaver;
    final Handler main = new Handler(Looper.getMainLooper());
    final AudioManager audio;
    final AudioAttributes attributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build();
    final AudioFocusRequest focus;
    private final MusicPacks packs;
    private final RadioPlayback radioPlayer;
    final Listener listener;
    /**
     * Normal path: IDLE after release, PREPARING once a player is opened, READY on PREPARED,
     * STARTING while play() or rebuffering is pending, PLAYING on STARTED, and PAUSED when
     * prepared without permission or after a transient focus loss.
     */
    enum PlayerState { IDLE, PREPARING, READY, STARTING, PLAYING, PAUSED }

    ScenePlayback player;
    PlayerState playerState = PlayerState.IDLE;
    /**
     * allowed is true while the scene is visible; blocked halts ensure() until an explicit action
     * such as enabling, picking a station or changing the track clears it; focusPaused marks a
     * pause caused by a transient focus loss.
     */
    boolean focused, focusPaused, allowed, blocked, destroyed, loading;
    private boolean focusRegistered;
    // Results of a cancelled or superseded load are dropped by their generation.
    private long generation;
    private Future<?> packJob;
    private static final long PUBLISH_HOUR = 7;
    private static final java.time.ZoneId PUBLISH_ZONE = java.time.ZoneId.of("Europe/Moscow");
    /**
     * direction is the step (+1 or -1) used to skip tracks after a failure; busyRetries counts
     * consecutive failed connect attempts.
     */
    private int direction = 1, busyRetries;
    /**
     * startOperation tags each play() so STARTED and BUFFERING events from an older request are
     * ignored; playbackGeneration rises on every release so that delayed retries posted by
     * failed() become no-ops.
     */
    private long startOperation, playbackGeneration;
    private final Runnable retryChip = () -> ensure();
    private static final long PLAYBACK_TIMEOUT_MS = 30_000L;
    private static final long RADIO_TIMEOUT_MS = 15_000L;
    /**
     * Runs only when nothing has reported progress in time, so a player stuck in PREPARING or
     * STARTING is handled as a failure.
     */
    private final Runnable playbackTimeout = () -> {
        if (playerState == PlayerState.PREPARING || playerState == PlayerState.STARTING) failed();
    };
    /**
     * Scheduled at the next publication boundary; it rechecks without first showing the cached
     * pack.
     */
    private final Runnable refresh = () -> loadPack(false, false);
    MusicPacks.Pack pack;
    // A fetched update does not take the audio route until the current
    // playback has ended.
    private MusicPacks.Pack pendingPack;
    volatile String theme = "";
    int index, position, failures;
    String station = "", stationName = "", state = "\u0412\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u0430";
    private String checkStatus = "\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043c\u0443\u0437\u044b\u043a\u0438 \u0435\u0449\u0451 \u043d\u0435 \u0432\u044b\u043f\u043e\u043b\u043d\u044f\u043b\u0430\u0441\u044c";
    float gain;
    /**
     * Raises gain by 0.0125 every 60 ms up to the volume level. For example, a level of 20 gives a
     * target of 0.2, reached in 16 steps spread over about a second. The loop stops as soon as
     * playback leaves PLAYING.
     */
    final Runnable fade = new Runnable() {
        @Override public void run() {
            if (playerState != PlayerState.PLAYING) return;
            gain = Math.min(level() / 100f, gain + 0.0125f);
            applyVolume();
            if (gain < level() / 100f) main.postDelayed(this, 60);
        }
    };

    /**
     * Uses the application context. Focus changes are delivered on the main handler, and radio
     * events go to the same playbackEvent as the other players.
     */
    SceneMusic(Context base, Repository repository, boolean fixedScreensaver, Listener changeListener) {
        screensaver = fixedScreensaver;
        context = base.getApplicationContext();
        prefs = repository.prefs;
        packs = new MusicPacks(repository.cache, repository.net);
        stations = new ThemeStations(context.getAssets(), prefs);
        listener = changeListener;
        radioPlayer = new RadioPlayback(context, main, this::playbackEvent);
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attributes).setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(this::focusChanged, main).build();
    }

    static String enabledKey(boolean saver) {
        return saver ? "music_screensaver_enabled" : "music_app_enabled";
    }

    /**
     * If nothing is stored, screensaver music is off, while app music follows the older
     * orbital_music flag, which defaults to true.
     */
    boolean isEnabled(boolean saver) {
        return prefs.getBoolean(enabledKey(saver),
                !saver && prefs.getBoolean("orbital_music", true));
    }

    boolean enabled() { return isEnabled(screensaver); }
    /**
     * Clamps the stored volume to 0–100; the default is 20.
     */
    int level() { return Math.max(0, Math.min(100, prefs.getInt("music_volume", 20))); }
    /**
     * Precedence is tracker title, then station name, then the current pack track, or empty when
     * no pack is installed.
     */
    String title() {
        if (TrackerPlayback.selected(this)) return TrackerPlayback.title(this);
        return radio() ? stationName : pack == null ? "" : pack.tracks.get(index).title;
    }
    boolean hasTracks() { return pack != null; }
    boolean canChangeTrack() { return !TrackerPlayback.selected(this) && !radio() && pack != null && pack.tracks.size() > 1; }
    String musicCheckStatus() {
        if (loading) return "\u041f\u0440\u043e\u0432\u0435\u0440\u044f\u044e \u043c\u0443\u0437\u044b\u043a\u0443 \u0442\u0435\u043c\u044b\u2026";
        if (pendingPack != null) return checkStatus + "\n\u041d\u043e\u0432\u044b\u0439 \u043f\u0430\u043a\u0435\u0442 \u00b7 " +
                "\u0442\u0440\u0435\u043a\u043e\u0432 " + pendingPack.tracks.size() +
                " \u00b7 \u043f\u043e\u0441\u043b\u0435 \u0442\u0435\u043a\u0443\u0449\u0435\u0433\u043e \u0442\u0440\u0435\u043a\u0430";
        return checkStatus + (pack == null ? "" : " \u00b7 \u0442\u0440\u0435\u043a\u043e\u0432 " + pack.tracks.size());
    }
    boolean radio() {
        if (TrackerPlayback.selected(this)) return false;
        return !station.isEmpty();
    }

    String trackKey() { return "music_track_" + theme; }
    String positionKey() { return "music_position_" + theme; }
    /**
     * Restores the track and offset for the current theme, falling back to the older global keys
     * for the default theme. For example, a saved index of 5 in a 3-track pack is clamped to 2,
     * and a saved file found at index 1 overrides that to 1. The offset is kept only when the
     * resolved track is the one that was saved.
     */
    void loadPosition() {
        if (pack == null) { index = position = 0; return; }
        boolean legacyOrbital = Protocol.DEFAULT_ID.equals(theme);
        int saved = prefs.getInt(trackKey(), legacyOrbital ? prefs.getInt("music_track", 0) : 0);
        // A track file identifies resume data more reliably than its index.
        String savedFile = prefs.getString("music_file_" + theme, "");
        index = Math.min(Math.max(saved, 0), pack.tracks.size() - 1);
        if (!savedFile.isEmpty()) for (int i = 0; i < pack.tracks.size(); i++)
            if (pack.tracks.get(i).file.equals(savedFile)) { index = i; break; }
        position = (savedFile.isEmpty() && saved != index) || (!savedFile.isEmpty() &&
                !pack.tracks.get(index).file.equals(savedFile)) ? 0 : Math.max(0,
                prefs.getInt(positionKey(), legacyOrbital ? prefs.getInt("music_position", 0) : 0));
    }
    void changed() { listener.changed(); }

    void scene(boolean visible, String nextTheme) {
        // While a tracker is playing in a visible scene, a theme switch reloads the pack and
        // station but leaves the tracker running.
        if (visible && allowed && player instanceof TrackerPlayback) {
            if (!nextTheme.equals(theme)) {
                cancelLoad(); theme = nextTheme; pack = pendingPack = null;
                restoreStation(); loadPack(true, false);
            }
            return;
        }
        boolean same = nextTheme.equals(theme);
        // Switching theme or hiding an allowed scene tears playback down: it saves the position,
        // releases focus, cancels any load and clears the block.
        if (!same || (!visible && allowed)) {
            release(true); abandon(); cancelLoad(); blocked = false;
            // An update is installed only after the old theme's audio has
            // actually stopped.
            if (!same) {
                theme = nextTheme; pendingPack = pack = null; failures = 0;
                direction = 1; loadPosition(); stationName = ""; station = "";
                checkStatus = "\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043c\u0443\u0437\u044b\u043a\u0438 \u0435\u0449\u0451 \u043d\u0435 \u0432\u044b\u043f\u043e\u043b\u043d\u044f\u043b\u0430\u0441\u044c";
            } else {
                applyPendingPack();
            }
            allowed = false;
        }
        if (!visible) {
            state = enabled() ? "\u041f\u0430\u0443\u0437\u0430" :
                    "\u0412\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u0430";
            changed();
            return;
        }
        // A visible scene that is already allowed needs no work, so repeated calls with the same
        // theme change nothing.
        if (allowed) return;
        allowed = true;
        restoreStation();
        loadPack(true, false);
        ensure();
    }

    // A check belongs to a publication day and starts at 07:00 Moscow time.
    private static java.time.ZonedDateTime publicationDay(long now) {
        java.time.ZonedDateTime zoned = java.time.Instant.ofEpochMilli(now).atZone(PUBLISH_ZONE);
        java.time.ZonedDateTime publication = zoned.toLocalDate().atTime((int) PUBLISH_HOUR, 0)
                .atZone(PUBLISH_ZONE);
        // For example, 06:30 local time maps to 07:00 of the previous day, and 08:00 maps to 07:00
        // of the same day.
        return zoned.isBefore(publication) ? publication.minusDays(1) : publication;
    }

    /**
     * A check is due when the last check lies in the future, for instance after a clock change, or
     * before the current publication start. A check at 06:50 is therefore due again at 07:10.
     */
    static boolean musicCheckDue(long lastCheck, long now) {
        return lastCheck > now || lastCheck < publicationDay(now).toInstant().toEpochMilli();
    }

    /**
     * Returns the next 07:00 boundary in PUBLISH_ZONE, which is used to schedule refresh.
     */
    static long nextMusicCheck(long now) {
        return publicationDay(now).plusDays(1).toInstant().toEpochMilli();
    }

    void checkMusic() { loadPack(false, true); }

    /**
     * Does nothing unless the scene is allowed, the instance is alive and no load is running. The
     * worker may first post the cached pack, then fetches if needed, and finally posts the status,
     * the pack and the next scheduled refresh. Each post is tagged with the token so that
     * cancelLoad() can void it.
     */
    private void loadPack(boolean showCached, boolean force) {
        if (!allowed || destroyed || loading) return;
        main.removeCallbacks(refresh);
        loading = true;
        // The theme is captured for the request; generation drops stale results.
        final String requested = theme, key = "music_checked_" + requested;
        final long token = ++generation;
        packJob = PACK_WORKER.submit(() -> {
            String status = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u043c\u0443\u0437\u044b\u043a\u0443";
            MusicPacks.Pack loaded = packs.cached(requested);
            if (showCached && loaded != null) {
                MusicPacks.Pack accepted = loaded;
                main.post(() -> acceptPack(token, accepted));
            }
            long now = System.currentTimeMillis();
            // A missing pack is fetched again unless the last check found nothing published.
            long stored = prefs.getLong(key, 0);
            // The stored check time is positive after a successful fetch and negative after a 404;
            // Math.abs covers both when judging due. A positive value with no cache means the
            // cache was lost, so the pack is fetched again.
            if (force || musicCheckDue(Math.abs(stored), now) || (loaded == null && stored > 0)) {
                try {
                    MusicPacks.Pack fetched = packs.refresh(requested, loaded, force);
                    status = loaded != null && loaded.sha.equals(fetched.sha)
                            ? "\u041c\u0443\u0437\u044b\u043a\u0430 \u0443\u0436\u0435 \u0430\u043a\u0442\u0443\u0430\u043b\u044c\u043d\u0430" :
                            "\u041c\u0443\u0437\u044b\u043a\u0430 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0430";
                    prefs.edit().putLong(key, now).apply();
                    loaded = fetched;
                } catch (HttpTransport.HttpFailure e) {
                    // A negative check time records that nothing is published yet.
                    if (e.status == 404) {
                        status = "\u041c\u0443\u0437\u044b\u043a\u0430 \u0435\u0449\u0451 \u043d\u0435 \u043e\u043f\u0443\u0431\u043b\u0438\u043a\u043e\u0432\u0430\u043d\u0430";
                        prefs.edit().putLong(key, -now).apply();
                    }
                } catch (Exception ignored) {}
            } else {
                status = loaded != null ? "\u041f\u0430\u043a\u0435\u0442 \u0443\u0436\u0435 \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d" :
                        "\u041c\u0443\u0437\u044b\u043a\u0430 \u0435\u0449\u0451 \u043d\u0435 \u043e\u043f\u0443\u0431\u043b\u0438\u043a\u043e\u0432\u0430\u043d\u0430";
            }
            String finalStatus = status;
            MusicPacks.Pack finalPack = loaded;
            main.post(() -> {
                // A stale token means cancelLoad() already reset loading, so the result is simply
                // dropped.
                if (token != generation || destroyed) return;
                loading = false; checkStatus = finalStatus;
                if (finalPack != null) acceptPack(token, finalPack);
                if (!radio() && pack == null && enabled()) state = finalStatus;
                changed();
                long current = System.currentTimeMillis();
                // Waits at least 1 ms even if the boundary has already passed while the fetch ran.
                main.postDelayed(refresh, Math.max(1, nextMusicCheck(now) - current));
            });
        });
        // Notifies listeners straight away so the loading state becomes visible before the worker
        // finishes.
        changed();
    }

    /**
     * A pack is installed at once only when there is no pack player to disturb: on radio or with
     * no player. Otherwise it waits in pendingPack until release, select or failure applies it.
     */
    private void acceptPack(long token, MusicPacks.Pack loaded) {
        if (token != generation || destroyed) return;
        // The installed pack is kept when the same pack arrives again.
        if (pack != null && pack.sha.equals(loaded.sha)) {
            pendingPack = null; return;
        }
        pendingPack = loaded;
        if (radio() || player == null) {
            applyPendingPack(); if (!radio()) ensure(); else changed();
        }
    }

    /**
     * Installing a pack re-reads the saved track and offset against the new track list and resets
     * the failure count.
     */
    private void applyPendingPack() {
        if (pendingPack == null) return;
        pack = pendingPack; pendingPack = null; loadPosition(); failures = 0;
    }

    /**
     * Bumping the generation voids every result already posted by the worker; cancel(true) may
     * interrupt the running fetch.
     */
    private void cancelLoad() {
        generation++; loading = false; main.removeCallbacks(refresh);
        if (packJob != null) packJob.cancel(true);
    }

    /**
     * Because the worker is single-threaded, this future completes only after every previously
     * submitted pack job has finished.
     */
    Future<?> idle() {
        return PACK_WORKER.submit(() -> {});
    }

    /**
     * Drops both packs and resets the track and offset, since loadPosition() returns 0 for both
     * when no pack is installed.
     */
    void cacheCleared() {
        pack = pendingPack = null; loadPosition();
    }

    private String stationScope() {
        return (screensaver ? "saver_" : "app_") + theme;
    }
    private String stationKey() {
        return "radio_station_" + stationScope();
    }
    private String legacyStationKey() {
        return "radio_selected_" + stationScope();
    }
    /**
     * The string key takes priority; otherwise a positive legacy number maps to a local id, for
     * example 3 becomes local-3.
     */
    String selectedStation() {
        String id = prefs.getString(stationKey(), "");
        int legacy = prefs.getInt(legacyStationKey(), 0);
        return id.isEmpty() && legacy > 0 ? "local-" + legacy : id;
    }
    /**
     * Leaves radio off when the saved selection is not playable for this theme.
     */
    private void restoreStation() {
        stationName = ""; station = "";
        ThemeStations.Station entry = stations.playable(theme, selectedStation());
        if (entry != null) { station = entry.url; stationName = entry.title; }
    }

    /**
     * Returns false for an id that is not playable. Returns true without restarting when that
     * station is already selected and open. Otherwise it stops the current audio, stores the
     * choice and starts the station.
     */
    boolean playStation(String id) {
        ThemeStations.Station entry = stations.playable(theme, id);
        if (entry == null) return false;
        if (TrackerPlayback.selected(this)) { release(true); TrackerPlayback.clearSelection(this); }
        // The specific station and URL identify the current radio.
        if (player != null && enabled() && !blocked && id.equals(selectedStation()) &&
                entry.url.equals(station)) return true;
        release(true); applyPendingPack();
        prefs.edit().putString(stationKey(), id).apply();
        station = entry.url; stationName = entry.title; blocked = false;
        // If enabled, enabled(true) clears the block and failures before calling ensure(); if
        // disabled, ensure() only reports the disabled state.
        if (enabled()) enabled(true); else { ensure(); }
        return true;
    }

    /**
     * Reopens the radio so that the new proxy settings take effect.
     */
    void proxyChanged() {
        if (!radio()) return;
        release(false); blocked = false; failures = 0; ensure();
    }

    /**
     * Dismisses the current special source: first the tracker selection, otherwise the radio
     * station, which returns to pack playback.
     */
    void chipMusic() {
        if (TrackerPlayback.selected(this)) {
            TrackerPlayback.clearSelection(this);
            refreshTracker();
            return;
        }
        if (!radio()) return;
        release(false); abandon();
        // Clear the new and legacy keys together so migration cannot resurrect the old selection.
        prefs.edit().remove(stationKey()).remove(legacyStationKey()).apply();
        stationName = ""; station = ""; blocked = false; direction = 1; ensure();
    }

    void enabled(boolean value) { enabled(screensaver, value); }

    /**
     * The preference is written for either mode, but playback reacts only when the mode matches
     * this instance.
     */
    void enabled(boolean saver, boolean value) {
        prefs.edit().putBoolean(enabledKey(saver), value).apply();
        if (saver != screensaver) { changed(); return; }
        blocked = false; failures = 0;
        if (!value) { release(true); applyPendingPack(); abandon();
            state = "\u0412\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u0430"; changed(); }
        else ensure();
    }

    /**
     * Cancels any running fade and applies the full level at once.
     */
    void volume(int value) {
        prefs.edit().putInt("music_volume", Math.max(0, Math.min(100, value))).apply();
        main.removeCallbacks(fade); gain = level() / 100f; applyVolume(); changed();
    }

    void next() { if (canChangeTrack()) select(1); }
    void previous() { if (canChangeTrack()) select(-1); }

    /**
     * When a pack is pending, it is installed first and the current file is looked up in it. If
     * the file is missing, index is set to -1 or 0 so the step lands on the first or last track.
     * For example, step -1 in 4 tracks gives floorMod(-1, 4) = 3.
     */
    private void select(int step) {
        if (pack == null || radio()) return;
        release(false);
        if (pendingPack != null) {
            // Find the current track in the new pack.
            String current = pack.tracks.get(index).file;
            applyPendingPack();
            index = step > 0 ? -1 : 0;
            for (int i = 0; i < pack.tracks.size(); i++) if (pack.tracks.get(i).file.equals(current)) { index = i; break; }
        }
        direction = step;
        // Wraps in both directions: index 0 with step -1 in 5 tracks gives 4.
        index = Math.floorMod(index + step, pack.tracks.size());
        position = 0; failures = 0; blocked = false; save(); ensure(); changed();
    }

    /**
     * Stores the index, the offset and the file name per theme; loadPosition() prefers the file
     * name.
     */
    private void save() {
        if (pack == null || radio()) return;
        prefs.edit().putInt(trackKey(), index).putInt(positionKey(), position)
                .putString("music_file_" + theme, pack.tracks.get(index).file).apply();
    }

    /**
     * Order matters. First come the gates, then status without a pack, then a pending focus pause,
     * then taking the owner slot, then focus, and finally opening the player. If a player already
     * exists and is only READY or PAUSED, it is started.
     */
    private void ensure() {
        if (destroyed || !allowed || !enabled() || blocked) {
            if (!enabled()) state = "\u0412\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u0430";
            changed(); return;
        }
        // Without a pack the result of the music check is shown.
        if (!radio() && !TrackerPlayback.selected(this) && pack == null) {
            state = loading ? "\u0417\u0430\u0433\u0440\u0443\u0436\u0430\u044e \u043c\u0443\u0437\u044b\u043a\u0443\u2026" : checkStatus;
            changed();
            return;
        }
        // Playback resumes from the focus callback.
        if (focusPaused) return;

        // Only one instance may play at a time; the previous owner is blocked, released and shows
        // a pause state.
        SceneMusic other = owner;
        if (other != null && other != this) {
            other.blocked = true; other.release(true); other.abandon();
            other.state = "\u041f\u0430\u0443\u0437\u0430";
            other.changed();
        }
        owner = this;
        if (!focused) {
            // A refused or throwing focus request leaves focused false, and ensure() stops with a
            // busy status.
            try { focused = audio.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED; }
            catch (RuntimeException ignored) { focused = false; }
            focusRegistered = focused;
            if (!focused) { state = "\u0417\u0432\u0443\u043a \u0437\u0430\u043d\u044f\u0442 \u0434\u0440\u0443\u0433\u0438\u043c \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435\u043c"; changed(); return; }
        }
        if (player == null) {
            main.removeCallbacks(retryChip);
            boolean connectingRadio = radio();
            String connectingState = "\u041f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u043a\u0430 \u0442\u0440\u0435\u043a\u0430\u2026";
            ScenePlayback trackerPlayer = TrackerPlayback.open(this, this::playbackEvent);
            if (trackerPlayer != null) {
                player = trackerPlayer;
                connectingState = "\u0417\u0430\u043f\u0443\u0441\u043a\u0430\u044e \u0442\u0440\u0435\u043a\u0435\u0440\u2026";
            } else if (connectingRadio) player = radioPlayer.open(station);
            else {
                // A failed connect is retried every 200 ms for up to 12 attempts, about 2.4 s. The
                // next failure blocks playback and gives up focus.
                AudioPlayback nextPlayer = new AudioPlayback(main, this::playbackEvent);
                if (!nextPlayer.connect(pack.tracks.get(index), position, attributes)) {
                    // The player may still be busy; retry for a short while before giving up.
                    if (busyRetries++ < 12) {
                        state = "\u041f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u043a\u0430 \u0442\u0440\u0435\u043a\u0430\u2026";
                        main.postDelayed(retryChip, 200);
                    } else {
                        blocked = true; state = "\u041f\u043b\u0435\u0435\u0440 \u0437\u0430\u043d\u044f\u0442"; abandon();
                    }
                    changed(); return;
                }
                player = nextPlayer;
            }
            busyRetries = 0;
            playerState = PlayerState.PREPARING;
            state = radio() ? "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0430\u044e\u0441\u044c \u043a \u0441\u0442\u0430\u043d\u0446\u0438\u0438\u2026" : connectingState;
            // Arms the deadline: 15 s for radio, 30 s otherwise.
            main.postDelayed(playbackTimeout, playbackDeadline()); changed(); return;
        }
        if (playerState == PlayerState.READY || playerState == PlayerState.PAUSED) startPlayback(false);
    }

    private long playbackDeadline() {
        return radio() ? RADIO_TIMEOUT_MS : PLAYBACK_TIMEOUT_MS;
    }

    /**
     * The quiet call comes from PREPARED, where the timeout armed by ensure() is still pending, so
     * it is not posted again.
     */
    private void startPlayback(boolean quiet) {
        playerState = PlayerState.STARTING;
        if (!quiet) {
            state = radio() ? "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0430\u044e\u0441\u044c \u043a \u0441\u0442\u0430\u043d\u0446\u0438\u0438\u2026" : "\u041f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u043a\u0430 \u0442\u0440\u0435\u043a\u0430\u2026";
            main.postDelayed(playbackTimeout, playbackDeadline());
            changed();
        }
        player.play(++startOperation);
    }

    private void playbackEvent(ScenePlayback source, ScenePlayback.Event event, long operation) {
        // Events from a player that has since been released or replaced are ignored.
        if (source != player || destroyed) return;
        switch (event) {
            case PREPARED:
                if (playerState != PlayerState.PREPARING) return;
                playerState = PlayerState.READY;
                // If the gates are not all open, the prepared player waits in PAUSED and a later
                // ensure() starts it.
                if (allowed && enabled() && focused && !blocked) startPlayback(true);
                else { main.removeCallbacks(playbackTimeout); playerState = PlayerState.PAUSED;
                    state = "\u041f\u0430\u0443\u0437\u0430"; changed(); }
                return;
            case STARTED:
                if (playerState == PlayerState.STARTING && operation == startOperation) {
                    main.removeCallbacks(playbackTimeout); playerState = PlayerState.PLAYING;
                    state = "\u0418\u0433\u0440\u0430\u0435\u0442"; ramp(); changed();
                }
                return;
            case BUFFERING:
                // A stall drops back to STARTING under a fresh deadline, so buffering that never
                // recovers ends in failed().
                if (playerState == PlayerState.PLAYING && operation == startOperation) {
                    main.removeCallbacks(fade); playerState = PlayerState.STARTING;
                    state = "\u0411\u0443\u0444\u0435\u0440\u0438\u0437\u0430\u0446\u0438\u044f\u2026";
                    main.postDelayed(playbackTimeout, playbackDeadline()); changed();
                }
                return;
            case COMPLETED:
                // A finished track advances to the next one; a radio stream that ends counts as a
                // failure.
                if (radio()) failed(); else select(1);
                return;
            case FAILED: failed(); return;
            default:
                return;
        }
    }

    /**
     * A failed tracker or station blocks playback. A failure while a pack is pending installs that
     * pack through select(). For a pack, the player skips in the current direction until failures
     * reach the track count; for example, with 3 tracks it tries two more before blocking.
     */
    private void failed() {
        if (TrackerPlayback.selected(this)) {
            release(false); abandon(); blocked = true;
            state = "\u0422\u0440\u0435\u043a\u0435\u0440 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d";
            changed();
            return;
        }
        if (!radio() && pendingPack != null) { select(direction); return; }
        release(false);
        if (radio()) {
            blocked = true; state = "\u0421\u0442\u0430\u043d\u0446\u0438\u044f \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430"; abandon(); changed(); return;
        }
        position = 0;
        if (++failures < (pack == null ? 0 : pack.tracks.size())) {
            index = Math.floorMod(index + direction, pack.tracks.size());
            save();
            long expected = playbackGeneration;
            // If anything releases the player within 400 ms, playbackGeneration changes and this
            // retry does nothing.
            main.postDelayed(() -> { if (expected == playbackGeneration) ensure(); }, 400);
            return;
        }
        blocked = true; state = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u043c\u0443\u0437\u044b\u043a\u0443"; abandon(); changed();
    }

    /**
     * Restarts the fade from silence each time playback begins.
     */
    private void ramp() { main.removeCallbacks(fade); gain = 0f; applyVolume(); main.post(fade); }

    private void applyVolume() { if (playerState == PlayerState.PLAYING) player.volume(gain); }

    /**
     * Cancels every pending callback for the player. The offset is saved only for pack audio, not
     * for tracker or radio. The player is closed, and the owner slot is freed if this instance
     * held it.
     */
    private void release(boolean savePosition) {
        playbackGeneration++; main.removeCallbacks(fade); main.removeCallbacks(playbackTimeout);
        main.removeCallbacks(retryChip); busyRetries = 0;
        ScenePlayback current = player; player = null; playerState = PlayerState.IDLE;
        if (current != null) {
            if (savePosition && !(current instanceof TrackerPlayback)
                    && !((Object) current instanceof RadioPlayback) && !radio()) {
                position = current.position(); save();
            }
            current.close();
        }
        if (owner == this) owner = null;
    }

    /**
     * The focus request is abandoned only if it was actually registered, which also makes later
     * focus callbacks be ignored.
     */
    private void abandon() {
        boolean register = focusRegistered; focusPaused = focused = false;
        focusRegistered = false;
        if (register) try { audio.abandonAudioFocusRequest(focus); } catch (RuntimeException ignored) {}
    }

    void focusChanged(int change) {
        // Callbacks that arrive after destroy() or abandon() are ignored.
        if (destroyed || !focusRegistered) return;
        if (change == AudioManager.AUDIOFOCUS_GAIN) {
            focused = true;
            // Gaining focus resumes playback only after a transient pause. A player still
            // PREPARING needs its deadline re-armed, because the loss removed it.
            if (focusPaused && allowed && enabled() && !blocked) { focusPaused = false;
                if (playerState == PlayerState.PREPARING) {
                    state = radio() ? "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0430\u044e\u0441\u044c \u043a \u0441\u0442\u0430\u043d\u0446\u0438\u0438\u2026" :
                            "\u041f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u043a\u0430 \u0442\u0440\u0435\u043a\u0430\u2026";
                    main.postDelayed(playbackTimeout, playbackDeadline()); changed();
                } else ensure(); }
        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // A transient loss pauses playback until focus returns.
            main.removeCallbacks(fade);
            main.removeCallbacks(playbackTimeout);
            if (playerState == PlayerState.STARTING || playerState == PlayerState.PLAYING) {
                // pause() is called only on a player that was starting or playing.
                playerState = PlayerState.PAUSED; player.pause();
            }
            focused = false; focusPaused = true;
            state = "\u041f\u0430\u0443\u0437\u0430 \u2014 \u0434\u0440\u0443\u0433\u043e\u0439 \u0437\u0432\u0443\u043a"; changed();
        } else if (change == AudioManager.AUDIOFOCUS_LOSS) {
            // A permanent loss blocks playback until the user acts, and installs any pending pack
            // while the audio is stopped.
            blocked = true; release(true); applyPendingPack(); abandon();
            state = "\u041f\u0430\u0443\u0437\u0430 \u2014 \u0434\u0440\u0443\u0433\u043e\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435"; changed();
        }
    }

    void destroy() {
        // Cancels the load before releasing so that no late result can reinstall a pack. It then
        // clears all remaining posts on this instance's main handler.
        destroyed = true; allowed = false; cancelLoad(); release(true); abandon(); radioPlayer.destroy(); main.removeCallbacksAndMessages(null);
    }

    void refreshTracker() {
        // Rebuilds the source choice from scratch so that a tracker selection change takes effect.
        release(true); abandon(); applyPendingPack(); restoreStation(); blocked = false;
        failures = 0; ensure();
    }

    /**
     * The instance currently holding playback, shared by all instances and used only on the main
     * thread.
     */
    private static SceneMusic owner;
}
