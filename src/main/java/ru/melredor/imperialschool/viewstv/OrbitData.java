/*
 * Holds the latest orbit and space-weather snapshot plus two status texts, one for online and one
 * for offline display. load runs once, starting from the bundled archive and overlaying a saved
 * cache file when it parses. refresh calls load first and, when forced, fetches three NOAA feeds
 * and, when due, a JPL moon ephemeris. It publishes any changed snapshot, and saves it to the
 * cache only when moon, wind and flux are all present. describe formats the current snapshot and
 * status as multi-line text.
 */
package ru.melredor.imperialschool.viewstv;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bundled orbit archive with best-effort live refresh from NOAA and JPL. */
final class OrbitData {
    static final long REFRESH_MILLIS = TimeUnit.MINUTES.toMillis(10);
    private static final String USER_AGENT = "GremlinAmp Android/0.2.16 (+https://games.example/)";
    private static final String JPL = "https://ssd.jpl.nasa.gov/api/horizons.api?format=json";
    private static final String NOAA = "https://services.swpc.noaa.gov/json/";
    /**
     * Saved cache files above 32 KiB are ignored on load.
     */
    private static final int ARCHIVE_LIMIT = 32 * 1024;
    private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale.ROOT).withZone(ZoneOffset.UTC);
    private final File cache; private final Archive archive;
    /**
     * loaded makes load run once; nextMoonAttempt is an epoch-second time before which no moon
     * request is made.
     */
    private boolean loaded; private long nextMoonAttempt;
    private volatile OrbitSnapshot snapshot = OrbitSnapshot.EMPTY;
    /**
     * Volatile so describe on another thread sees values written by load and refresh.
     */
    private volatile String status = "Загружаю архив", offlineStatus = "загружаю архив";

    interface Archive { byte[] load() throws IOException; }

    OrbitData(File directory, Archive archive) {
        this.cache = new File(directory, "orbits-v1.json"); this.archive = archive;
    }

    /**
     * Synchronized, so concurrent first calls load only once.
     */
    synchronized void load() {
        if (loaded) return;
        try {
            snapshot = OrbitSnapshot.read(new JSONObject(new String(archive.load(), StandardCharsets.UTF_8)));
            status = "Встроенный архив"; offlineStatus = "встроенный архив";
        } catch (Exception ignored) {
            status = "Архив недоступен"; offlineStatus = "архив недоступен";
        }
        try {
            if (cache.isFile() && cache.length() <= ARCHIVE_LIMIT) {
                OrbitSnapshot saved = OrbitSnapshot.read(new JSONObject(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8)));
                OrbitSnapshot bundled = snapshot;
                // The saved moon table replaces the bundled one when the bundle has none or the
                // saved table was retrieved no earlier.
                OrbitSnapshot merged = bundled.moon() == null || saved.moon().retrieved() >= bundled.moon().retrieved() ? bundled.withMoon(saved.moon()) : bundled;
                // Saved wind, flux and flare values replace the bundled ones.
                snapshot = merged.withWind(saved.wind()).withFlux(saved.flux()).withFlare(saved.flare());
                status = "Последний сохранённый срез"; offlineStatus = "последний срез";
            }
        } catch (Exception failed) {
            // A corrupted saved cache leaves the archive snapshot in place.
        }
        loaded = true;
    }

    OrbitSnapshot current() { return snapshot; }

    /**
     * Without force this only ensures the first load.
     */
    void refresh(boolean force) {
        load();
        if (!force) return;
        OrbitSnapshot old = snapshot;
        long now = Instant.now().getEpochSecond();
        status = "Проверяю источники";
        int loadedSources = 0;
        OrbitSnapshot next = old;
        try {
            OrbitSnapshot.Wind wind = OrbitSnapshot.parseWind(new JSONArray(fetch(NOAA + "rtsw/rtsw_wind_1m.json", 8_000_000)), now);
            // A source counts as fresh only if its time is within 1800 s of now and not older than
            // the shown value; with now 10000 and wind time 8000 it is not counted, but the parsed
            // wind is still applied.
            loadedSources += wind != null && now - wind.time() <= 1800 && (old.wind() == null || wind.time() >= old.wind().time()) ? 1 : 0;
            next = next.withWind(wind);
        } catch (Exception ignored) { /* old or bundled wind values remain displayed */ }
        try {
            OrbitSnapshot.Flux flux = OrbitSnapshot.parseFlux(new JSONArray(fetch(NOAA + "goes/primary/xrays-6-hour.json", 500_000)), now);
            loadedSources += flux != null && now - flux.time() <= 1800 && (old.flux() == null || flux.time() >= old.flux().time()) ? 1 : 0;
            next = next.withFlux(flux);
        } catch (Exception ignored) { /* old or bundled activity remains displayed */ }
        try {
            next = next.withFlare(OrbitSnapshot.parseFlare(new JSONArray(fetch(NOAA + "goes/primary/xray-flares-7-day.json", 500_000)), now));
            // Flares count as loaded whenever the feed parses, with no age check.
            loadedSources++;
        } catch (Exception ignored) { /* old or bundled flare remains displayed */ }
        OrbitSnapshot.Ephemeris moon = next.moon();
        // A moon request is made only after the retry time, and only when there is no table, it is
        // at least 24 hours old, it ends within 2 hours, or it has no row at exactly now.
        if (now >= nextMoonAttempt && (moon == null || now - moon.retrieved() >= 24 * OrbitSnapshot.HOUR || moon.end() - now < 2 * OrbitSnapshot.HOUR || moon.at(now).time() != now)) {
            // Set before the request, so a failed fetch also waits 30 minutes before the next try.
            nextMoonAttempt = now + 30 * 60;
            try { next = next.withMoon(OrbitSnapshot.parseMoon(new JSONObject(fetch(moonUrl(now), 80_000)), now)); }
            catch (Exception ignored) { /* next refresh may retry */ }
        }
        // An interrupted refresh publishes nothing, and an unchanged snapshot is neither published
        // nor saved.
        if (!next.equals(old) && !Thread.currentThread().isInterrupted()) {
            snapshot = next;
            if (next.moon() != null && next.wind() != null && next.flux() != null) {
                // Only complete snapshots are saved, through a temporary file and an atomic move.
                Path temporary = null;
                try {
                    // Created beside the cache file so the atomic move stays in one directory.
                    temporary = Files.createTempFile(cache.getParentFile().toPath(), "orbits-", ".part");
                    Files.write(temporary, next.write().toString().getBytes(StandardCharsets.UTF_8));
                    if (!Thread.currentThread().isInterrupted())
                        Files.move(temporary, cache.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                    else return;
                    offlineStatus = "последний срез";
                } catch (Exception failed) { status = "Срез загружен · не удалось сохранить"; offlineStatus = "срез в памяти"; return; }
                finally { if (temporary != null) temporary.toFile().delete(); }
            }
        }
        // Only wind, flux and flares are counted, so 3 means all of them; the moon does not affect
        // this text.
        status = loadedSources == 3 ? "Онлайн · проверка каждые 10 мин" :
                loadedSources == 0 ? "Источники недоступны · сохранённые данные" : "Часть источников недоступна · сохранённые данные";
    }

    /**
     * Moon and feed values older than 30 minutes are tagged as archive, and a missing value shows
     * a dash.
     */
    String describe(long now, boolean online) {
        OrbitSnapshot value = snapshot; String state = online ? status : "Офлайн · " + offlineStatus;
        OrbitSnapshot.Position moon = value.moon() == null ? null : value.moon().at(now);
        // A moon row whose time differs from now comes from an older table and is marked as
        // archive.
        String moonText = moon == null ? "—" : stamp(moon.time()) + (moon.time() == now ? "" : " · архив");
        OrbitSnapshot.Wind wind = value.wind();
        String windText = wind == null ? "—" : Math.round(wind.speed()) + " км/с · " + stamp(wind.time()) + age(now, wind.time());
        OrbitSnapshot.Flux flux = value.flux();
        String fluxText = flux == null ? "GOES  —" : "GOES-" + flux.satellite() + "  " + stamp(flux.time()) + age(now, flux.time());
        OrbitSnapshot.Flare flare = value.flare();
        return state + "\nВремя данных · UTC\nЛуна · JPL  " + moonText +
                "\nВетер · NOAA  " + windText + "\n" + fluxText +
                (flare == null ? "" : "\nПик " + flare.classification() + "  " + stamp(flare.peak()));
    }

    private static String stamp(long value) { return UTC.format(Instant.ofEpochSecond(value)); }
    /**
     * Returns the archive tag when the value is more than 30 minutes old.
     */
    private static String age(long now, long then) { return now - then > 30 * 60 ? " · архив" : ""; }

    /**
     * Builds a request for hourly vectors from the day before today to two days after (UTC); for a
     * time on day D, the window is D-1 to D+2.
     */
    private static String moonUrl(long now) throws IOException {
        LocalDate day = Instant.ofEpochSecond(now).atOffset(ZoneOffset.UTC).toLocalDate();
        String query = "COMMAND='301'&CENTER='500@399'&EPHEM_TYPE=VECTORS&VEC_TABLE=1&CSV_FORMAT=YES&OUT_UNITS=KM-S&REF_PLANE=ECLIPTIC&TIME_TYPE=UT&START_TIME='" +
                day.minusDays(1) + "'&STOP_TIME='" + day.plusDays(2) + "'&STEP_SIZE='1 h'";
        StringBuilder url = new StringBuilder(JPL);
        // Each value is URL-encoded and '+' is changed to %20 because the encoder writes spaces as
        // '+'; names stay raw, and every pair is joined with '&' because the base address already
        // has a query.
        for (String pair : query.split("&")) {
            int split = pair.indexOf('=');
            url.append('&').append(pair, 0, split + 1)
                    .append(URLEncoder.encode(pair.substring(split + 1), StandardCharsets.UTF_8.name()).replace("+", "%20"));
        }
        return url.toString();
    }

    /**
     * Reads a whole HTTP 200 response as UTF-8 text with 7-second connect and read timeouts, and
     * stops early when the thread is interrupted.
     */
    private static String fetch(String address, int limit) throws IOException {
        if (Thread.currentThread().isInterrupted())
            throw new IOException("Orbit refresh cancelled");
        HttpURLConnection connection = NetworkPolicy.openHttp(new URL(address));
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setRequestProperty("Accept", "application/json");
        connection.setConnectTimeout(7000); connection.setReadTimeout(7000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Orbit source unavailable");
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) >= 0;) {
                    // Checked before writing, so the kept body never exceeds the limit; with limit
                    // 80000, 79000 bytes held and a read of 8192, the response is rejected.
                    if (Thread.currentThread().isInterrupted() || output.size() + read > limit)
                        throw new IOException("Orbit response rejected");
                    output.write(buffer, 0, read);
                }
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally { connection.disconnect(); }
    }
}
